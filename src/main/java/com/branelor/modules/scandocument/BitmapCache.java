package com.branelor.modules.scandocument;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * BitmapCache
 * Keeps the decoded page images by path, the least recently used leaving first.
 */
public class BitmapCache {

    private final LruCache<String, Bitmap> cache;

    public BitmapCache(int maxBytes) {
        cache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    public Bitmap get(String path) {
        return cache.get(path);
    }

    public void put(String path, Bitmap bitmap) {
        cache.put(path, bitmap);
    }
}
