/*
 * Schedules, cancels and re-arms alarms through AlarmManager, and turns alarm fields into
 * countdown and clock text. rescheduleAlarms reads database names from a shared-preferences list
 * and loads each database's alarms with readAlarms. For each alarm it orders the ticked weekdays
 * with parseRepeatDays and maps the repeat label to a type with repeatLabelToType. It then cancels
 * the alarm and registers it again with scheduleAlarm. scheduleAlarm and cancelAlarm both build a
 * broadcast to AlarmReceiver with the alarm id as request code, so they resolve to the same
 * PendingIntent. One-shot "today" and "tomorrow" alarms whose time has passed get a notification
 * and are deleted or disabled instead of being scheduled.
 */
package com.branelor.modules.scalarm.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;

import com.branelor.modules.scalarm.R;
import com.branelor.modules.scalarm.model.ManageAlarmData;
import com.branelor.modules.scalarm.receiver.AlarmReceiver;
import com.branelor.modules.scalarm.utils.database.AlarmDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Every member is static and the class holds no fields. State lives in the alarm databases, in the
 * list of database names and in the PendingIntents held by AlarmManager.
 */
public class AlarmScheduler {

    /**
     * Returns the day of month on which weekday dayOfWeek next falls, counting from date day,
     * whose weekday is actualDay. The same weekday gives day itself, never day plus 7. Example:
     * day 10 on a Thursday (5), asking for Monday (2), gives 10 + 7 - 3 = 14. The result can pass
     * the month's end. Callers either add its difference to the current date or pass it to a
     * lenient Calendar, which rolls it into the next month.
     */
    public static int addDayOffset(int day, int actualDay, int dayOfWeek) {
        int daysToAdd = day;
        if (dayOfWeek > actualDay) {
            daysToAdd =  daysToAdd + (dayOfWeek - actualDay);
        } else if (dayOfWeek < actualDay) {
            daysToAdd = daysToAdd + (7 - (actualDay - dayOfWeek));
        }

        return daysToAdd;
    }

    /**
     * Labels match exactly and case-sensitively; any other label leaves -1, and a null label
     * throws from the string switch. "Repeat Custom" becomes weekly type 2 only with exactly one
     * ticked day on an alarm that is not one-time. Several days, or a one-time alarm, give custom
     * type 0.
     */
    public static int repeatLabelToType(String repetitionLabel, int numOfDays, boolean oneTimeOnly)
    {
        int repetitionType = -1;

        switch (repetitionLabel) {
            case "Repeat Daily":
                repetitionType = 1;
                break;
            case "Monday to Friday":
                repetitionType = 3;
                break;
            case "Repeat Today":
                repetitionType = 4;
                break;
            case "Repeat Tomorrow":
                repetitionType = 5;
                break;
            case "Repeat Custom":
                if (numOfDays == 1 && !oneTimeOnly) {
                    repetitionType = 2;
                } else {
                    repetitionType = 0;
                }
                break;
        }

        return repetitionType;
    }
    /*
repetition int
0 = custom (repeat on most recent ticked day, or with the same logic reschedule to recent day if there are 2,3,4 or more ticked days)
1 = repeat daily
2 = repeat one day weekly
3 = monday to friday
4 = repeat today
5 = repeat tomorrow
    */
    public static long scheduleAlarm(Context context, int repetition, int hour, int minute, long alarmManagerId, int daySetting, int nextOccurenceDay, String label, int vibrateOrSound, String databaseName) {
        // Starts from today at hour:minute and moves forward a whole number of days according to
        // the repetition type. It registers a one-shot exact broadcast and returns the trigger
        // millis. intervalToRepeat stays 0 for types 0, 4 and 5 and is only passed to the receiver
        // as an extra.
        long timeToSet = 0;
        long intervalToRepeat = 0;
        Calendar calendar = Calendar.getInstance();

        Calendar timeNow = Calendar.getInstance();

        int currentMinute = calendar.get(Calendar.MINUTE);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int actualDay = calendar.get(Calendar.DATE);
        int actualDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Date of the next daySetting weekday, today included. Example: on Tuesday the 3rd with
        // daySetting Friday it is 6.
        int nextDay = addDayOffset(actualDay, actualDayOfWeek, daySetting);

        // Date of the next ticked weekday for a custom alarm; it is only used when
        // nextOccurenceDay is 0 or more.
        int nextNextOccurenceDay = addDayOffset(actualDay, actualDayOfWeek, nextOccurenceDay);
        boolean monToFriTomorrow = false;

        // Keeps today's date but replaces hour, minute and second; the millisecond field still
        // holds the value read from the clock.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), hour, minute, 0);

        // Adding nextDay minus the current date moves calendar onto the target weekday and lets
        // Calendar roll over month ends.
        switch (repetition) {
            case 0://custom
                // The custom day is today. With no other ticked day, a passed time moves a full
                // week ahead. With another ticked day, a passed or exactly current time jumps to
                // that day's date instead.
                if (nextDay == calendar.get(Calendar.DATE)) {
                    if (nextOccurenceDay == -1) {
                        // Example: at 08:30 an alarm for 08:15 on today's weekday is pushed seven
                        // days ahead.
                        if (calendar.getTimeInMillis() < timeNow.getTimeInMillis() && ((minute <= currentMinute  && (hour == currentHour)) || hour <= currentHour)) {
                            calendar.add(Calendar.DATE, 7);
                        }
                    } else if (nextOccurenceDay >= 0) {
                        if (calendar.getTimeInMillis() <= timeNow.getTimeInMillis()) {
                            // The difference is the number of days until the next ticked weekday.
                            // Example: Monday the 7th with Thursday next gives 10 - 7 = 3.
                            calendar.add(Calendar.DATE, nextNextOccurenceDay - calendar.get(Calendar.DATE));
                        } else {
                            if (minute > currentMinute) {
                                calendar.add(Calendar.DATE, nextDay - calendar.get(Calendar.DATE));
                            }
                        }
                    }
                } else {
                    // The custom day is another weekday, so the alarm jumps to its date whatever
                    // the time.
                    calendar.add(Calendar.DATE, nextDay - calendar.get(Calendar.DATE));
                }
                break;


            case 1://daily
                if (nextDay == calendar.get(Calendar.DATE)) {
                    // Today is the set day and the time has passed, so the alarm fires tomorrow at
                    // the same time.
                    if (calendar.getTimeInMillis() < timeNow.getTimeInMillis()) {
                        calendar.add(Calendar.DATE, 1);
                    }
                }
                else
                {
                    // Otherwise the first shot waits for the next daySetting weekday.
                    calendar.add(Calendar.DATE, nextDay - calendar.get(Calendar.DATE));
                }

                // Only passed along as INTERVAL_TO_MILLIS; the registration below is one-shot.
                intervalToRepeat = AlarmManager.INTERVAL_DAY; //1 day
                break;

            case 2://one day weekly
                if (nextDay == calendar.get(Calendar.DATE)) {
                    //jeśli była o w tym dniu czy czas już minął --> tydzien dalej
                    if (calendar.getTimeInMillis() < timeNow.getTimeInMillis()) {
                        // The set day's time has already passed today, so the alarm moves to the
                        // same weekday next week.
                        calendar.add(Calendar.DATE, 7);
                    }

                } else {
                    calendar.add(Calendar.DATE, nextDay - calendar.get(Calendar.DATE));
                }
                intervalToRepeat = AlarmManager.INTERVAL_DAY * 7; //7 days
                break;

            case 3://monday to friday
                if (nextDay == calendar.get(Calendar.DATE)) {
                    if (calendar.getTimeInMillis() < timeNow.getTimeInMillis()) {
                        // nextDay equals today's date here, so nextDay + 3 - DATE adds exactly 3
                        // and moves Friday to Monday.
                        if (daySetting == Calendar.FRIDAY) {
                            // Friday: skip the weekend
                            calendar.add(Calendar.DATE, nextDay + 3 - calendar.get(Calendar.DATE));
                        } else {
                            calendar.add(Calendar.DATE, 1);
                        }
                    }
                }
                else
                {
                    calendar.add(Calendar.DATE, nextDay - calendar.get(Calendar.DATE));
                }
                intervalToRepeat = AlarmManager.INTERVAL_DAY; //1 day
                // Sent as MON_TO_FRI_MODE so the receiver can tell this mode apart.
                monToFriTomorrow = true;
                break;

            case 4://repeat today

                // True only when hour:minute is strictly later than now. Example: at 14:20 an
                // alarm for 14:20 goes to tomorrow, while 14:21 moves to nextDay. When the time
                // has passed, both this type and type 5 land one day after today, whatever
                // daySetting is.
                if (hour >= currentHour && (hour != currentHour || minute > currentMinute)) {
                    calendar.add(Calendar.DATE, nextDay - calendar.get(Calendar.DATE));
                } else {
                    calendar.add(Calendar.DATE, 1);//1 day
                }
                break;

            case 5://repeat tomorrow
                if (hour >= currentHour && (hour != currentHour || minute > currentMinute)) {
                    calendar.add(Calendar.DATE, nextDay - calendar.get(Calendar.DATE));
                } else {
                    calendar.add(Calendar.DATE, 1);
                }
                break;

        }
        timeToSet = calendar.getTimeInMillis();

        // The receiver reads its data from these extras. Extras play no part in PendingIntent
        // matching, so cancelAlarm can find this PendingIntent with a different extra set.
        Intent intentReceiver = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent;
        intentReceiver.putExtra("TIME_TO_MILLIS", timeToSet);
        intentReceiver.putExtra("ALARM_TYPE_FLAG", repetition);
        intentReceiver.putExtra("SET_DAY_OF_WEEK", daySetting);
        intentReceiver.putExtra("INTERVAL_TO_MILLIS", intervalToRepeat);
        intentReceiver.putExtra("DATA_BASE_NAME", databaseName);
        intentReceiver.putExtra("LABEL", label);
        intentReceiver.putExtra("ALARM_MANAGER_ID", alarmManagerId);
        intentReceiver.putExtra("VIBRATION_SOUND_FLAG",vibrateOrSound);
        intentReceiver.putExtra("MON_TO_FRI_MODE", monToFriTomorrow);

        // The alarm id narrowed to int. rescheduleAlarms cancels with the same (int) cast, so both
        // refer to one PendingIntent per alarm.
        int requestCode = (int)alarmManagerId;

        // FLAG_CANCEL_CURRENT drops any PendingIntent already held for this request code and
        // creates a new one carrying the current extras.
        pendingIntent = PendingIntent.getBroadcast(context, requestCode, intentReceiver, PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);


        if (alarmManager != null) {
            // API 23+ uses an exact alarm allowed to fire in Doze, API 19+ uses setExact, and
            // older devices use plain set, which is exact there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeToSet, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeToSet, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, timeToSet, pendingIntent);
            }
        }

        // -1 signals that the pending intent could not be registered
        Boolean alarmActive = (PendingIntent.getBroadcast(context,requestCode,intentReceiver, PendingIntent.FLAG_NO_CREATE) != null);

        if(!alarmActive){
            timeToSet = -1;
        }

        return timeToSet;
    }

    /**
     * Re-arms every enabled alarm in every database named in the preferences list under key.
     * Returns true if any scheduleAlarm call returned -1; a failure does not stop the remaining
     * alarms.
     */
    public static Boolean rescheduleAlarms(String sharedPrefsFileName, String key, Context context, String whichAction)
    {
        Boolean errorOccured = false;
        // Copied into a new ArrayList, so the loop walks its own list.
        ArrayList<String> listOfContents = new ArrayList<>(SharedPrefsList.loadList(sharedPrefsFileName, key, context));

        for(int j = 0; j<listOfContents.size();j++) {
            AlarmDatabase database = new AlarmDatabase(context, listOfContents.get(j));
            Cursor databaseCursor = database.getAllAlarms();



            // readAlarms already closes the cursor in its finally block; the check below only
            // closes it if it is still open.
            List<ManageAlarmData> alarms = readAlarms(databaseCursor);
            if(databaseCursor != null) {
                if(!databaseCursor.isClosed()) {
                    databaseCursor.close();
                }
            }

            // Stored alarm millis are read and written through UTC calendars in this loop. Their
            // fields therefore match the UTC calendar.set calls below, whatever the device zone.
            TimeZone utc =TimeZone.getTimeZone("UTC");

            for (int i = 0; i < alarms.size(); i++) {
                ManageAlarmData data = alarms.get(i);
                // Disabled alarms are skipped entirely: they are neither cancelled nor
                // rescheduled.
                if (data.getEnabled()) {
                    if (whichAction.equals(Intent.ACTION_TIME_CHANGED)
                            || whichAction.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                        Calendar now = Calendar.getInstance();
                        // Now is read in the local zone and the stored time in UTC, so local
                        // wall-clock fields are compared with the stored millis' UTC fields.
                        Calendar alarmTime = Calendar.getInstance(utc);
                        Calendar windowEnd = Calendar.getInstance(utc);
                        alarmTime.setTimeInMillis(data.getAlarmTimeMillis());

                        windowEnd.setTimeInMillis(data.getAlarmTimeMillis());
                        // Example: a stored 07:55 gives windowEnd 08:05, so at 08:03 the same day
                        // the alarm is skipped and at 08:05 it is rescheduled. A stored time after
                        // 23:50 pushes windowEnd into the next day, so the date test fails and the
                        // alarm is rescheduled.
                        windowEnd.add(Calendar.MINUTE, 10);

                        // still due today within ten minutes of the stored time: leave it untouched
                        if ((now.get(Calendar.YEAR) == windowEnd.get(Calendar.YEAR) &&
                                now.get(Calendar.MONTH) == windowEnd.get(Calendar.MONTH) &&
                                now.get(Calendar.DAY_OF_MONTH) == windowEnd.get(Calendar.DAY_OF_MONTH)) &&
                                (now.get(Calendar.HOUR_OF_DAY) < windowEnd.get(Calendar.HOUR_OF_DAY) ||
                                        (now.get(Calendar.HOUR_OF_DAY) == windowEnd.get(Calendar.HOUR_OF_DAY) &&
                                                now.get(Calendar.MINUTE) < windowEnd.get(Calendar.MINUTE)))) {
                            now.clear();
                            alarmTime.clear();
                            windowEnd.clear();
                            continue;
                        }
                    }


            // Ordered weekdays with today first. getDays must not be null, since parseRepeatDays
            // lower-cases it, and scheduleAlarm below reads entry 0, which needs at least one
            // parsed day.
            ArrayList<Integer> listOfDays = parseRepeatDays(data.getDays());

            // The day count and one-time flag let a single recurring custom day become weekly type
            // 2.
            int typeOfRepetition = repeatLabelToType(data.getRepeatMode(), listOfDays.size(), data.getDeleteAfter());
            // Cancels with the request code that scheduleAlarm will reuse, so the new registration
            // replaces the old one instead of adding to it.
            cancelAlarm(context, (int) data.getId());

            // Becomes nextOccurenceDay in scheduleAlarm: -1 means no second ticked day, otherwise
            // it holds the second entry of listOfDays.
            int alternativeDay = 0;

            if (typeOfRepetition != 0) {
                switch (typeOfRepetition) {

                    case 4: //if 'today' time in UTC and today time local is before
                        // isTimeAhead compares time of day only. While it holds, the alarm is
                        // moved to today's local weekday and its stored millis are rebuilt from
                        // the UTC calendar's date with the alarm's hour and minute.
                        if(isTimeAhead(data.getAlarmTimeMillis())){
                            Calendar timeNow = Calendar.getInstance();
                            data.setFirstDay(timeNow.get(Calendar.DAY_OF_WEEK));
                            data.setDays(dayAbbreviation(timeNow.get(Calendar.DAY_OF_WEEK)));

                            data.setRepeatMode("Repeat Today");
                            listOfDays = parseRepeatDays(data.getDays());

                            long timeToMillis = 0;
                            Calendar calendar = Calendar.getInstance(utc);
                            int day = addDayOffset(calendar.get(Calendar.DATE), calendar.get(Calendar.DAY_OF_WEEK), data.getFirstDay());
                            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), day, data.getHour(), data.getMinute(), 0);
                            timeToMillis = calendar.getTimeInMillis();
                            data.setAlarmTimeMillis(timeToMillis);
                            database.updateAlarm(data);

                        }
                        else
                        {
                            // The time has passed, so the one-shot alarm is announced by a
                            // notification. It is then deleted when delete-after is set, or stored
                            // as disabled otherwise, and continue skips scheduling it.
                            showNotification(context,data);

                            if(data.getDeleteAfter()) {
                                database.deleteAlarm(data.getId());
                            }
                            else {
                                data.setEnabled(false);
                                database.updateAlarm(data);
                            }
                            continue;

                        }
                        break;
                    case 5://repeat tomorrow

                        // A tomorrow alarm is resolved against its stored time, read in UTC
                        // fields, and a window ten minutes past it. It may become "Repeat Today",
                        // stay "Repeat Tomorrow" on a new day, or expire.
                        Calendar timeNow = Calendar.getInstance();

                        int dayOfMonth = 0;

                        Calendar calendar = Calendar.getInstance(utc);
                        Calendar windowEnd = Calendar.getInstance(utc);

                        calendar.setTimeInMillis(data.getAlarmTimeMillis());

                        windowEnd.setTimeInMillis(data.getAlarmTimeMillis());
                        windowEnd.add(Calendar.MINUTE, 10);

                        // The stored date is not today's date.
                        if(!(timeNow.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
                                timeNow.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
                                timeNow.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH))){
                            // The stored time of day is still ahead of now. The alarm becomes
                            // "Repeat Today" on today's day of month, keeping the stored year and
                            // month.
                            if(timeNow.get(Calendar.HOUR_OF_DAY) < calendar.get(Calendar.HOUR_OF_DAY) ||
                                    (( timeNow.get(Calendar.HOUR_OF_DAY) == calendar.get(Calendar.HOUR_OF_DAY)) &&
                                            timeNow.get(Calendar.MINUTE) < calendar.get(Calendar.MINUTE))){
                                data.setRepeatMode("Repeat Today");
                                data.setFirstDay(timeNow.get(Calendar.DAY_OF_WEEK));
                                data.setDays(dayAbbreviation(timeNow.get(Calendar.DAY_OF_WEEK)));
                                listOfDays = parseRepeatDays(data.getDays());

                                dayOfMonth = timeNow.get(Calendar.DAY_OF_MONTH);
                                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), dayOfMonth, data.getHour(), data.getMinute(), 0);

                                data.setAlarmTimeMillis(calendar.getTimeInMillis());
                                database.updateAlarm(data);
                                break;


                            }

                            // Now is at or past the stored time plus ten minutes. The alarm stays
                            // "Repeat Tomorrow" but is moved to tomorrow's local weekday.
                            if(timeNow.get(Calendar.HOUR_OF_DAY) > windowEnd.get(Calendar.HOUR_OF_DAY) ||
                                    (( timeNow.get(Calendar.HOUR_OF_DAY) == windowEnd.get(Calendar.HOUR_OF_DAY)) &&
                                            timeNow.get(Calendar.MINUTE) >= windowEnd.get(Calendar.MINUTE))){

                                // Adding to DAY_OF_WEEK shifts the whole date by one day, and the
                                // -1 below restores timeNow. Example: on Saturday, firstDay
                                // becomes Sunday (1).
                                timeNow.add(Calendar.DAY_OF_WEEK, 1);
                                data.setFirstDay(timeNow.get(Calendar.DAY_OF_WEEK));

                                data.setDays(dayAbbreviation(timeNow.get(Calendar.DAY_OF_WEEK)));

                                data.setRepeatMode("Repeat Tomorrow");
                                listOfDays = parseRepeatDays(data.getDays());
                                timeNow.add(Calendar.DAY_OF_WEEK, -1);

                                // The stored date advanced to tomorrow's weekday. Example: a
                                // stored Monday the 3rd with firstDay Wednesday gives 5.
                                dayOfMonth = addDayOffset(calendar.get(Calendar.DATE), calendar.get(Calendar.DAY_OF_WEEK), data.getFirstDay());

                                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), dayOfMonth, data.getHour(), data.getMinute(), 0);

                                data.setAlarmTimeMillis(calendar.getTimeInMillis());

                                database.updateAlarm(data);

                                break;

                            }

                            // Now falls inside the ten-minute window. The alarm is treated as
                            // today's and moved to the next date with today's weekday; this path
                            // reaches the updateAlarm call after the inner if.
                            data.setFirstDay(timeNow.get(Calendar.DAY_OF_WEEK));
                            data.setDays(dayAbbreviation(timeNow.get(Calendar.DAY_OF_WEEK)));
                            data.setRepeatMode("Repeat Today");
                            listOfDays = parseRepeatDays(data.getDays());

                            dayOfMonth = addDayOffset(calendar.get(Calendar.DATE), calendar.get(Calendar.DAY_OF_WEEK), data.getFirstDay());
                            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), dayOfMonth, data.getHour(), data.getMinute(), 0);

                            data.setAlarmTimeMillis(calendar.getTimeInMillis());
                        }
                        else
                        {
                            // The stored date is today and its window has closed. The alarm has
                            // expired, so it is notified and then deleted or disabled, and
                            // scheduling is skipped.
                            if(timeNow.get(Calendar.HOUR_OF_DAY) > windowEnd.get(Calendar.HOUR_OF_DAY) ||
                                    (( timeNow.get(Calendar.HOUR_OF_DAY) == windowEnd.get(Calendar.HOUR_OF_DAY)) &&
                                            timeNow.get(Calendar.MINUTE) >= windowEnd.get(Calendar.MINUTE))){

                                showNotification(context,data);

                                if(data.getDeleteAfter()) {
                                    database.deleteAlarm(data.getId());
                                }
                                else {
                                    data.setEnabled(false);
                                    database.updateAlarm(data);
                                }

                                continue;
                            }

                            if(timeNow.get(Calendar.HOUR_OF_DAY) >= windowEnd.get(Calendar.HOUR_OF_DAY) &&
                                    (( timeNow.get(Calendar.HOUR_OF_DAY) != windowEnd.get(Calendar.HOUR_OF_DAY)) ||
                                            timeNow.get(Calendar.MINUTE) >= windowEnd.get(Calendar.MINUTE))){
                                break;
                            }

                            // The stored date is today and now is before the window's end, so the
                            // alarm is marked "Repeat Today" on today's weekday.
                            data.setFirstDay(timeNow.get(Calendar.DAY_OF_WEEK));
                            data.setDays(dayAbbreviation(timeNow.get(Calendar.DAY_OF_WEEK)));
                            data.setRepeatMode("Repeat Today");
                            listOfDays = parseRepeatDays(data.getDays());

                            dayOfMonth = addDayOffset(calendar.get(Calendar.DATE), calendar.get(Calendar.DAY_OF_WEEK), data.getFirstDay());
                            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), dayOfMonth, data.getHour(), data.getMinute(), 0);

                            data.setAlarmTimeMillis(calendar.getTimeInMillis());
                        }

                        // Saves the alarm for the paths that reach the end of this case.
                        database.updateAlarm(data);
                        break;

                }
                // Every type other than custom passes -1, so scheduleAlarm never looks at a second
                // day for it.
                alternativeDay = -1;
            } else if (listOfDays.size() > 1) {
                // A custom alarm with several ticked days gets a notification, and the second
                // upcoming day becomes the fallback used once today's slot has passed.
                showNotification(context,data);
                alternativeDay = listOfDays.get(1);
            } else {
                alternativeDay = -1; //jednorazowy alarm
            }

                // Types 1, 2 and 3 show a notification on each reschedule. Types 4 and 5 notify
                // only when they expire above.
                if(typeOfRepetition == 1 || typeOfRepetition == 2 || typeOfRepetition == 3) {
                    showNotification(context, data);
                }

                // The vibration flag is passed as 2 when vibrate is set and 1 otherwise. The
                // database name travels in the intent so the receiver knows which database the
                // alarm belongs to.
                if(scheduleAlarm(context, typeOfRepetition, data.getHour(), data.getMinute(), data.getId(), listOfDays.get(0), alternativeDay, data.getLabel(), (data.getVibrate() ? 2 : 1), listOfContents.get(j)) == -1L)
                {
                    errorOccured = true;
                }


            }
            }

            // Each database is closed once, after all of its alarms have been handled.
            database.close();
        }

        return errorOccured;
    }

    /**
     * Gives the three-letter code with a trailing comma, the form parseRepeatDays searches for. A
     * value outside SUNDAY..SATURDAY gives an empty string, which parses to no days.
     */
    public static String dayAbbreviation(int dayNum){
        String day = "";
        switch(dayNum){
            case Calendar.SUNDAY:
                day = "SUN,";
                break;
            case Calendar.MONDAY:
                day = "MON,";
                break;
            case Calendar.TUESDAY:
                day = "TUE,";
                break;
            case Calendar.WEDNESDAY:
                day = "WED,";
                break;
            case Calendar.THURSDAY:
                day = "THU,";
                break;
            case Calendar.FRIDAY:
                day = "FRI,";
                break;
            case Calendar.SATURDAY:
                day = "SAT,";
                break;
        }
        return day;
    }
    /**
     * Moves today to the next date with weekday nextDayOfWeek, today included, at
     * nextHour:nextMinutes while keeping the current seconds. The countdown to that moment is then
     * formatted. A date past the month's end rolls over leniently. The same weekday with a passed
     * time yields a past moment, which formatAlarmCountdown wraps to next week.
     */
    public static String formatNextOccurrence(Context context, int nextDayOfWeek, int nextHour, int nextMinutes) {
        Calendar calendar = Calendar.getInstance();
        int day = addDayOffset(calendar.get(Calendar.DATE), calendar.get(Calendar.DAY_OF_WEEK),nextDayOfWeek);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, nextHour);
        calendar.set(Calendar.MINUTE, nextMinutes);

        return formatAlarmCountdown(context, calendar.getTimeInMillis());
    }
    /**
     * A time in the past is read as the same slot one week later. Example: 30 minutes ago gives 7
     * days minus 30 minutes, printed as 06 d, 23 h, 30 min.
     */
    public static String formatAlarmCountdown(Context context, long nextOccurenceInMillis)
    {
        Calendar calendarNow = Calendar.getInstance();
        long millisUntilAlarm = 0;

        long millisNow = calendarNow.getTimeInMillis();
        if(nextOccurenceInMillis > millisNow) {

            millisUntilAlarm = nextOccurenceInMillis - millisNow;
        }
        else
        {
            millisUntilAlarm = TimeUnit.DAYS.toMillis(7) - (millisNow - nextOccurenceInMillis);
        }

        // Each unit is taken from what the larger units leave over.
        long days = TimeUnit.MILLISECONDS.toDays(millisUntilAlarm);
        long hours = TimeUnit.MILLISECONDS.toHours(millisUntilAlarm - TimeUnit.DAYS.toMillis(days));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilAlarm - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hours));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilAlarm - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes));

        // Leftover seconds round the minutes up, and the carries ripple upward. Example: 1 h 59
        // min 30 s becomes 02 h, and 23 h 59 min 10 s becomes 01 d.
        if(seconds > 0)
        {
            minutes++;
        }
        if(minutes == 60)
        {
            minutes = 0;
            hours++;
        }

        if(hours == 24)
        {
            hours = 0;
            days++;
        }

        // Each branch prints only the non-zero units after the localized prefix. The last branch
        // covers all three units being non-zero and also all of them being zero, which prints 00
        // d, 00 h, 00 min.
        if(days == 0 && hours > 0 && minutes > 0)
        {
           return String.format(Locale.getDefault(), context.getResources().getString(R.string.scalarm_time_remains) +": %02d h, %02d min", hours, minutes);
        }
        else if(days == 0 && hours == 0 && minutes > 0)
        {
            return String.format(Locale.getDefault(), context.getResources().getString(R.string.scalarm_time_remains) +": %02d min", minutes);
        }
        else if(days > 0 && hours > 0 && minutes == 0)
        {
            return String.format(Locale.getDefault(), context.getResources().getString(R.string.scalarm_time_remains) +": %02d d, %02d h", days, hours);
        }
        else if(days > 0 && hours == 0 && minutes == 0)
        {
            return String.format(Locale.getDefault(), context.getResources().getString(R.string.scalarm_time_remains) +": %02d d", days);
        }
        else if(days == 0 && hours > 0 && minutes == 0)
        {
            return String.format(Locale.getDefault(), context.getResources().getString(R.string.scalarm_time_remains) +": %02d h", hours);
        }
        else if(days > 0 && hours == 0 && minutes > 0){
            return String.format(Locale.getDefault(), context.getResources().getString(R.string.scalarm_time_remains) +": %02d d, %02d min", days, minutes);
        }
        else
        {
            return String.format(Locale.getDefault(), context.getResources().getString(R.string.scalarm_time_remains) +": %02d d, %02d h, %02d min", days, hours, minutes);
        }
    }

    /**
     * The hour is read as 24-hour time: 12 to 23 give PM and 0 to 11 give AM.
     */
    public static String amPmMarker(ManageAlarmData alarm)
    {
        String hourMarker = "";
        if(alarm.getHour() >= 12)
        {
            hourMarker = "PM";
        }
        else if(alarm.getHour() < 12)
        {
            hourMarker = "AM";
        }
        else
        {
            hourMarker = "Error";
        }

        return hourMarker;
    }

    /**
     * Returns the countdown text to the alarm's next firing, or null when the days string is null.
     * With several days it picks the first or second entry of the today-first list. With one
     * "Repeat Today" day, the target moves to tomorrow once today's time has passed.
     */
    public static String nextAlarmText(ManageAlarmData data, Context context)
    {
        String nextAlarmText = null;

        int hour = data.getHour();
        int minutes = data.getMinute();
        Calendar calendar = Calendar.getInstance();
        String listOfDays = data.getDays();


       if(listOfDays != null)
        {
            ArrayList<Integer> parseListOfDays = parseRepeatDays(listOfDays);

                if(parseListOfDays.size() > 1)
                {
                    // The first entry is kept only when it is not today and the alarm's time of
                    // day is not later than now; otherwise the second entry is used. Example: on
                    // Wednesday with MON,WED ticked, the list is [WED, MON], so MON is used.
                    if(hour < calendar.get(Calendar.HOUR_OF_DAY) &&
                            parseListOfDays.get(0) != calendar.get(Calendar.DAY_OF_WEEK)
                            || (hour == calendar.get(Calendar.HOUR_OF_DAY) &&
                            minutes <= calendar.get(Calendar.MINUTE) &&
                            parseListOfDays.get(0) != calendar.get(Calendar.DAY_OF_WEEK)))
                    {
                        nextAlarmText = formatNextOccurrence(context, parseListOfDays.get(0), hour, minutes);
                    }
                    else
                    {
                        nextAlarmText = formatNextOccurrence(context, parseListOfDays.get(1), hour, minutes);
                    }
                }

                if(parseListOfDays.size() == 1)
                {
                    if(data.getRepeatMode().equals("Repeat Today"))
                    {
                        if (hour < calendar.get(Calendar.HOUR_OF_DAY) ||
                                (hour == calendar.get(Calendar.HOUR_OF_DAY) && minutes <= calendar.get(Calendar.MINUTE)))
                        {
                            // Adding to DAY_OF_WEEK moves the date one day forward, so the
                            // countdown targets tomorrow's weekday.
                            calendar.add(Calendar.DAY_OF_WEEK, 1);
                        }

                            nextAlarmText = formatNextOccurrence(context, calendar.get(Calendar.DAY_OF_WEEK), hour, minutes);


                    }
                    else
                    {
                        nextAlarmText = formatNextOccurrence(context, parseListOfDays.get(0), hour, minutes);
                    }
                }
                else if(parseListOfDays.size() == 1 && (hour > calendar.get(Calendar.HOUR_OF_DAY) ||
                (hour == calendar.get(Calendar.HOUR_OF_DAY) && minutes > calendar.get(Calendar.MINUTE))))
                {
                    nextAlarmText = formatNextOccurrence(context, parseListOfDays.get(0), hour, minutes);
                }
                else if(parseListOfDays.size() > 1 && hour > calendar.get(Calendar.HOUR_OF_DAY) ||
                 ((hour == calendar.get(Calendar.HOUR_OF_DAY)) && minutes > calendar.get(Calendar.MINUTE)))
                {
                    nextAlarmText = formatNextOccurrence(context, parseListOfDays.get(0), hour, minutes);
                }


        }

        return nextAlarmText;
    }

    /**
     * Produces HH:MM, in 12-hour form when is24HourFormat is false, where 13 becomes 01 and 0
     * becomes 12. When setAmPmMarker is true it appends AM or PM from the original hour, even in
     * 24-hour mode. Example: 0:05 in 12-hour form gives 12:05 AM, and 13:07 gives 01:07 PM.
     */
    public static String formatTime(Boolean is24HourFormat, int hour, int minutes, boolean setAmPmMarker)
    {
        String time = "";
        // Saved before hour is rewritten, so the marker reflects the 24-hour value.
        int hourOfDay = hour;
        String hourText = String.valueOf(hour);
        String minutesText = String.valueOf(minutes);

        if(!is24HourFormat)
        {
           if(hour > 12)
           {
               hour = hour - 12;
               hourText = String.valueOf(hour);
           }
           else if(hour == 0)
           {
               hour = 12;
               hourText = String.valueOf(hour);
           }
        }


        // Padding happens after the 12-hour conversion, so 1 PM prints as 01.
        if(hour < 10)
        {
            hourText = "0" + hour;
        }

        if(minutes < 10)
        {
            minutesText = "0" + minutes;
        }

        if(setAmPmMarker)
        {
            time = hourText + ":" + minutesText + " " + amPmFor(hourOfDay);
        }
        else
        {
            time = hourText + ":" + minutesText;
        }

        return time;
    }

    private static String amPmFor(int hourOfDay) {
        return hourOfDay >= 12 ? "PM" : "AM";
    }

    /**
     * Maps each row to a ManageAlarmData by column name, with every item marked unselected. A null
     * or empty cursor gives an empty list. The finally block closes the cursor on every path past
     * the null check, so callers must not reuse it.
     */
    public static ArrayList<ManageAlarmData> readAlarms(Cursor cursor) {
        if (cursor == null) {
            return new ArrayList<>();
        }
        ArrayList<ManageAlarmData> alarms = new ArrayList<>(cursor.getCount());

        try {
            if (cursor.moveToFirst()) {

                do {
                    long alarmManagerId = cursor.getLong(cursor.getColumnIndex("_id"));
                    long createDate = cursor.getLong(cursor.getColumnIndex("Create_Date"));
                    boolean enabled = cursor.getInt(cursor.getColumnIndex("Enabled")) == 1;
                    long timeInMs = cursor.getLong(cursor.getColumnIndex("Time_in_milliseconds"));
                    int firstDay = cursor.getInt(cursor.getColumnIndex("First_day"));
                    int hour = cursor.getInt(cursor.getColumnIndex("Hour"));
                    int minutes = cursor.getInt(cursor.getColumnIndex("Minutes"));
                    String label = cursor.getString(cursor.getColumnIndex("Label"));
                    String listOfDays = cursor.getString(cursor.getColumnIndex("Days"));
                    String ringtoneUri = cursor.getString(cursor.getColumnIndex("Ringtone"));
                    boolean vibrateAlarmSounds = cursor.getInt(cursor.getColumnIndex("Vibrate_alarm_sounds")) == 1;
                    boolean autoDelete = cursor.getInt(cursor.getColumnIndex("Delete_after"))==1;
                    String repeatState = cursor.getString(cursor.getColumnIndex("Repeat_state"));

                    ManageAlarmData listItemData = new ManageAlarmData();
                    listItemData.setId(alarmManagerId);
                    listItemData.setTimestamp(createDate);
                    listItemData.setEnabled(enabled);
                    listItemData.setHour(hour);
                    listItemData.setMinute(minutes);
                    listItemData.setRepeatMode(repeatState);
                    listItemData.setDays(listOfDays);
                    listItemData.setLabel(label);
                    listItemData.setRingtone(Uri.parse(ringtoneUri));
                    listItemData.setVibrate(vibrateAlarmSounds);
                    listItemData.setDeleteAfter(autoDelete);
                    listItemData.setFirstDay(firstDay);
                    listItemData.setAlarmTimeMillis(timeInMs);
                    alarms.add(listItemData);
                    listItemData.setSelected(false);
                } while (cursor.moveToNext());
            }
        } finally {
            if(cursor != null) {
                if(!cursor.isClosed()) {

                    cursor.close();
                }
            }
        }

        return alarms;
    }

    /**
     * Returns the ticked weekdays as Calendar constants in the order they next occur: today first,
     * then later days this week, then days that come round next week. Codes are found by
     * case-insensitive substring match, so separators and order do not matter and a repeated code
     * counts once. Example: on Wednesday, "MON,WED,FRI,SUN," gives [WED, FRI, SUN, MON]. A null
     * string throws.
     */
    public static ArrayList<Integer> parseRepeatDays(String listOfDays)
    {
        ArrayList<Integer> finalListOfDays = new ArrayList<>();
        ArrayList<Integer> orderedPositiveDays = new ArrayList<>();
        ArrayList<Integer> orderedNegativeDays = new ArrayList<>();
        Boolean todayFlag = false;
        Calendar calendar = Calendar.getInstance();
        int actualDay = calendar.get(Calendar.DAY_OF_WEEK);

        if(listOfDays.toLowerCase().contains("MON".toLowerCase()))
        {
            if(Calendar.MONDAY < actualDay)
            {
                orderedNegativeDays.add(Calendar.MONDAY);
            }
            else if(Calendar.MONDAY == actualDay)
            {
                todayFlag = true;
            }
            else
            {
                orderedPositiveDays.add(Calendar.MONDAY);
            }
        }
        if(listOfDays.toLowerCase().contains("TUE".toLowerCase()))
        {
            if(Calendar.TUESDAY < actualDay)
            {
                orderedNegativeDays.add(Calendar.TUESDAY);
            }
            else if(Calendar.TUESDAY == actualDay)
            {
                todayFlag = true;
            }
            else
            {
                orderedPositiveDays.add(Calendar.TUESDAY);
            }
        }
        if(listOfDays.toLowerCase().contains("WED".toLowerCase()))
        {
            if(Calendar.WEDNESDAY < actualDay)
            {
                orderedNegativeDays.add(Calendar.WEDNESDAY);
            }
            else if(Calendar.WEDNESDAY == actualDay)
            {
                todayFlag = true;
            }
            else
            {
                orderedPositiveDays.add(Calendar.WEDNESDAY);
            }
        }
        if(listOfDays.toLowerCase().contains("THU".toLowerCase()))
        {
            if(Calendar.THURSDAY < actualDay)
            {
                orderedNegativeDays.add(Calendar.THURSDAY);
            }
            else if(Calendar.THURSDAY == actualDay)
            {
                todayFlag = true;
            }
            else
            {
                orderedPositiveDays.add(Calendar.THURSDAY);
            }
        }

        if(listOfDays.toLowerCase().contains("FRI".toLowerCase()))
        {
            if(Calendar.FRIDAY < actualDay)
            {
                orderedNegativeDays.add(Calendar.FRIDAY);
            }
            else if(Calendar.FRIDAY == actualDay)
            {
                todayFlag = true;
            }
            else
            {
                orderedPositiveDays.add(Calendar.FRIDAY);
            }
        }

        if(listOfDays.toLowerCase().contains("SAT".toLowerCase()))
        {
            if(Calendar.SATURDAY < actualDay)
            {
                orderedNegativeDays.add(Calendar.SATURDAY);
            }
            else if(Calendar.SATURDAY == actualDay)
            {
                todayFlag = true;
            }
            else
            {
                orderedPositiveDays.add(Calendar.SATURDAY);
            }
        }

        if(listOfDays.toLowerCase().contains("SUN".toLowerCase()))
        {
            // SUNDAY is the smallest constant (1), so it never comes after today. Both branches
            // put it in the upcoming list, and because it is checked last it lands after the
            // Monday-to-Saturday entries, which is where it next occurs.
            if(Calendar.SUNDAY < actualDay)
            {
                orderedPositiveDays.add(Calendar.SUNDAY);
            }
            else if(Calendar.SUNDAY == actualDay)
            {
                todayFlag = true;
            }
            else
            {
                orderedPositiveDays.add(Calendar.SUNDAY);
            }
        }

        // The result is today, then the upcoming days, then next week's days. Each sublist is
        // already ascending because the checks run Monday to Sunday.
        if(todayFlag)
        {
            finalListOfDays.add(actualDay);
        }
        if(orderedPositiveDays.size() > 0)
        {
            finalListOfDays.addAll(orderedPositiveDays);
        }

        if(orderedNegativeDays.size() > 0)
        {
            finalListOfDays.addAll(orderedNegativeDays);
        }
        return finalListOfDays;
    }
    /**
     * Writes timeMillis into the caller's own intent as TIME_TO_MILLIS, then registers an exact
     * wake-up for it. FLAG_UPDATE_CURRENT reuses an existing PendingIntent for alarmId and
     * replaces its extras, so a later call with the same id and target replaces the earlier
     * trigger.
     */
    public static void setExactAlarm(Context context,long timeMillis, Intent intent, int alarmId) {

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent pendingIntent;

        intent.putExtra("TIME_TO_MILLIS", timeMillis);

        pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (alarmManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
            }
        }
    }

    /**
     * Formats the alarm time according to the device's 24-hour setting, with an AM/PM suffix. It
     * then passes the time, the localized title and the alarm id to AlarmNotifier.
     */
    private static void showNotification(Context context, ManageAlarmData data){

        String time = AlarmScheduler.formatTime(DateFormat.is24HourFormat(context), data.getHour(), data.getMinute(), true);

        AlarmNotifier.showAlarmNotification(context, context.getResources().getString(R.string.scalarm_notification_title), time, data.getId(), data);

    }

    /**
     * True when the local time of day is strictly before the hour:minute read from timeFromDb
     * through a UTC calendar; dates are ignored. Example: stored fields 07:30 give true at 07:29
     * local and false at 07:30.
     */
    private static boolean isTimeAhead(long timeFromDb)
    {
        boolean ahead = false;

        Calendar calendarActualTime = Calendar.getInstance();
        int actualHour = calendarActualTime.get(Calendar.HOUR_OF_DAY);
        int actualMinutes = calendarActualTime.get(Calendar.MINUTE);


        TimeZone utc =TimeZone.getTimeZone("UTC");
        Calendar calendarTimeFromDatabase = Calendar.getInstance(utc);
        calendarTimeFromDatabase.setTimeInMillis(timeFromDb);

        int hourFromDatabase = calendarTimeFromDatabase.get(Calendar.HOUR_OF_DAY);
        int minutesFromDatabase = calendarTimeFromDatabase.get(Calendar.MINUTE);

        if((actualHour < hourFromDatabase) ||
                ((actualHour == hourFromDatabase) && (actualMinutes < minutesFromDatabase) )){
            ahead = true;
        }

        return ahead;
    }

    /**
     * Rebuilds the PendingIntent that scheduleAlarm registered for this id, with the same receiver
     * and request code; extras are ignored when matching. It removes the alarm from AlarmManager
     * and cancels the PendingIntent, so a later FLAG_NO_CREATE lookup returns null. With no match,
     * FLAG_UPDATE_CURRENT creates a PendingIntent just to cancel it. Returns true in every case.
     */
    public static boolean cancelAlarm(Context context, int id) {
        Intent intentReceiver = new Intent(context, AlarmReceiver.class);
        intentReceiver.putExtra("ALARM_MANAGER_ID", id);

        PendingIntent pendingIntent;

        pendingIntent = PendingIntent.getBroadcast(context, id, intentReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            alarmManager.cancel(pendingIntent);

            pendingIntent.cancel();
        }

        return true;
    }

    /**
     * Reads only the row the cursor is on, without moving it, so the caller must position it
     * first. The cursor is closed afterwards, and a null cursor returns null.
     */
    public static ManageAlarmData readAlarm(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        ManageAlarmData listItemData = new ManageAlarmData();
        try {

                long alarmManagerId = cursor.getLong(cursor.getColumnIndex("_id"));
                long createDate = cursor.getLong(cursor.getColumnIndex("Create_Date"));
                boolean enabled = cursor.getInt(cursor.getColumnIndex("Enabled")) == 1;
                int hour = cursor.getInt(cursor.getColumnIndex("Hour"));
                int minutes = cursor.getInt(cursor.getColumnIndex("Minutes"));
                String label = cursor.getString(cursor.getColumnIndex("Label"));
                String listOfDays = cursor.getString(cursor.getColumnIndex("Days"));
                long timeInMs = cursor.getLong(cursor.getColumnIndex("Time_in_milliseconds"));
                int firstDay = cursor.getInt(cursor.getColumnIndex("First_day"));
                String ringtoneUri = cursor.getString(cursor.getColumnIndex("Ringtone"));
                boolean vibrateAlarmSounds = cursor.getInt(cursor.getColumnIndex("Vibrate_alarm_sounds")) == 1;
                boolean autoDelete = cursor.getInt(cursor.getColumnIndex("Delete_after"))==1;
                String repeatState = cursor.getString(cursor.getColumnIndex("Repeat_state"));

                listItemData.setId(alarmManagerId);
                listItemData.setTimestamp(createDate);
                listItemData.setEnabled(enabled);
                listItemData.setHour(hour);
                listItemData.setMinute(minutes);
                listItemData.setRepeatMode(repeatState);
                listItemData.setDays(listOfDays);
                listItemData.setAlarmTimeMillis(timeInMs);
                listItemData.setFirstDay(firstDay);
                listItemData.setLabel(label);
                listItemData.setRingtone(Uri.parse(ringtoneUri));
                listItemData.setVibrate(vibrateAlarmSounds);
                listItemData.setDeleteAfter(autoDelete);
                listItemData.setSelected(false);

        } finally {
            if(cursor != null) {
                if(!cursor.isClosed()) {

                    cursor.close();
                }
            }
        }

        return listItemData;
    }

}
