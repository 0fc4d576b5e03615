/*
 * Handles a fired alarm broadcast. If the broadcast arrives well after the alarm's set time, it
 * drops it. Otherwise it books the next firing of a repeating alarm through AlarmScheduler, then
 * opens PopUpAlarmActivity with the extras that screen needs to load the alarm and play its
 * feedback.
 */
package com.branelor.modules.scalarm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.branelor.modules.scalarm.ui.PopUpAlarmActivity;
import com.branelor.modules.scalarm.utils.AlarmScheduler;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String currentLabel = intent.getStringExtra("LABEL");
        String dataBaseName = intent.getStringExtra("DATA_BASE_NAME");
        long currentAlarmManagerId = intent.getLongExtra("ALARM_MANAGER_ID", -1);
        long intervalBetweenSnoozeOrRepeatInMillis = intent.getLongExtra("INTERVAL_TO_MILLIS", 0);
        long millisecondsToCheckTime = intent.getLongExtra("TIME_TO_MILLIS", 0);
        int currentAlarmTypeFlag = intent.getIntExtra("ALARM_TYPE_FLAG", -1);
        int dayOfWeek = intent.getIntExtra("SET_DAY_OF_WEEK", -1);
        Boolean isMonToFri = intent.getBooleanExtra("MON_TO_FRI_MODE", false);

        Calendar now = Calendar.getInstance();
        // The window ends 9 min 55 s after the set time: an alarm set for 07:00:00 is handled only
        // if received before 07:09:55. A later delivery neither reschedules nor shows anything.
        Calendar windowEnd = Calendar.getInstance();
        windowEnd.setTimeInMillis(millisecondsToCheckTime);
        windowEnd.add(Calendar.MINUTE, 10);// accept the alarm up to 10 minutes after its set time
        windowEnd.add(Calendar.SECOND, -5);// minus 5 seconds
        // when the current time lies within that window, show the alarm:
        if (now.getTimeInMillis() < windowEnd.getTimeInMillis()) {// current time is before the end of the window
            // it is repeat alarm
            if (intervalBetweenSnoozeOrRepeatInMillis != 0) {
                if (isMonToFri) {
                    windowEnd.setTimeInMillis(millisecondsToCheckTime);
                    // windowEnd now holds the set time itself, so this checks the weekday of this
                    // firing. A Friday firing with a one-day interval of 86,400,000 ms is pushed
                    // 259,200,000 ms ahead to Monday.
                    if (windowEnd.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                        // Friday: skip the weekend
                        intervalBetweenSnoozeOrRepeatInMillis = 3 * intervalBetweenSnoozeOrRepeatInMillis;
                    }
                }
                // The next firing is counted from the set time, not the receive time, so a late
                // delivery does not shift the schedule. The alarm id doubles as the int request
                // code.
                AlarmScheduler.setExactAlarm(context, millisecondsToCheckTime + intervalBetweenSnoozeOrRepeatInMillis, intent, (int) currentAlarmManagerId);
            }

            int vibrationSoundFlag = intent.getIntExtra("VIBRATION_SOUND_FLAG", 1);
            Intent popUpIntent = new Intent(context, PopUpAlarmActivity.class);
            popUpIntent.putExtra("LABEL", currentLabel);
            popUpIntent.putExtra("DATA_BASE_NAME", dataBaseName);
            popUpIntent.putExtra("VIBRATION_SOUND_FLAG", vibrationSoundFlag);
            popUpIntent.putExtra("ALARM_MANAGER_ID", currentAlarmManagerId);
            popUpIntent.putExtra("ALARM_TYPE_FLAG", currentAlarmTypeFlag);
            popUpIntent.putExtra("SET_DAY_OF_WEEK", dayOfWeek);
            // NEW_TASK is needed to start an activity from a receiver; the other two flags keep
            // the pop-up out of the back stack and the recents list.
            popUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(popUpIntent);
        }
    }
}
