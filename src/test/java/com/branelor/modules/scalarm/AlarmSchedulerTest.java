/*
 * Robolectric tests that fix the rules of AlarmScheduler: how repeat labels map to numeric types,
 * how repeat days are ordered, when scheduleAlarm sets the shadow alarm manager for each type and
 * what its intent carries, how countdown text reads, and that AlarmDatabase keeps every field
 * through insert, update and delete. Tests that move the clock call AlarmPageTest.setLocalTime,
 * and restoreTimeZone runs after every test.
 */
package com.branelor.modules.scalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.branelor.modules.scalarm.model.ManageAlarmData;
import com.branelor.modules.scalarm.utils.AlarmScheduler;
import com.branelor.modules.scalarm.utils.database.AlarmDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The rules the alarm jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {

    /**
     * The application context serves the scheduling, string lookup and database calls alike.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void repeatLabelsMapToTheirTypes() {
        // The second argument is the number of chosen days and the third a flag; with the flag
        // set, or with more than one day, a custom repeat gives 0.
        assertEquals(1, AlarmScheduler.repeatLabelToType("Repeat Daily", 7, false));
        assertEquals(3, AlarmScheduler.repeatLabelToType("Monday to Friday", 5, false));
        assertEquals(4, AlarmScheduler.repeatLabelToType("Repeat Today", 1, false));
        assertEquals(5, AlarmScheduler.repeatLabelToType("Repeat Tomorrow", 1, true));
        // one custom day repeats weekly, unless the alarm goes after it rings
        assertEquals(2, AlarmScheduler.repeatLabelToType("Repeat Custom", 1, false));
        assertEquals(0, AlarmScheduler.repeatLabelToType("Repeat Custom", 1, true));
        assertEquals(0, AlarmScheduler.repeatLabelToType("Repeat Custom", 3, false));
        // A label that matches none of the known ones gives -1.
        assertEquals(-1, AlarmScheduler.repeatLabelToType("Sometimes", 1, false));
    }

    @After
    public void restoreTimeZone() {
        // Passing null makes the JVM recompute its default zone, so a zone a test set does not
        // carry into the next test.
        TimeZone.setDefault(null);
    }

    @Test
    public void repeatDaysStartWithTodayThenTheRestOfTheWeekThenTheDaysPast() {
        // the week runs Monday to Sunday: on a Friday, Saturday and Sunday are still to come
        AlarmPageTest.setLocalTime(Calendar.FRIDAY, 12, 0);
        // The numbers are Calendar DAY_OF_WEEK values, Sunday 1 to Saturday 7. On a Friday the
        // list starts FRI=6, SAT=7, then wraps to SUN=1 through THU=5. Input order is ignored and
        // the trailing comma is accepted: "TUE,SUN," gives SUN=1 before TUE=3.
        assertEquals(Arrays.asList(6, 7, 1, 2, 3, 4, 5), AlarmScheduler.parseRepeatDays("SUN,MON,TUE,WED,THU,FRI,SAT,"));
        assertEquals(Arrays.asList(1, 3), AlarmScheduler.parseRepeatDays("TUE,SUN,"));
    }

    @Test
    public void dayOffsetReachesTheNextSuchWeekday() {
        // The same weekday adds 0, not 7. Wednesday 4 to Friday 6 adds 2, giving 12. Wednesday to
        // Monday 2 wraps: (2 - 4 + 7) % 7 = 5, giving 15.
        assertEquals(10, AlarmScheduler.addDayOffset(10, Calendar.WEDNESDAY, Calendar.WEDNESDAY));
        assertEquals(12, AlarmScheduler.addDayOffset(10, Calendar.WEDNESDAY, Calendar.FRIDAY));
        assertEquals(15, AlarmScheduler.addDayOffset(10, Calendar.WEDNESDAY, Calendar.MONDAY));
    }

    /**
     * Clearing the shadow list first lets getNextScheduledAlarm return the alarm just set. The 5
     * passed here comes back as the intent's ALARM_MANAGER_ID and the request code. The returned
     * time must equal the trigger time in milliseconds.
     */
    private static ShadowAlarmManager.ScheduledAlarm schedule(Context context, int type, int hour, int minute, int day) {
        ShadowAlarmManager alarms = AlarmPageTest.alarmManager();
        alarms.getScheduledAlarms().clear();
        long time = AlarmScheduler.scheduleAlarm(context, type, hour, minute, 5, day, -1, "L", 1, "db");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(time, alarm.getTriggerAtMs());
        return alarm;
    }

    // hour:minute, that many days after today
    private static long daysAhead(int days, int hour, int minute) {
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DATE, days);
        expected.set(Calendar.HOUR_OF_DAY, hour);
        expected.set(Calendar.MINUTE, minute);
        expected.set(Calendar.SECOND, 0);
        // Calendar.getInstance keeps the current milliseconds and this never clears them, so
        // callers compare in whole seconds.
        return expected.getTimeInMillis() / 1000;
    }

    @Test
    public void scheduledTimeFollowsTheRepetition() {
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_WEEK);
        Calendar soon = (Calendar) now.clone();
        soon.add(Calendar.MINUTE, 2);
        Calendar before = (Calendar) now.clone();
        before.add(Calendar.MINUTE, -1);

        // today: still to come today, else tomorrow
        for (Calendar at : new Calendar[]{soon, before}) {
            int hour = at.get(Calendar.HOUR_OF_DAY), minute = at.get(Calendar.MINUTE);
            // "soon" is two minutes ahead and so still due today. "before" is a minute gone and so
            // due tomorrow. Both are checked against the same next-occurrence rule.
            assertEquals(AlarmPageTest.nextOccurrence(hour, minute) / 1000,
                    schedule(context, 4, hour, minute, today).getTriggerAtMs() / 1000);
        }

        // weekly on another day: that day of this week, and the intent asks to repeat a week later
        int inThreeDays = (today + 2) % 7 + 1;
        ShadowAlarmManager.ScheduledAlarm weekly = schedule(context, 2, 8, 0, inThreeDays);
        assertEquals(daysAhead(3, 8, 0), weekly.getTriggerAtMs() / 1000);
        Intent fired = shadowOf(weekly.operation).getSavedIntent();
        // The weekly type stores a seven-day repeat interval, in milliseconds, in the intent.
        assertEquals(TimeUnit.DAYS.toMillis(7), fired.getLongExtra("INTERVAL_TO_MILLIS", 0));
        assertEquals(5, fired.getLongExtra("ALARM_MANAGER_ID", 0));
        assertEquals(5, shadowOf(weekly.operation).getRequestCode());

        // tomorrow: the day after today
        ShadowAlarmManager.ScheduledAlarm tomorrow = schedule(context, 5, 8, 0, today % 7 + 1);
        assertEquals(daysAhead(1, 8, 0), tomorrow.getTriggerAtMs() / 1000);
        // The default of -1 means a 0 here proves the extra was written as zero, not left out.
        assertEquals(0, shadowOf(tomorrow.operation).getSavedIntent().getLongExtra("INTERVAL_TO_MILLIS", -1));

        // Cancelling by the same id 5 reports success and removes the only scheduled alarm.
        assertTrue(AlarmScheduler.cancelAlarm(context, 5));
        assertTrue(AlarmPageTest.alarmManager().getScheduledAlarms().isEmpty());
    }

    @Test
    public void aTimePassedTodayIsSetForTheNextDayOfItsRepeat() {
        // at 03:35, 02:36 has passed though its minute is later
        AlarmPageTest.setLocalTime(Calendar.TUESDAY, 3, 35);
        // Daily (1) and Monday to Friday (3) both move from Tuesday to Wednesday 02:36. The time
        // has passed even though 36 is past 35, so the check must compare hour and minute
        // together.
        assertEquals(daysAhead(1, 2, 36), schedule(context, 1, 2, 36, Calendar.TUESDAY).getTriggerAtMs() / 1000);
        assertEquals(daysAhead(1, 2, 36), schedule(context, 3, 2, 36, Calendar.TUESDAY).getTriggerAtMs() / 1000);
        // Monday to Friday skips the weekend, from Friday and from a day of it
        AlarmPageTest.setLocalTime(Calendar.FRIDAY, 3, 35);
        // From Friday the next weekday is Monday, three days ahead.
        assertEquals(daysAhead(3, 2, 36), schedule(context, 3, 2, 36, Calendar.FRIDAY).getTriggerAtMs() / 1000);
        AlarmPageTest.setLocalTime(Calendar.SATURDAY, 3, 35);
        // On Saturday an alarm for Monday is two days ahead.
        assertEquals(daysAhead(2, 2, 36), schedule(context, 3, 2, 36, Calendar.MONDAY).getTriggerAtMs() / 1000);
    }

    @Test
    public void countdownShowsOnlyTheNonZeroParts() {
        String prefix = context.getString(R.string.scalarm_time_remains) + ": ";
        long now = System.currentTimeMillis();
        long minute = TimeUnit.MINUTES.toMillis(1), hour = TimeUnit.HOURS.toMillis(1), day = TimeUnit.DAYS.toMillis(1);
        // The 500 ms offsets keep each target within a second of a whole minute, so the text does
        // not depend on the few milliseconds the call takes. Parts are zero-padded to two digits,
        // zero parts are dropped, and the rest are joined by ", ".
        assertEquals(prefix + "03 min", AlarmScheduler.formatAlarmCountdown(context, now + 3 * minute - 500));
        assertEquals(prefix + "02 h, 30 min", AlarmScheduler.formatAlarmCountdown(context, now + 2 * hour + 30 * minute - 500));
        assertEquals(prefix + "02 h", AlarmScheduler.formatAlarmCountdown(context, now + 2 * hour - 500));
        assertEquals(prefix + "01 d", AlarmScheduler.formatAlarmCountdown(context, now + day - 500));
        assertEquals(prefix + "01 d, 02 h", AlarmScheduler.formatAlarmCountdown(context, now + day + 2 * hour - 500));
        assertEquals(prefix + "01 d, 05 min", AlarmScheduler.formatAlarmCountdown(context, now + day + 5 * minute - 500));
        assertEquals(prefix + "01 d, 02 h, 05 min", AlarmScheduler.formatAlarmCountdown(context, now + day + 2 * hour + 5 * minute - 500));
        // a time gone by counts to the same time next week
        assertEquals(prefix + "06 d, 23 h", AlarmScheduler.formatAlarmCountdown(context, now - hour + 500));
    }

    @Test
    public void nextAlarmTextCountsToTheNextRinging() {
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_WEEK);
        Calendar before = (Calendar) now.clone();
        before.add(Calendar.MINUTE, -1);
        ManageAlarmData alarm = new ManageAlarmData();
        alarm.setHour(before.get(Calendar.HOUR_OF_DAY));
        alarm.setMinute(before.get(Calendar.MINUTE));
        alarm.setRepeatMode("Repeat Today");
        alarm.setDays(AlarmScheduler.dayAbbreviation(today));
        // a "today" alarm whose time has gone counts to tomorrow; a weekly one on today to next week
        String tomorrow = AlarmScheduler.nextAlarmText(alarm, context);
        alarm.setRepeatMode("Repeat Custom");
        String nextWeek = AlarmScheduler.nextAlarmText(alarm, context);
        // When the minute before crosses midnight it falls on yesterday, so the exact texts would
        // not hold and are skipped.
        if (before.get(Calendar.DAY_OF_WEEK) == today) {
            // A day less one minute: 23 h, 59 min. Seven days less one minute: 06 d, 23 h, 59 min.
            assertTrue(tomorrow, tomorrow.endsWith(": 23 h, 59 min"));
            assertTrue(nextWeek, nextWeek.endsWith(": 06 d, 23 h, 59 min"));
        }

        alarm.setDays(null);
        // With no days set, no text is produced at all.
        assertEquals(null, AlarmScheduler.nextAlarmText(alarm, context));
    }

    @Test
    public void theDatabaseKeepsEveryField() {
        AlarmDatabase database = new AlarmDatabase(context, "round-trip.db");
        // The arguments, in order, are id 42, mode, days, time, first day, hour 7, minute 5,
        // ringtone, vibrate 1, delete-after 0, label, timestamp 99 and enabled 1. The integer
        // flags read back as booleans, 1 as true and 0 as false.
        database.insertAlarm(42, "Repeat Custom", "MON,WED,", 123456789L, Calendar.MONDAY, 7, 5,
                "content://media/internal/audio/media/3", 1, 0, "Label", 99L, 1);
        ManageAlarmData alarm = AlarmScheduler.readAlarm(database.getAlarmById(42));
        assertEquals(42, alarm.getId());
        assertEquals("Repeat Custom", alarm.getRepeatMode());
        assertEquals("MON,WED,", alarm.getDays());
        assertEquals(123456789L, alarm.getAlarmTimeMillis());
        assertEquals(Calendar.MONDAY, alarm.getFirstDay());
        assertEquals(7, alarm.getHour());
        assertEquals(5, alarm.getMinute());
        assertEquals(Uri.parse("content://media/internal/audio/media/3"), alarm.getRingtone());
        assertTrue(alarm.getVibrate());
        assertFalse(alarm.getDeleteAfter());
        assertEquals("Label", alarm.getLabel());
        assertEquals(99L, alarm.getTimestamp());
        assertTrue(alarm.getEnabled());

        alarm.setEnabled(false);
        alarm.setLabel("Changed");
        database.updateAlarm(alarm);
        // A single row after the update shows the stored alarm was replaced, not added again.
        List<ManageAlarmData> all = AlarmScheduler.readAlarms(database.getAllAlarms());
        assertEquals(1, all.size());
        assertFalse(all.get(0).getEnabled());
        assertEquals("Changed", all.get(0).getLabel());

        // Deleting by id 42 leaves the table empty.
        database.deleteAlarm(42);
        assertEquals(0, database.getAllAlarms().getCount());
    }
}
