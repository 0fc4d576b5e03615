/*
 * Holds shared view state-set arrays and two color helpers: a text form of a ColorStateList that
 * tolerates null, and a copy of a color with its alpha scaled.
 */
package com.branelor.util;

import android.content.res.ColorStateList;
import android.graphics.Color;

/**
 * ColorStateUtils
 * View's state sets and small helpers for colors and color state lists.
 */
public class ColorStateUtils {

    public static final int[] EMPTY_STATE_SET = new int[0];
    public static final int[] FOCUSED_STATE_SET = new int[]{android.R.attr.state_focused};
    public static final int[] ENABLED_FOCUSED_STATE_SET = new int[]{android.R.attr.state_enabled, android.R.attr.state_focused};

    public static String describe(ColorStateList colorStateList) {
        return colorStateList == null ? "null" : colorStateList.toString();
    }

    public static int withAlpha(int color, float alpha) {
        // Only the existing alpha is scaled and rounded, so alpha 200 at 0.5 gives 100; red, green
        // and blue are copied unchanged.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
