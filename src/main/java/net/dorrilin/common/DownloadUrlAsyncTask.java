/*
 * Downloads url into the cache file on an AsyncTask. onPreExecute can show a horizontal progress
 * dialog. doInBackground streams the body in 8 KiB reads and publishes (bytes so far, total).
 * onProgressUpdate moves the dialog and forwards the raw numbers to the listener. The task then
 * ends in exactly one of two callbacks: onPostExecute reports the result, or, after cancel,
 * onCancelled deletes the cache file. Each callback closes the dialog before calling the listener.
 */
package net.dorrilin.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import net.dorrilin.common.util.NetworkUtil;

/**
 * Downloads a URL (with AUTH_TOKEN) into PLUtil.getCachedFile(url), reporting progress and the
 * outcome to the listener. A file already cached counts as success without a request.
 */
public class DownloadUrlAsyncTask extends AsyncTask<Void, Long, Boolean> {
    private static final int BUFFER_SIZE = 8192;

    private final String url;
    private final Context context;
    private final DownloadUrlAsyncTaskListener listener;
    private final boolean showProgressDialog;
    /**
     * Used only when showProgressDialog is true; without a dialog there is no back-key cancel.
     */
    private final boolean cancelable;
    private ProgressDialog progressDialog;

    public DownloadUrlAsyncTask(String url, Context context, DownloadUrlAsyncTaskListener listener,
                                boolean showProgressDialog, boolean cancelable) {
        this.url = url;
        this.context = context;
        this.listener = listener;
        this.showProgressDialog = showProgressDialog;
        this.cancelable = cancelable;
    }

    @Override
    protected void onPreExecute() {
        if (showProgressDialog) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(R.string.Downloading);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(cancelable);
            if (cancelable) {
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog cancels the task. AsyncTask then calls onCancelled
                        // instead of onPostExecute.
                        cancel(true);
                    }
                });
            }
            progressDialog.show();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File file = PLUtil.getCachedFile(url);
        // Return early without publishing progress, so the listener gets
        // onDownloadUrlComplete(url, true) directly.
        if (file.exists()) {
            return true;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            for (Map.Entry<String, String> header : NetworkUtil.authHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // getResponseCode sends the request. Any code other than 200, such as 304 or 404,
            // fails before the file is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // -1 when the server gives no length; it is passed to the listener unchanged.
            long total = connection.getContentLength();
            long sofar = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    // onCancelled deletes the partial file.
                    if (isCancelled()) {
                        // This value is discarded, because a cancelled task reports through
                        // onCancelled.
                        return false;
                    }
                    out.write(buffer, 0, read);
                    sofar += read;
                    // For example, after three full reads sofar is 3 × 8192 = 24576.
                    publishProgress(sofar, total);
                }
            } finally {
                // Runs on normal end, on cancel and on a read error, so both streams are closed
                // before the file is deleted.
                out.close();
                in.close();
            }
            return true;
        } catch (IOException e) {
            PLLog.error("Download failed for url: " + url, e);
            // A partial file would count as a finished download next time.
            file.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (progressDialog != null) {
            // In KiB so the int casts stay in range; an unknown length (-1) gives max 0.
            progressDialog.setMax((int) (values[1] / 1024));
            // For example, a 5,000,000-byte download gives max 4882, and 24576 bytes gives
            // progress 24.
            progressDialog.setProgress((int) (values[0] / 1024));
        }
        listener.onDownloadUrlProgress(url, values[0], values[1]);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The dialog goes first, so the listener can show its own UI.
        dismissDialog();
        listener.onDownloadUrlComplete(url, success);
    }

    @Override
    protected void onCancelled() {
        File file = PLUtil.getCachedFile(url);
        if (file.exists()) {
            file.delete();
        }
        dismissDialog();
        listener.onDownloadUrlCancelled(url);
    }

    /**
     * Does nothing when no dialog was created or it is already gone.
     */
    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
