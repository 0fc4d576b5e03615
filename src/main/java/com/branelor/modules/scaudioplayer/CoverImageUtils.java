/*
 * Static image helpers for covers. They decode a file sampled down, scale to a size, and box-blur
 * a bitmap; the helpers share no state.
 */
package com.branelor.modules.scaudioplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * CoverImageUtils
 * Decodes, scales and blurs cover images.
 */
public class CoverImageUtils {

    // Decodes the file sampled down by powers of two while both sides stay at least size
    public static Bitmap decodeScaledFile(String path, int size) {
        // A bounds-only decode reads the image's size without allocating pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // For example, a 4000x3000 file with size 500 doubles to 2 and then 4; at 8 the height
        // would be 375, below 500, so it stops at 4 and decodes about 1000x750.
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= size && options.outHeight / (sampleSize * 2) >= size) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        // Both sides are clamped to at least 1 pixel, because createScaledBitmap rejects a zero or
        // negative size.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), filter);
    }

    // Box blur: each pixel becomes the mean of its neighbours within radius, across then down
    public static Bitmap blur(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // All pixels are copied into one int array in rows, and the source bitmap is left
        // unchanged.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] pass = new int[pixels.length];
        // The first pass runs along each row: a step of 1 moves between pixels and a line step of
        // width moves between rows.
        blurLines(pixels, pass, width, height, 1, width, radius);
        // The second pass runs down each column, reading the row pass's output and writing back
        // into pixels, which the row pass has finished using.
        blurLines(pass, pixels, height, width, width, 1, radius);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    private static void blurLines(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the edges, so with radius 2 the first pixel averages
                // only 3 values and count divides by 3.
                for (int j = Math.max(0, i - radius); j <= Math.min(length - 1, i + radius); j++) {
                    int pixel = in[start + j * step];
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                    count++;
                }
                // Each channel's mean is truncated by integer division; the unsigned shift above
                // keeps alpha in the 0 to 255 range.
                out[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}
