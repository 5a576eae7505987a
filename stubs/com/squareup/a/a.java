package com.squareup.a;

// Stands in for Picasso's memory image cache (shrunken to com.squareup.a.a): the one shared
// instance (field a) is a platform LruCache of Bitmaps sized by bytes, an eighth of the heap.

import android.graphics.Bitmap;
import android.util.LruCache;

public class a extends LruCache<String, Bitmap> {
    public static final a a = new a((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8));

    private a(int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount();
    }
}
