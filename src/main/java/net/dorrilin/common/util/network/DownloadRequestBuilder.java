/*
 * Builds and enqueues a Volley download whose body is written to a cache file chosen for its URL.
 * buildAndAdd creates the private DownloadRequest from the builder's method, URL and future, links
 * the request into the future, and then hands it to the shared request queue. The same future is
 * passed to super as the error listener and gets the File in deliverResponse. parseNetworkResponse
 * runs before delivery: it writes the bytes to PLUtil.getCachedFile's file, or deletes that file
 * and reports an error when writing fails.
 */
package net.dorrilin.common.util.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.Files;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;

/**
 * Builds a Volley request that saves the response body to PLUtil.getCachedFile(url) and delivers
 * that File to the future.
 */
public class DownloadRequestBuilder {
    private final PLUtil.HttpMethod method;
    private final URL url;
    private final VolleyFuture<File> future;

    private DownloadRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyFuture<File> future) {
        this.method = method;
        this.url = url;
        this.future = future;
    }

    /**
     * This is the only way to construct the builder, and it stores the arguments as given, so a
     * null url fails only when buildAndAdd calls url.toString().
     */
    public static DownloadRequestBuilder with(PLUtil.HttpMethod method, URL url, VolleyFuture<File> future) {
        return new DownloadRequestBuilder(method, url, future);
    }

    /**
     * Enqueues the request and returns the future it was built with.
     */
    public VolleyFuture<File> buildAndAdd() {
        DownloadRequest request = new DownloadRequest(method.volleyMethod(), url.toString(), future);
        // The future is linked to its request before the request enters the queue, so the link
        // already exists when any response or error can arrive.
        future.setRequest(request);
        NetworkUtil.getInstance().addToRequestQueue(request);
        return future;
    }

    private static class DownloadRequest extends Request<File> {
        private final VolleyFuture<File> future;

        DownloadRequest(int method, String url, VolleyFuture<File> future) {
            super(method, url, future);
            this.future = future;
            // Large bodies stay out of Volley's own cache, and get more time than the default.
            setShouldCache(false);
            // Sets a 30000 ms timeout with 0 retries, so a failed download is not resent; the
            // backoff multiplier of 1 has no effect without retries.
            setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        }

        @Override
        public Map<String, String> getHeaders() {
            // Every send carries whatever NetworkUtil.authHeaders returns at that moment.
            return NetworkUtil.authHeaders();
        }

        @Override
        protected Response<File> parseNetworkResponse(NetworkResponse response) {
            File file = PLUtil.getCachedFile(getUrl());
            try {
                Files.write(response.data, file);
                // A null cache entry is passed, so Volley stores nothing for this response even
                // apart from setShouldCache(false).
                return Response.success(file, null);
            } catch (IOException e) {
                // Removes partly written bytes so no truncated file is left at the URL's cache
                // path.
                file.delete();
                return Response.error(new VolleyError(e));
            }
        }

        @Override
        protected void deliverResponse(File file) {
            future.onResponse(file);
        }
    }
}
