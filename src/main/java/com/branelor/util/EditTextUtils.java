/*
 * Tints an EditText's cursor and selection handles with one colour. This is done only on Android Q
 * and later, where the platform getters and setters for these drawables exist; earlier versions
 * are left unchanged.
 */
package com.branelor.util;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.EditText;

/**
 * EditTextUtils
 * Tints an EditText's cursor and selection handles.
 */
public class EditTextUtils {

    public static void setCursorColor(EditText editText, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Drawable cursor = tint(editText.getTextCursorDrawable(), color);
            if (cursor != null) {
                editText.setTextCursorDrawable(cursor);
            }
        }
    }

    public static void setHandlesColor(EditText editText, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Drawable left = tint(editText.getTextSelectHandleLeft(), color);
            Drawable right = tint(editText.getTextSelectHandleRight(), color);
            Drawable center = tint(editText.getTextSelectHandle(), color);
            // A handle whose getter returned null is left as it is rather than cleared.
            if (left != null) editText.setTextSelectHandleLeft(left);
            if (right != null) editText.setTextSelectHandleRight(right);
            if (center != null) editText.setTextSelectHandle(center);
        }
    }

    private static Drawable tint(Drawable drawable, int color) {
        if (drawable == null) return null;
        // mutate gives this drawable its own state, so setTint does not recolour other views that
        // share the same drawable.
        drawable = drawable.mutate();
        drawable.setTint(color);
        return drawable;
    }
}
