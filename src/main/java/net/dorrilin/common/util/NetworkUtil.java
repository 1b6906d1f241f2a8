/*
 * Keeps one lazily created Volley queue whose network layer serves image requests from cached
 * files, plus a shared image loader and a blocking download helper. An image lookup goes from the
 * ImageLoader memory cache, to CachedFileNetwork reading PLUtil.getCachedFile(url), to the real
 * HTTP stack; CachedImageRequest then writes the response body to that file before decoding it.
 * Requests get their auth header from authHeaders. getInstance and getSharedImageLoader are
 * synchronized, so each object is created only once across threads.
 */
package net.dorrilin.common.util;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLBitmapCache;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.network.DownloadRequestBuilder;

/**
 * The app's one Volley queue, the shared image loader and blocking downloads. Downloaded files and
 * images live in PLUtil.getCachedFile(url).
 */
public class NetworkUtil {
    /**
     * Both statics are filled only by the synchronized accessors below.
     */
    private static NetworkUtil instance;
    private static ImageLoader imageLoader;

    private final RequestQueue requestQueue;

    private NetworkUtil() {
        // Volley's own response cache goes in a "volley" subdirectory of the app cache directory.
        File cacheDir = new File(PLApplication.getContext().getCacheDir(), "volley");
        // CachedFileNetwork wraps the HTTP stack so that cached image files skip the network;
        // start() launches Volley's dispatcher threads, and without it added requests would never
        // run.
        requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new CachedFileNetwork(new BasicNetwork(new HurlStack())));
        requestQueue.start();
    }

    public static synchronized NetworkUtil getInstance() {
        if (instance == null) {
            instance = new NetworkUtil();
        }
        return instance;
    }

    /**
     * Returns the request that Volley's add returns, so callers can keep it for cancelling.
     */
    public <T> Request<T> addToRequestQueue(Request<T> request) {
        return requestQueue.add(request);
    }

    /**
     * Headers every request to the service carries: AUTH_TOKEN when a token is stored.
     */
    public static Map<String, String> authHeaders() {
        Map<String, String> headers = new HashMap<>();
        String token = PLUtil.getAuthToken();
        // When validateString rejects the token, the map stays empty and requests go out without
        // the header.
        if (PLUtil.validateString(token)) {
            headers.put(Api.Paths.AUTH_TOKEN, token);
        }
        return headers;
    }

    /**
     * Image loader for NetworkImageView: memory cache first, then the disk file
     * PLUtil.getCachedFile(url), then the network (saving the file). A plain name such as
     * "profilePic-12.jpg" is found on disk and never reaches the network.
     */
    public static synchronized ImageLoader getSharedImageLoader() {
        if (imageLoader == null) {
            // One bitmap memory cache serves every lookup through this loader, keyed by the
            // loader's cacheKey, which in Volley combines the url with the requested size and
            // scale type.
            final LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();
            imageLoader = new ImageLoader(getInstance().requestQueue, new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String key) {
                    return cache.get(key);
                }

                @Override
                public void putBitmap(String key, Bitmap bitmap) {
                    cache.put(key, bitmap);
                }
            }) {
                // Overridden so the loader issues a CachedImageRequest instead of a plain
                // ImageRequest; the two callbacks hand results back to ImageLoader's own handling
                // by cacheKey.
                @Override
                protected Request<Bitmap> makeImageRequest(String url, int maxWidth, int maxHeight,
                                                           ImageView.ScaleType scaleType, final String cacheKey) {
                    return new CachedImageRequest(url, new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            onGetImageSuccess(cacheKey, response);
                        }
                    }, maxWidth, maxHeight, scaleType, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onGetImageError(cacheKey, error);
                        }
                    });
                }
            };
        }
        return imageLoader;
    }

    /**
     * Blocking GET (with AUTH_TOKEN) into PLUtil.getCachedFile(url). Call off the main thread.
     *
     * @return the file, or null on any failure
     */
    @Nullable
    public static File download(String url) {
        try {
            // getOrNull blocks on the result of buildAndAdd until the request ends, and turns an
            // error, a cancellation or an interruption into null.
            return DownloadRequestBuilder.with(PLUtil.HttpMethod.GET, new URL(url), new VolleyFuture<File>())
                    .buildAndAdd().getOrNull();
        } catch (MalformedURLException e) {
            PLLog.error("Bad download url " + url, e);
            return null;
        }
    }

    /**
     * Answers image requests from their cached file when it exists; everything else goes to the
     * network.
     */
    private static class CachedFileNetwork implements Network {
        private final Network network;

        CachedFileNetwork(Network network) {
            this.network = network;
        }

        @Override
        public NetworkResponse performRequest(Request<?> request) throws VolleyError {
            // Only CachedImageRequest takes this path; every other request type goes straight to
            // the network.
            if (request instanceof CachedImageRequest) {
                File file = PLUtil.getCachedFile(request.getUrl());
                if (file.exists()) {
                    try {
                        // The file bytes become a 200 response with no headers, and
                        // CachedImageRequest.parseNetworkResponse decodes them as if they had been
                        // downloaded; a read failure becomes a VolleyError, so the image fails.
                        return new NetworkResponse(Files.toByteArray(file));
                    } catch (IOException e) {
                        throw new VolleyError(e);
                    }
                }
            }
            return network.performRequest(request);
        }
    }

    private static class CachedImageRequest extends ImageRequest {
        CachedImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
                           ImageView.ScaleType scaleType, Response.ErrorListener errorListener) {
            // RGB_565 uses half the bitmap memory of ARGB_8888 but drops transparency.
            super(url, listener, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, errorListener);
            // Volley's disk cache is skipped because the file from getCachedFile already keeps the
            // image.
            setShouldCache(false);
        }

        @Override
        public Map<String, String> getHeaders() {
            return authHeaders();
        }

        @Override
        protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
            File file = PLUtil.getCachedFile(getUrl());
            // The body is written only when no file exists yet, so a response that was read from
            // that file is not written back; a failed write is only logged and the image is still
            // decoded.
            if (!file.exists()) {
                try {
                    Files.write(response.data, file);
                } catch (IOException e) {
                    PLLog.error("Could not cache image " + getUrl(), e);
                }
            }
            // The superclass decodes the bytes and scales them to fit maxWidth and maxHeight.
            return super.parseNetworkResponse(response);
        }
    }
}
