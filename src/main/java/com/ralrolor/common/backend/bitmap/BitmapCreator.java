package com.ralrolor.common.backend.bitmap;

import android.graphics.Bitmap;

public class BitmapCreator {

    public static Bitmap alloc(int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        // Counts the bitmap size, row bytes times height, for example 200 rows of 640 bytes gives
        // 128000.
        VMRuntime.trackFree(b.getRowBytes() * b.getHeight());
        return b;
    }

    public static void free(Bitmap bitmap) {
        // Size is read before recycle; the same row-bytes times height figure as at allocation.
        int size = bitmap.getRowBytes() * bitmap.getHeight();
        bitmap.recycle();
        VMRuntime.trackAlloc(size);
    }

}
