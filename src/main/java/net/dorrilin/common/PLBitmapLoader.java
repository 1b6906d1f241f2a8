package net.dorrilin.common;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Loads one bitmap, optionally into an ImageView: memory cache (keyed by
 * PLBitmapCache.cacheKey(url, w, h)), then the disk file, then the network. A size of 0 means no
 * limit. The callback always runs on the main thread, with null on failure.
 */
public class PLBitmapLoader {
    /**
     * This cache is shared by all loaders. The same url at two sizes gets two entries.
     */
    private static final LruCache<String, Bitmap> memoryCache = PLBitmapCache.buildCache();

    private final String url;
    private final int maxWidth;
    private final int maxHeight;
    /**
     * This is optional and must be set before load, since it is read when the bitmap arrives.
     */
    private ImageView imageView;

    private PLBitmapLoader(String url, int maxWidth, int maxHeight) {
        this.url = url;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public static PLBitmapLoader getLoader(String url, int maxWidth, int maxHeight) {
        return new PLBitmapLoader(url, maxWidth, maxHeight);
    }

    public PLBitmapLoader intoImageView(ImageView imageView) {
        this.imageView = imageView;
        return this;
    }

    /**
     * On a memory hit, the callback runs before load returns.
     */
    public void load(final PLUtil.BitmapLoadedCallback callback) {
        final String key = PLBitmapCache.cacheKey(url, maxWidth, maxHeight);
        Bitmap bitmap = memoryCache.get(key);
        if (bitmap != null) {
            loaded(bitmap, callback);
            return;
        }
        // No cache is passed: PLBitmapCache would key it by the bare url, whatever the size.
        PLBitmapCache.loadBitmap(url, maxWidth, maxHeight, null, new PLUtil.BitmapLoadedCallback() {
            @Override
            public void bitmapLoaded(String url, Bitmap bitmap) {
                if (bitmap != null) {
                    // Failures are not cached, so the next load tries again.
                    memoryCache.put(key, bitmap);
                }
                loaded(bitmap, callback);
            }
        });
    }

    private void loaded(Bitmap bitmap, PLUtil.BitmapLoadedCallback callback) {
        // A failed load leaves the view's current image in place.
        if (bitmap != null && imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
        callback.bitmapLoaded(url, bitmap);
    }
}
