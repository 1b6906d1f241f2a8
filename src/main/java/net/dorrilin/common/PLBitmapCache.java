/*
 * LRU cache of decoded bitmaps whose limit is a byte count, measured per bitmap by sizeOf. load()
 * fetches a bitmap synchronously: from memory, then from the cached file on disk, else by
 * download. It decodes to the width and height set at construction and stores non-null results.
 * The static loadBitmap does the same work in a pooled AsyncTask against any LruCache and reports
 * through a callback. Both key entries by the plain URL, while cacheKey builds the separate
 * url-width-height key used elsewhere.
 */
package net.dorrilin.common;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.LruCache;

import java.io.File;

import net.dorrilin.common.util.NetworkUtil;

public class PLBitmapCache extends LruCache<String, Bitmap> {
    /**
     * 20 MiB, used only by the no-argument buildCache.
     */
    private static final int DEFAULT_MAX_BYTES = 20 * 1024 * 1024;

    public static final int ONE_MEBIBYTE = 1024 * 1024;

    /**
     * Both stay -1 unless the three-argument constructor is used, and are passed to decodeFile as
     * given.
     */
    private int imgHeight = -1;
    private int imgWidth = -1;

    public PLBitmapCache(int maxSizeBytes) {
        super(maxSizeBytes);
    }

    public PLBitmapCache(int maxSizeBytes, int width, int height) {
        super(maxSizeBytes);

        this.imgWidth = width;
        this.imgHeight = height;
    }

    /**
     * Runs on the calling thread and may do disk and network work there. Exceptions from download
     * or decoding propagate to the caller. A null result is not cached, so the next call tries
     * again.
     */
    public Bitmap load(String url) throws Exception {
        Bitmap bitmap = get(url);
        if (bitmap == null) {
            File imageFile = PLUtil.getCachedFile(url);
            if (imageFile.exists()) {
                bitmap = PLUtil.decodeFile(imageFile, imgWidth, imgHeight);

            } else {
                File file = NetworkUtil.download(url);

                bitmap = PLUtil.decodeFile(file, imgWidth, imgHeight);
            }
            if (bitmap != null) {
                put(url, bitmap);
            }
        }
        return bitmap;
    }

    @Override
    protected int sizeOf(String url, Bitmap value) {
        int size = 1;
        if (value != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                size = value.getAllocationByteCount();
            }
            else {
                size = value.getRowBytes() * value.getHeight();
            }
        }
        return size;
    }

    @SuppressWarnings("unused")
    public static LruCache<String, Bitmap> buildCache() {
        return buildCache(DEFAULT_MAX_BYTES, -1, -1);
    }

    public static LruCache<String, Bitmap> buildCache(int maxSize, int width, int height) {
        return new PLBitmapCache(maxSize, width, height);
    }

    /**
     * For example, cacheKey("a.png", 100, 50) gives "a.png-100-50".
     */
    public static String cacheKey(String url, int maxWidth, int maxHeight) {
        return String.format("%1$s-%2$s-%3$s", url, maxWidth, maxHeight);
    }

    /**
     * A null cache skips both the memory lookup and the store. On a hit the callback runs at once
     * on the caller's thread. On a miss it runs later from onPostExecute on the main thread, with
     * a null bitmap if loading failed, so the callback is called in every case.
     */
    public static void loadBitmap(final String url, final int width, final int height,
                                  final LruCache<String, Bitmap> cache,
                                  final PLUtil.BitmapLoadedCallback callback) {
        Bitmap bmp = null;
        if (cache != null) {
            bmp = cache.get(url);
        }
        if (bmp == null) {
            PLUtil.executePooledAsyncTask(new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    Bitmap bmp = null;
                    File imageFile = PLUtil.getCachedFile(url);
                    if (imageFile.exists()) {
                        bmp = PLUtil.decodeFile(imageFile, width, height);
                    }
                    else {
                        File file = NetworkUtil.download(url);
                        // A null download result leaves bmp null, which onPostExecute logs as a
                        // failure.
                        if (file != null) {
                            bmp = PLUtil.decodeFile(file, width, height);
                        }
                    }
                    return bmp;
                }

                @Override
                protected void onPostExecute(Bitmap bmp) {
                    if (bmp == null) {
                        PLLog.error("Image load failed for url: " + url);
                    }
                    else if (cache != null) {
                        cache.put(url, bmp);
                    }
                    callback.bitmapLoaded(url, bmp);
                }
            });
        }
        else {
            callback.bitmapLoaded(url, bmp);
        }
    }
}
