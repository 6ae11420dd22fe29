/*
 * Keeps one ImageLoader for the whole app. The instance is created eagerly, but the loader exists
 * only after init, so getImageLoader returns null until then. The loader's ImageCache wraps a
 * Volley DiskBasedCache: it decodes the stored bytes on each lookup and compresses each bitmap
 * before storing it.
 */
package com.syviria.fans.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Holds the app's single ImageLoader, whose bitmaps are kept in a bounded disk cache.
 */
public class ImageCacheManager {

    public enum CacheType {
        DISK
    }

    private static final ImageCacheManager instance = new ImageCacheManager();

    private ImageLoader imageLoader;

    private ImageCacheManager() {
    }

    public static ImageCacheManager getInstance() {
        return instance;
    }

    /**
     * Keeps images under cacheDir/uniqueName, evicting the oldest once cacheSize bytes are used, each
     * stored compressed with the given format and quality.
     */
    public void init(Context context, RequestQueue requestQueue, String uniqueName, int cacheSize,
                     final Bitmap.CompressFormat compressFormat, final int quality, CacheType type) {
        // The cache directory sits under the app cache dir, which the system may clear.
        final DiskBasedCache cache = new DiskBasedCache(new File(context.getCacheDir(), uniqueName), cacheSize);
        // initialize scans the directory so that images stored in earlier runs are found.
        cache.initialize();
        // Each call to init replaces the previous loader.
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                Cache.Entry entry = cache.get(url);
                // A miss returns null, so ImageLoader fetches the URL over the request queue.
                return entry == null ? null : BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // With JPEG and a quality below 100, the stored copy is lossy, so later reads
                // decode a slightly different bitmap.
                bitmap.compress(compressFormat, quality, out);
                Cache.Entry entry = new Cache.Entry();
                entry.data = out.toByteArray();
                cache.put(url, entry);
            }
        });
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
