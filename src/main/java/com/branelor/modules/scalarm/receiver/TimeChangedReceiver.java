/*
 * Reacts when the clock is set or the time zone changes by asking AlarmScheduler to reschedule
 * alarms. It passes the alarm database list named after the app package, a key for the current
 * publisher, app and user, and the action that fired.
 */
package com.branelor.modules.scalarm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.branelor.ActivityRegistry;
import com.branelor.modules.scalarm.utils.AlarmScheduler;

public class TimeChangedReceiver extends BroadcastReceiver {

    private static final String logTag = TimeChangedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null action, or any action other than these two, is ignored.
        if (action != null) {
            switch (action) {
                case Intent.ACTION_TIME_CHANGED:
                    Log.d(logTag, "ACTION_TIME_CHANGED");
                    ActivityRegistry activityRegistry = ActivityRegistry.getInstance();
                    // The key joins the three ids with underscores, so ids 3, 7 and 12 give
                    // "3_7_12".
                    String currentId = activityRegistry.getPublisherId() + "_" + activityRegistry.getAppId() + "_" + activityRegistry.getUserId();
                    AlarmScheduler.rescheduleAlarms(context.getPackageName() + "_alarm_database_list", currentId, context, action);
                    break;
                case Intent.ACTION_TIMEZONE_CHANGED:
                    Log.d(logTag, "ACTION_TIMEZONE_CHANGED");
                    // Same steps as the clock-set case; only the logged text differs.
                    activityRegistry = ActivityRegistry.getInstance();
                    currentId = activityRegistry.getPublisherId() + "_" + activityRegistry.getAppId() + "_" + activityRegistry.getUserId();
                    AlarmScheduler.rescheduleAlarms(context.getPackageName() + "_alarm_database_list", currentId, context, action);
                    break;
            }
        }
    }
}
