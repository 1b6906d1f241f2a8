/*
 * Decides whether a resource is a PDF, from its content type or its URL, and builds the view
 * intent for it by taking the parent's intent and changing only its type. It lists the installed
 * activities that view PDFs. When there are none, it shows a dialog that closes the calling
 * screen.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.List;

/**
 * Opens PDF documents in an installed viewer; the same launch rules as EPUB with the PDF type.
 */
public class PdfFileTypeHandler extends EpubFileTypeHandler
{
    private static final String MIME_TYPE = "application/pdf";

    @Override
    public boolean canHandleContentType(@NonNull String contentType)
    {
        // The whole string is compared without regard to case, so "Application/PDF" matches, but a
        // type with added parameters does not.
        return contentType.equalsIgnoreCase(MIME_TYPE);
    }

    @Override
    public boolean canHandleUrl(@NonNull String url)
    {
        // This is a substring test on the whole URL, so ".../file.pdf?x=1" matches.
        return url.contains(".pdf");
    }

    @NonNull
    @Override
    public Intent getLaunchIntent(@NonNull String url, @Nullable File localFile)
    {
        Intent ret = super.getLaunchIntent(url, localFile);
        // The parent's data URI is kept and only the type is replaced; setDataAndType is needed
        // because Intent.setType on its own clears the data.
        ret.setDataAndType(ret.getData(), MIME_TYPE);
        return ret;
    }

    @Override
    public void noPotentialActivities(@NonNull final Activity context, @NonNull String url, @Nullable File savedFile)
    {
        // The dialog can't be cancelled, so OK is the only way out, and OK finishes the calling
        // activity.
        PLUtil.getAlertDialogBuilder(context)
                .setCancelable(false)
                .setMessage("No applications found that can open PDF documents. Please download a PDF viewer.")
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
        // The intent has a type but no data, so the query finds every activity that views PDFs in
        // general.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setType(MIME_TYPE);
        return PLApplication.getContext().getPackageManager().queryIntentActivities(i, 0);
    }
}
