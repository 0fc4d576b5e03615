/*
 * Builds ColorStateList objects for a switch's thumb and track from a given colour. Both lists use
 * the same state order, and the track also reads the theme's colorControlNormal.
 */
package com.branelor.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;

import com.branelor.AppResources;
import com.branelor.util.ColorStateUtils;
import com.branelor.util.ThemeColorUtils;

/**
 * ThemeColors
 * Color state lists of a switch's thumb and track in a given color.
 */
public class ThemeColors {

    /**
     * ColorStateList picks the first matching entry, so a disabled switch gets the first colour
     * even when checked, and the empty set catches every other state.
     */
    private static final int[][] SWITCH_STATES = new int[][]{
            new int[]{-android.R.attr.state_enabled},
            new int[]{android.R.attr.state_checked},
            ColorStateUtils.EMPTY_STATE_SET
    };

    public static ColorStateList createSwitchThumbColors(Context context, int color) {
        return new ColorStateList(SWITCH_STATES, new int[]{
                Color.LTGRAY,
                color,
                Color.WHITE
        });
    }

    public static ColorStateList createSwitchTrackColors(Context context, int color) {
        // The track is colorControlNormal passed through withAlpha at 0.1 when disabled and 0.3
        // when unchecked; when checked it uses the given colour at 0.3.
        int normal = ThemeColorUtils.getThemeAttrColor(context, AppResources.Attrs.colorControlNormal);
        return new ColorStateList(SWITCH_STATES, new int[]{
                ColorStateUtils.withAlpha(normal, 0.1f),
                ColorStateUtils.withAlpha(color, 0.3f),
                ColorStateUtils.withAlpha(normal, 0.3f)
        });
    }
}
