/*
 * Floating action button whose three constructors pass their arguments straight to the library's
 * FloatingActionButton and add no behaviour.
 */
package com.branelor.modules.scalarm.utils.customfloatingactionsmenu;

import android.content.Context;
import android.util.AttributeSet;

import com.getbase.floatingactionbutton.FloatingActionButton;

/**
 * SCAlarmFloatingActionButton
 * An action button of the alarm page's floating menu.
 */
public class SCAlarmFloatingActionButton extends FloatingActionButton {

    public SCAlarmFloatingActionButton(Context context) {
        super(context);
    }

    /**
     * LayoutInflater calls this constructor when the button is declared in a layout file.
     */
    public SCAlarmFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SCAlarmFloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
