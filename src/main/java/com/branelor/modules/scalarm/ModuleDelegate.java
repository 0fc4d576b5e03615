/*
 * Builds the page description for the alarm module. It derives a per-page database file name and a
 * per-user index key from the registry's publisher, app and user ids. It adds a preference name
 * scoped to the app package, puts all three strings in a Bundle, and names AlarmListFragment as
 * the fragment to show.
 */
package com.branelor.modules.scalarm;

import android.content.Context;
import android.os.Bundle;

import com.branelor.ActivityRegistry;
import com.branelor.FragmentInfo;
import com.branelor.ModuleBase;
import com.branelor.PageInfo;
import com.branelor.modules.scalarm.ui.AlarmListFragment;

/**
 * ModuleDelegate
 * Supplies the alarm list page together with its database names.
 */
public class ModuleDelegate extends ModuleBase {
    @Override
    public FragmentInfo getPageFragmentInfo(Context context, PageInfo pageInfo) {
        ActivityRegistry registry = ActivityRegistry.getInstance();
        // With publisher "p", app "a", user "u" and page id 7 this yields "p_a_u_7_Alarms.db", so
        // each page gets its own database file.
        String dataBaseName = registry.getPublisherId() + "_" + registry.getAppId() + "_" + registry.getUserId() + "_" + pageInfo.getId() + "_Alarms.db";
        // The index key is the database name without the page id and suffix, so it is shared by
        // every alarm page of one user in one app.
        String dataBaseIndex = registry.getPublisherId() + "_" + registry.getAppId() + "_" + registry.getUserId();
        String preferenceName = context.getPackageName() + "_alarm_database_list";

        Bundle bundle = new Bundle();
        bundle.putString("DATA_BASE_NAME", dataBaseName);
        bundle.putString("DATA_BASE_INDEX", dataBaseIndex);
        bundle.putString("PREFERENCE_DB_NAME", preferenceName);

        String className = AlarmListFragment.class.getName();
        return new FragmentInfo(className, bundle);
    }
}
