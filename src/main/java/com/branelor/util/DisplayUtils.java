/*
 * Reads the activity's default display size into a new Point, width in x and height in y.
 */
package com.branelor.util;

import android.app.Activity;
import android.graphics.Point;

/**
 * DisplayUtils
 */
public class DisplayUtils {

    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}
