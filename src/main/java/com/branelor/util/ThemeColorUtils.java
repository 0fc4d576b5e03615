package com.branelor.util;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * ThemeColorUtils
 * Reads colors from the context's theme.
 */
public class ThemeColorUtils {

    public static int getThemeAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    // The theme color as a disabled view shows it: faded by the theme's disabledAlpha
    public static int getDisabledThemeAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            return ColorStateUtils.withAlpha(getThemeAttrColor(context, attr), a.getFloat(0, 0.5f));
        } finally {
            a.recycle();
        }
    }
}
