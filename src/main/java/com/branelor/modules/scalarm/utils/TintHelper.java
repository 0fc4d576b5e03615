/*
 * Tints AppCompat widgets with app colors. Edit texts get a focus-aware background tint plus a
 * matching cursor, handles and selection highlight. Check boxes and radio buttons switch between
 * dark gray and the module's blue by checked state, and switches get thumb and track lists that
 * ThemeColors builds from that blue. The methods share no state; the debug flag only adds info
 * logs under the given tag.
 */
package com.branelor.modules.scalarm.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.branelor.AppResources;
import com.branelor.modules.scalarm.ScalarmResources;
import com.branelor.theme.ThemeColors;
import com.branelor.util.ColorStateUtils;
import com.branelor.util.EditTextUtils;
import com.branelor.util.ThemeColorUtils;

public class TintHelper {

    /**
     * ColorStateList uses the first state set that matches, so the order matters. The
     * enabled-focused set gets currentColor, the focused set gets the theme's colorControlNormal,
     * and the empty set comes last so that it catches every other state with the disabled form of
     * that color.
     */
    private static ColorStateList createTintStateList(final Context context, final int currentColor) {
        return new ColorStateList(
                new int[][] {
                        ColorStateUtils.ENABLED_FOCUSED_STATE_SET,
                        ColorStateUtils.FOCUSED_STATE_SET,
                        ColorStateUtils.EMPTY_STATE_SET
                },
                new int[] {
                        currentColor,
                        ThemeColorUtils.getThemeAttrColor(context, AppResources.Attrs.colorControlNormal),
                        ThemeColorUtils.getDisabledThemeAttrColor(context, AppResources.Attrs.colorControlNormal)
                });
    }


    /**
     * The tint goes on the background first, then on the cursor and handles, and then a highlight
     * color is set. The IME flag stops the keyboard from switching to a full-screen editor, so the
     * tinted field itself stays in view while typing.
     */
    public static void applyEditTextTint(int tintColor, final EditText et, boolean debug, final String LOG_TAG) {
        final ColorStateList tintList = createTintStateList(et.getContext(), tintColor);

        if (debug) {
            Log.i(LOG_TAG, "Setting tint " + ColorStateUtils.describe(tintList) + " for edit text " + et);
        }
        ViewCompat.setBackgroundTintList(et, tintList);

        if (debug) {
            Log.i(LOG_TAG, "Setting tint " + Integer.toHexString(tintColor) + " for edit text cursor and handles " + et);
        }
        EditTextUtils.setCursorColor(et, tintColor);
        EditTextUtils.setHandlesColor(et, tintColor);

        // Selected text uses a translucent form of the tint, built by passing 0.4 as the alpha
        // factor.
        final int highlightColor = ColorStateUtils.withAlpha(tintColor, 0.4f);

        if (debug) {
            Log.i(LOG_TAG, "Setting highlight color " + Integer.toHexString(highlightColor) + " for edit text " + et);
        }
        et.setHighlightColor(highlightColor);
        et.setImeOptions(et.getImeOptions() | EditorInfo.IME_FLAG_NO_FULLSCREEN);
    }


    /**
     * The negated state_checked entry matches an unchecked box and gives dark gray; a checked box
     * gives scalarm_blue. The two sets cannot both match, so their order does not change the
     * result.
     */
    public static void tintCheckBox(final AppCompatCheckBox checkBox) {
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked }, // unchecked
                new int[] {  android.R.attr.state_checked }  // checked
        };
        int[] colors = new int[] {
                Color.DKGRAY,
                checkBox.getContext().getResources().getColor(ScalarmResources.Colors.scalarm_blue),
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        CompoundButtonCompat.setButtonTintList(checkBox, colorStateList);
    }

    /**
     * Applies the same two-state list as tintCheckBox, dark gray when unchecked and blue when
     * checked, to a radio button's button drawable.
     */
    public static void tintRadioButton(final AppCompatRadioButton radioButton) {
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked }, // unchecked
                new int[] {  android.R.attr.state_checked }  // checked
        };
        int[] colors = new int[] {
                Color.DKGRAY,
                radioButton.getContext().getResources().getColor(ScalarmResources.Colors.scalarm_blue),
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        CompoundButtonCompat.setButtonTintList(radioButton, colorStateList);
    }

    /**
     * The thumb and track get separate lists, each built by ThemeColors from the same
     * scalarm_blue.
     */
    public static void tintSwitch(final SwitchCompat switchWidget, boolean debug, final String LOG_TAG) {
        Context context = switchWidget.getContext();

        int color = context.getResources().getColor(ScalarmResources.Colors.scalarm_blue);

        final ColorStateList thumbColorList = ThemeColors.createSwitchThumbColors(context, color);
        final ColorStateList trackColorList = ThemeColors.createSwitchTrackColors(context, color);

        if (debug) {
            Log.i(LOG_TAG, "Setting tint for thumb: " + ColorStateUtils.describe(thumbColorList) + ", track: " + ColorStateUtils.describe(trackColorList) + " for SwitchCompat " + switchWidget);
        }

        // DrawableCompat.wrap lets setTintList work on older platform versions, where it may
        // return a new wrapper. The wrapped drawable is therefore set back on the switch so that
        // the tinted one is the one drawn; the track below follows the same steps.
        Drawable thumbDrawable = DrawableCompat.wrap(switchWidget.getThumbDrawable());
        DrawableCompat.setTintList(thumbDrawable, thumbColorList);
        switchWidget.setThumbDrawable(thumbDrawable);

        Drawable trackDrawable = DrawableCompat.wrap(switchWidget.getTrackDrawable());
        DrawableCompat.setTintList(trackDrawable, trackColorList);
        switchWidget.setTrackDrawable(trackDrawable);
    }

}
