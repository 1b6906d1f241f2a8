/*
 * A FileLauncher handler for EPUB documents. It matches by the content type "application/epub+zip"
 * or by a URL containing ".epub", and it asks for the file to be downloaded. It builds a VIEW
 * intent for either the downloaded file or the remote URL, and finds apps for that type through
 * PackageManager. When no app can view EPUB, it shows a dialog that finishes the activity.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.List;

public class EpubFileTypeHandler extends FileLauncher.FileTypeHandler
{
    @Override
    public boolean canHandleContentType(@NonNull String contentType)
    {
        return contentType.equalsIgnoreCase("application/epub+zip");
    }

    @Override
    public boolean canHandleUrl(@NonNull String url)
    {
        return url.contains(".epub");
    }

    @Override
    public void exceptionLaunchingActivity(@NonNull Exception e, @NonNull Activity context)
    {
    }

    @NonNull
    @Override
    public Intent getLaunchIntent(@NonNull String url, @Nullable File localFile)
    {
        Intent ret = new Intent(Intent.ACTION_VIEW);
        if (localFile != null)
        {
            Uri uri;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                uri = Uri.fromFile(localFile);
            }
            else
            {
                Context context = PLApplication.getContext();
                ret.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(context,
                                                 context.getPackageName() + ".provider",
                                                 localFile);
            }
            ret.setDataAndType(uri, "application/epub+zip");
        }
        else
        {
            // With no downloaded file, the viewer app gets the remote URL with the EPUB type.
            ret.setDataAndType(Uri.parse(url), "application/epub+zip");
        }
        return ret;
    }

    @Override
    public void noPotentialActivities(@NonNull final Activity context, @NonNull String url, @Nullable File savedFile)
    {
        // The dialog cannot be dismissed, and its only button finishes the activity, so the user
        // cannot stay on the current screen.
        PLUtil.getAlertDialogBuilder(context)
                .setCancelable(false)
                .setMessage("No applications found that can open EPUB documents. Please download Google Play Books or another similar application.")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        context.finish();
                    }
                }).show();
    }

    @NonNull
    @Override
    public List<ResolveInfo> potentialLaunchActivities()
    {
        // The query uses only the action and MIME type, with no data URI and flags 0, so it lists
        // every activity that declares it can view EPUB.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setType("application/epub+zip");
        return PLApplication.getContext().getPackageManager().queryIntentActivities(i, 0);
    }

    @Override
    public boolean shouldDownloadFile()
    {
        return true;
    }
}
