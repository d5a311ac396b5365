package com.selvero.xyxpos.core.ui.payment;

import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.compose.ui.graphics.AndroidImageBitmap_androidKt;
import androidx.compose.ui.graphics.ImageBitmap;

/**
 * Image cache weighed by pixel bytes, shared by the code images: kind 0 holds Bitmaps, kind 1
 * holds Compose ImageBitmaps. Every entry costs at least 1, so maxSize caps memory.
 */
public final class QrBitmapCache$cache$1<K, V> extends LruCache<K, V> {
    public final int kind;

    public QrBitmapCache$cache$1(int maxSizeBytes, int kind) {
        super(maxSizeBytes);
        this.kind = kind;
    }

    @Override
    protected int sizeOf(K key, V value) {
        Bitmap bitmap;
        switch (this.kind) {
            case 0:
                bitmap = (Bitmap) value;
                break;
            default:
                bitmap = AndroidImageBitmap_androidKt.asAndroidBitmap((ImageBitmap) value);
                break;
        }
        return Math.max(bitmap.getByteCount(), 1);
    }
}
