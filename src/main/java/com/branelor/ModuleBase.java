package com.branelor;

import android.content.Context;

/**
 * ModuleBase
 * A page module: tells the host which fragment shows a page.
 */
public abstract class ModuleBase {
    public abstract FragmentInfo getPageFragmentInfo(Context context, PageInfo pageInfo);
}
