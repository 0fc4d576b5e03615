package com.branelor;

/**
 * AppResources
 * The app's resource ids that the modules use.
 */
public class AppResources {

    public static final class Drawables {
        public static final int icon = R.drawable.icon;
    }

    public static final class Attrs {
        public static final int colorControlNormal = R.attr.colorControlNormal;
    }
}
