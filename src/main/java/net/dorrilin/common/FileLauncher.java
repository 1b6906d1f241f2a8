package net.dorrilin.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.NetworkResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.ApiRawRequest;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads a file (or only resolves its type), then starts a viewer. The Result from
 * doInBackground selects which callback or handler hook runs on the UI thread.
 */
public class FileLauncher extends AsyncTask<Void, Long, FileLauncher.Result> {

    /**
     * Read buffer and BufferedInputStream size: 56 KiB per read.
     */
    private static final int BUFFER_SIZE = 1024 * 56;
    /**
     * Progress is published about every 0.5% of the total. For a 10 MB file that is roughly 52,000
     * bytes between updates.
     */
    private static final float PROGRESS_REPORT_THRESHOLD = .005f;
    public static final List<FileTypeHandler> fileTypes = new ArrayList<FileTypeHandler>() {{
        add(new PdfFileTypeHandler());
        add(new EpubFileTypeHandler());
    }};
    @NonNull private final String url;
    @NonNull private final Activity context;
    @Nullable private final FileLauncherCallback callback;
    /**
     * Kept as a field so checkProgress only publishes once the count passes this mark plus the
     * threshold.
     */
    Long lastProgressReportBytes = 0l;
    /**
     * Zero means not yet computed. The first checkProgress call fixes it for the rest of the task.
     */
    int progressThresholdBytes = 0;
    @Nullable private ProgressDialog progressDialog;
    @Nullable private ProgressDialog initialLoadingDialog;
    @Nullable private String contentType;
    @Nullable private FileTypeHandler handler;
    @Nullable private File localFile;
    @Nullable private Intent launchIntent;
    @Nullable private Exception exception;
    @NonNull private List<ResolveInfo> activities;

    /**
     * This will download the file and fire off an intent to view it
     *
     * @param url     Url of the file to download
     * @param context The Activity that is Launching this file
     */
    public FileLauncher(@NonNull String url, @NonNull Activity context, @Nullable FileLauncherCallback callback) {
        this.url = url;
        this.context = context;
        this.callback = callback;
        this.activities = new ArrayList<>();
    }

    /**
     * The first call is checkProgress(0, 1), which computes (int)(0.005 * 1) = 0. The threshold
     * therefore stays 0 and is computed again from the real length on the next call. If the
     * content length is -1 (unknown), the threshold comes out 0 and every read that advances the
     * count publishes progress.
     */
    private void checkProgress(Long sofar, Long total) {
        if (progressThresholdBytes == 0) {
            progressThresholdBytes = (int) (PROGRESS_REPORT_THRESHOLD * total);
        }

        // Strictly greater, so a call with sofar equal to the last reported value publishes
        // nothing.
        if (sofar > (lastProgressReportBytes + progressThresholdBytes)) {
            lastProgressReportBytes = sofar;
            publishProgress(sofar, total);
        }
    }

    @Override
    protected Result doInBackground(Void... ignored) {
        // Finds a handler first, by URL and then by a HEAD request. No download happens without
        // one.
        Result result = getHandler();
        if (result == Result.Success) {
            if (handler != null) {

                boolean download;
                if (callback != null) {
                    // A non-null answer from the callback overrides the handler. Null falls back
                    // to the handler's choice.
                    Boolean b = callback.shouldDownloadFile();
                    if (b != null) {
                        download = b;
                    } else {
                        download = handler.shouldDownloadFile();
                    }
                } else {
                    download = handler.shouldDownloadFile();
                }

                if (download) {
                    result = download();
                    if (result != Result.Success) {
                        // Clears the file so a failed download never reaches a launch hook.
                        localFile = null;
                        return result;
                    }

                    // Set even when download() returned early because the file was already cached.
                    localFile = PLUtil.getCachedFile(url);
                }

                activities = handler.potentialLaunchActivities();
                // An empty list stops the launch even when the download succeeded.
                result = activities.isEmpty() ? Result.NoActivities : Result.Success;
            } else {
                result = Result.NoFileTypeHandler;
            }
        }
        return result;
    }

    private Result download() {
        File f = PLUtil.getCachedFile(url);

        // A cached copy counts as success, so the same URL is never fetched twice. A failed or
        // cancelled download deletes its partial file.
        if (f.exists()) {
            return Result.Success;
        }

        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        DefaultHttpClient client = null;

        int read = 0;
        Result result = Result.Success;
        try {
            // Publishes at once so the progress dialog replaces the loading dialog before any
            // network work starts.
            checkProgress(0l, 1l);

            // download the file
            URL downloadUrl = new URL(url);
            URI uri = downloadUrl.toURI();
            HttpRequestBase hrb = new HttpGet(uri);
            // The auth token goes in a custom header, not in the URL.
            hrb.setHeader("AUTH_TOKEN", PLUtil.getAuthToken());
            client = new DefaultHttpClient();
            HttpResponse response = client.execute(hrb);

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // A 404 returns CouldNotDownload with nothing written, so no launch hook runs.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_FOUND) {
                    exception = new HttpException(
                            String.format("HTTP Status Code %1$s received when trying to download url.",
                                    response.getStatusLine().getStatusCode()));
                    result = Result.ExceptionThrown;
                } else {
                    result = Result.CouldNotDownload;
                }
                return result;
            }

            HttpEntity httpEntity = response.getEntity();
            if (httpEntity == null) {
                // A missing body also returns Success, again with no file written.
                return result;
            }

            long max = httpEntity.getContentLength();
            long sofar = 0;

            bis = new BufferedInputStream(httpEntity.getContent(), BUFFER_SIZE);
            fos = new FileOutputStream(f);

            byte data[] = new byte[BUFFER_SIZE];

            while ((read = bis.read(data, 0, BUFFER_SIZE)) != -1) {
                sofar += read;
                checkProgress(sofar, max);

                // Cancellation is checked after each read and before the write, so the chunk just
                // read is dropped. onCancelled then deletes the partial file.
                if (isCancelled()) {
                    result = Result.Cancelled;
                    return result;
                }

                fos.write(data, 0, read);

            }
        } catch (Exception e) {
            exception = e;
            result = Result.ExceptionThrown;
            // A partial file would pass the f.exists() check of the next run as a finished download.
            f.delete();
            return result;
        } finally {
            // Closing the output stream releases the file even on error or cancel; shutting the
            // client down closes its connection and the input stream with it.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        return result;
    }

    @NonNull
    private Result getHandler() {
        // Go through handlers and see if any match url's extension
        for (FileTypeHandler handler : fileTypes) {
            if (handler.canHandleUrl(url)) {
                this.handler = handler;
                return Result.Success;
            }
        }

        // The handler field is still null here unless it was set by an earlier run.
        if (handler == null) {
            // HEAD request to get the content type from the headers only
            VolleyFuture<NetworkResponse> future = new VolleyFuture<>();
            ApiRawRequest request = new ApiRawRequest(PLUtil.HttpMethod.HEAD, url, future);
            future.setRequest(request);
            NetworkUtil.getInstance().addToRequestQueue(request);

            try {
                NetworkResponse response = future.get();
                if (response != null) {
                    // A lookup on the exact key "Content-Type". A header stored under a different
                    // case would not be found.
                    contentType = response.headers.get("Content-Type");
                    if (contentType != null) {
                        for (FileTypeHandler handler : fileTypes) {
                            if (handler.canHandleContentType(contentType)) {
                                this.handler = handler;
                                return Result.Success;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failed HEAD request reports ExceptionThrown, not NoFileTypeHandler.
                exception = e;
                return Result.ExceptionThrown;
            }
        }

        handler = null;
        return Result.NoFileTypeHandler;
    }

    @Override
    protected void onCancelled() {
        // Deletes the partial download so the f.exists() check in download() cannot treat it as a
        // finished cache hit.
        File f = PLUtil.getCachedFile(url);
        if (f.exists()) {
            f.delete();
        }
    }

    @Override
    protected void onPreExecute() {
        initialLoadingDialog = PLUtil.getProgressDialog(context, context.getString(R.string.loading), false);
        initialLoadingDialog.show();
    }

    @Override
    protected void onPostExecute(Result result) {
        // Both dialogs are dismissed whatever the result, including early returns below.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (initialLoadingDialog != null) {
            initialLoadingDialog.dismiss();
        }

        switch (result) {
            case Success:
                if (handler != null) {
                    launchIntent = handler.getLaunchIntent(url, localFile);
                }
                // A true return from the callback means it handled the launch itself, so the
                // default startActivity is skipped.
                if (launchIntent == null || (callback != null && callback.launchFile(url, localFile, launchIntent))) {
                    // not going to launch, but handler or callback could be doing its own thing
                    return;
                }

                try {
                    context.startActivity(launchIntent);
                } catch (Exception e) {
                    // The handler's fallback runs only if the callback did not claim the
                    // exception.
                    if ((callback != null && callback.exceptionThrown(e)) || handler == null) {
                        return;
                    }

                    handler.exceptionLaunchingActivity(e, context);
                }
                break;
            case NoFileTypeHandler:
                if (callback != null) {
                    callback.noFileTypeHandlerFound();
                }
                break;
            case ExceptionThrown:
                if (callback != null && exception != null) {
                    callback.exceptionThrown(exception);
                }
                break;
            case NoActivities:
                // Same rule as above: a true return from the callback bypasses the handler's
                // default behaviour.
                if ((callback != null && callback.noPotentialActivities()) || handler == null) {
                    return;
                }
                handler.noPotentialActivities(context, url, localFile);
                break;
            case CouldNotDownload:
                break;
            case Cancelled:
                break;
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // The first progress update swaps the loading dialog for the progress dialog. The values
        // in that first update are not applied.
        if (initialLoadingDialog != null) {
            initialLoadingDialog.dismiss();
        }

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(R.string.Downloading);
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel() rather than dismiss(), so the cancel listener below also runs for
                    // the button.
                    progressDialog.cancel();
                }
            });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // false means the download thread is not interrupted. The read loop stops at
                    // its next isCancelled() check.
                    cancel(false);
                }
            });
            progressDialog.show();
        } else {
            Long sofar = values[0], total = values[1];
            // Values are shown in KiB so the int casts stay in range. With an unknown length of -1
            // the max becomes 0.
            progressDialog.setMax((int) (total / 1024));
            progressDialog.setProgress((int) (sofar / 1024));
        }
    }

    public enum Result {
        Success,
        NoFileTypeHandler,
        ExceptionThrown,
        CouldNotDownload,
        NoActivities,
        Cancelled
    }

    public static abstract class FileLauncherCallback {
        /**
         * Called before the launch intent is started
         *
         * @param url          Url as passed into FileLauncher constructor
         * @param localFile    Local file if the file was downloaded
         * @param launchIntent The intent from handler.getLaunchIntent()
         * @return false for the launch intent to be started, true otherwise
         */
        public boolean launchFile(@NonNull String url, @Nullable File localFile, @NonNull Intent launchIntent) {
            return false;
        }

        /**
         * Called if the url could not be matched to a handler
         */
        public void noFileTypeHandlerFound() {
        }

        /**
         * Called when the handler for the url does not find any apps to handle the intent
         *
         * @return False for default behavior, true to bypass default
         */
        public boolean noPotentialActivities() {
            return false;
        }

        /**
         * Called in doInBackground
         *
         * @return True to download the file, false otherwise, null to let the handler decide
         */
        @Nullable public Boolean shouldDownloadFile() {
            return null;
        }

        /**
         * @return True if exception handled here, false otherwise
         */
        public boolean exceptionThrown(@NonNull Exception e) {
            return false;
        }
    }

    /**
     * The type is chosen by URL first and then by Content-Type. Each handler then decides whether
     * to download, which intent to build and how to recover from failures.
     */
    public static abstract class FileTypeHandler {

        /**
         * Check if caller might want to download and use the file locally
         *
         * @return True if you want to download the file locally, false otherwise
         */
        public abstract boolean shouldDownloadFile();

        /**
         * Examine the url and decide if you can handle this
         *
         * @param url Url of the file
         * @return True if you can handle, false otherwise
         */
        public abstract boolean canHandleUrl(@NonNull String url);

        /**
         * Examine the content-type of the resource and decide if you can handle it
         *
         * @param contentType "Content-Type" header of the resource
         * @return True if you can handle, false otherwise
         */
        public abstract boolean canHandleContentType(@NonNull String contentType);

        /**
         * Get the list of potential activites that could handle this intent.
         *
         * @return List of ResolveInfo for the contents of getLaunchIntent. Cannot return null.
         */
        @NonNull
        public abstract List<ResolveInfo> potentialLaunchActivities();

        /**
         * Get the Intent used to open the file.
         *
         * @param url       Url as passed into FileLauncher constructor
         * @param localFile local file if "shouldDownloadFile" is true
         * @return Return an Intent you send to startActivity()
         */
        @NonNull
        public abstract Intent getLaunchIntent(@NonNull String url, @Nullable File localFile);

        /**
         * Called if there are no activities that can handle this intent
         *
         * @param activity  The "context" of the FileLauncher
         * @param url       Url as passed into FileLauncher constructor
         * @param localFile Local file if "shouldDownloadFile" is true
         */
        public abstract void noPotentialActivities(@NonNull Activity activity, @NonNull String url, @Nullable File localFile);

        /**
         * Called if startActivity throws an exception
         *
         * @param e       The exception thrown by startActivity
         * @param context The "context" of the FileLauncher
         */
        public abstract void exceptionLaunchingActivity(@NonNull Exception e, @NonNull Activity context);

    }
}
