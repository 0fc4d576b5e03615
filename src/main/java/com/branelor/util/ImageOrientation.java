/*
 * Rotates a decoded bitmap by the EXIF orientation tag in its file, and returns the input
 * unchanged when no rotation applies or the file can't be read.
 */
package com.branelor.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

/**
 * ImageOrientation
 * Turns a decoded bitmap upright by its file's EXIF orientation.
 */
public class ImageOrientation {

    public static Bitmap correctOrientation(String path, Bitmap bitmap) {
        int degrees;
        try {
            // A missing tag reads as normal orientation and falls to the default case.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    return bitmap;
            }
        } catch (IOException e) {
            Log.e("ImageOrientation", "Can't read " + path, e);
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // When createBitmap returns a new bitmap, the source is recycled, so callers must use only
        // the returned bitmap afterwards.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
