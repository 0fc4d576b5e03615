package com.branelor.modules.scalarm.utils.customfloatingactionsmenu;

import android.content.Context;
import android.util.AttributeSet;

import com.getbase.floatingactionbutton.FloatingActionsMenu;

/**
 * CustomFloatingActionsMenu
 * The alarm page's floating menu: its own button expands the action buttons it holds.
 */
public class CustomFloatingActionsMenu extends FloatingActionsMenu {

    public CustomFloatingActionsMenu(Context context) {
        super(context);
    }

    public CustomFloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFloatingActionsMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
