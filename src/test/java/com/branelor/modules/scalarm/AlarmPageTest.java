/*
 * Drives the alarm module end to end under Robolectric. MainActivity opens the alarm list,
 * ManageAlarmActivity is built by hand from the intent the list asked to start, and its result is
 * fed back before the list resumes. Assertions read the alarm database directly, the shadow
 * AlarmManager's PendingIntents and their saved extras, toasts, dialogs and views. Helpers
 * register a fake system alarm sound and move the local clock by replacing the default time zone,
 * which restoreTimeZone undoes after each test. Ringing is simulated by handing a scheduled intent
 * to AlarmReceiver and building the PopUpAlarmActivity it started.
 */
package com.branelor.modules.scalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.res.ColorStateList;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.view.ViewCompat;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.branelor.MainActivity;
import com.branelor.modules.scalarm.adapter.AlarmAdapter;
import com.branelor.modules.scalarm.model.ManageAlarmData;
import com.branelor.modules.scalarm.receiver.AlarmReceiver;
import com.branelor.modules.scalarm.ui.AlarmListFragment;
import com.branelor.modules.scalarm.ui.ManageAlarmActivity;
import com.branelor.modules.scalarm.ui.PopUpAlarmActivity;
import com.branelor.modules.scalarm.utils.AlarmScheduler;
import com.branelor.modules.scalarm.utils.SharedPrefsList;
import com.branelor.modules.scalarm.utils.database.AlarmDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The alarm page's jobs, each run from MainActivity as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmPageTest {

    // The device's default alarm sound, which the host provides
    static final Uri DEFAULT_ALARM = Uri.parse("content://media/internal/audio/media/7");
    /**
     * rows() opens this same database file to check what the UI stored.
     */
    static final String DATABASE = "branelor_modules_user_scalarm_Alarms.db";

    /**
     * The controller is kept so tests can pause, stop, restart and resume the page around the
     * editor.
     */
    private ActivityController<MainActivity> page;
    private MainActivity activity;

    /**
     * Makes DEFAULT_ALARM the system alarm sound and gives ShadowMediaPlayer media info for it
     * (3000 ms long, no preparation delay), so a player set to that URI can prepare.
     */
    static void setUpDevice() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.System.putString(context.getContentResolver(), Settings.System.ALARM_ALERT, DEFAULT_ALARM.toString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, DEFAULT_ALARM), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @Before
    public void openPage() {
        setUpDevice();
        // setup runs create, start and resume, so the alarm list fragment is in place before each
        // test.
        page = Robolectric.buildActivity(MainActivity.class).setup();
        activity = page.get();
    }

    @After
    public void restoreTimeZone() {
        // setDefault(null) brings back the system zone, so a clock moved by setLocalTime does not
        // carry into the next test.
        TimeZone.setDefault(null);
    }

    // Moves the local clock, through the default time zone, to that weekday of this week at hour:minute
    static void setLocalTime(int dayOfWeek, int hour, int minute) {
        Calendar local = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long now = local.getTimeInMillis();
        // The target is built in UTC within the current week, and its distance from now becomes
        // the zone's raw offset. With now at Monday 09:00 UTC and a target of Saturday 12:00, the
        // offset is 5 days 3 hours, and a default-zone Calendar then reads Saturday 12:00.
        local.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        local.set(Calendar.HOUR_OF_DAY, hour);
        local.set(Calendar.MINUTE, minute);
        local.set(Calendar.SECOND, 0);
        // The offset can run to several days, far beyond any real zone; SimpleTimeZone just adds
        // it to UTC.
        TimeZone.setDefault(new SimpleTimeZone((int) (local.getTimeInMillis() - now), "Local"));
    }

    static Cursor rows() {
        // A fresh AlarmDatabase on the page's file reads every row, independent of the page's own
        // instance.
        return new AlarmDatabase(RuntimeEnvironment.getApplication(), DATABASE).getAllAlarms();
    }

    static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.scalarm_rv_alarm_list);
        // The list is measured and laid out at a fixed 1080×1920 so RecyclerView creates holders
        // for its rows. Without a layout, findViewHolderForAdapterPosition finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private View row(int position) {
        // Each call lays the list out again, so the holder shows the latest bound data.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs the queued main-looper tasks, such as fragment transactions, dialog dismissals and
        // posted list updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Opens the editor the way the page does, from the add button or a row
    private ManageAlarmActivity openEditor(View trigger) {
        trigger.performClick();
        // The page is paused and stopped, as when the editor covers it.
        page.pause().stop();
        // peek leaves the request queued, so returnToPage can take that same request and deliver
        // the result to it.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ManageAlarmActivity.class, intent).setup().get();
    }

    // Hands the editor's answer back to the page, which comes to the front again
    private void returnToPage(ManageAlarmActivity editor) {
        idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The editor must have finished itself after OK or delete before its result is passed on.
        assertTrue(editor.isFinishing());
        // The editor's result code and intent go back to the page as the answer to the request it
        // made. restart and resume then bring the page to the front.
        shadowOf(activity).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        page.restart().resume();
        idle();
    }

    private static void setTime(ManageAlarmActivity editor, int hour, int minute) {
        TimePicker picker = editor.findViewById(R.id.scalarm_time_picker);
        // The picker takes 24-hour values.
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    // The next moment the clock shows hour:minute
    static long nextOccurrence(int hour, int minute) {
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // A time at or before now moves to the next day. At 14:00, nextOccurrence(6, 30) gives
        // 06:30 tomorrow, and at 05:00 it gives 06:30 today.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DATE, 1);
        }
        return next.getTimeInMillis();
    }

    private long addAlarm(int hour, int minute, String label) {
        ManageAlarmActivity editor = openEditor(activity.findViewById(R.id.scalarm_action_add));
        setTime(editor, hour, minute);
        ((EditText) editor.findViewById(R.id.scalarm_et_label)).setText(label);
        editor.findViewById(R.id.scalarm_ok_button).performClick();
        returnToPage(editor);
        Cursor cursor = rows();
        assertTrue(cursor.moveToFirst());
        // Returns the _id of the cursor's first row, which is the only row when a test adds its
        // first alarm.
        return cursor.getLong(cursor.getColumnIndex("_id"));
    }

    @Test
    public void showsTheEmptyAlarmPageAndRegistersItsDatabase() {
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof AlarmListFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
        // The page has recorded its database name under a per-user key ending in _0 in the shared
        // preferences list file.
        assertEquals(DATABASE, activity.getSharedPreferences("com.branelor_alarm_database_list", 0)
                .getString("branelor_modules_user_0", null));
        // another list in the same file keeps its own entries
        SharedPrefsList.addToList("com.branelor_alarm_database_list", "guest.db", "branelor_modules_guest", activity);
        assertEquals("guest.db", activity.getSharedPreferences("com.branelor_alarm_database_list", 0)
                .getString("branelor_modules_guest_0", null));
    }

    @Test
    public void addsAnAlarmFromTheEditor() {
        ManageAlarmActivity editor = openEditor(activity.findViewById(R.id.scalarm_action_add));
        // Three hours ahead, wrapped with % 24 (22 becomes 1), so the set time is always later
        // than now; nextOccurrence decides whether that is today or tomorrow.
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 3) % 24;
        setTime(editor, hour, 15);
        ((EditText) editor.findViewById(R.id.scalarm_et_label)).setText("Wake up");
        ColorStateList tint = ViewCompat.getBackgroundTintList(editor.findViewById(R.id.scalarm_et_label));
        // The label field's enabled, focused tint must be the module's blue.
        assertEquals(activity.getResources().getColor(R.color.scalarm_blue),
                tint.getColorForState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, 0));
        ((SwitchCompat) editor.findViewById(R.id.scalarm_sw_vibrate_alarm_sounds)).setChecked(true);
        ((SwitchCompat) editor.findViewById(R.id.scalarm_sw_delete_after)).setChecked(true);
        editor.findViewById(R.id.scalarm_ok_button).performClick();

        // OK writes the row straight away, before the editor's result reaches the page.
        Cursor cursor = rows();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        assertEquals(hour, cursor.getInt(cursor.getColumnIndex("Hour")));
        assertEquals(15, cursor.getInt(cursor.getColumnIndex("Minutes")));
        assertEquals("Wake up", cursor.getString(cursor.getColumnIndex("Label")));
        assertEquals(1, cursor.getInt(cursor.getColumnIndex("Vibrate_alarm_sounds")));
        assertEquals(1, cursor.getInt(cursor.getColumnIndex("Delete_after")));
        assertEquals(1, cursor.getInt(cursor.getColumnIndex("Enabled")));

        ShadowAlarmManager.ScheduledAlarm alarm = alarmManager().getNextScheduledAlarm();
        // Trigger times are compared in whole seconds, so millisecond differences are ignored.
        assertEquals(nextOccurrence(hour, 15) / 1000, alarm.getTriggerAtMs() / 1000);
        // The PendingIntent's request code is the row id, which gives each alarm its own
        // PendingIntent.
        assertEquals((int) id, shadowOf(alarm.operation).getRequestCode());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("Wake up", fired.getStringExtra("LABEL"));
        // With vibrate switched on, the fired intent carries VIBRATION_SOUND_FLAG 2.
        assertEquals(2, fired.getIntExtra("VIBRATION_SOUND_FLAG", 0));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.scalarm_time_remains)));

        returnToPage(editor);
        View row = row(0);
        // The list uses a 12-hour display: 15 shows as 03:15 PM. With this formula hour 0 is
        // expected as 00:15 AM and hour 12 as 12:15 PM.
        String time = String.format("%02d:15", hour > 12 ? hour - 12 : hour);
        assertEquals(time, text(row, R.id.scalarm_start_page_tv_time));
        assertEquals(hour >= 12 ? "PM" : "AM", text(row, R.id.scalarm_start_page_tv_am_pm));
        assertEquals("Wake up", text(row, R.id.scalarm_start_page_tv_label));
        assertTrue(text(row, R.id.scalarm_start_page_tv_remain_time).startsWith(activity.getString(R.string.scalarm_time_remains)));
        assertTrue(((SwitchCompat) row.findViewById(R.id.scalarm_start_page_switch)).isChecked());
        // Once a row exists, the empty view is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());
    }

    /**
     * Opens the repeat dialog fragment, picks a radio button and then day checkboxes, and presses
     * OK or Cancel. The fragment must be gone afterwards either way.
     */
    private void chooseRepeat(ManageAlarmActivity editor, int radioId, int[] dayIds, boolean ok) {
        editor.findViewById(R.id.scalarm_ll_repeat_button).performClick();
        idle();
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag("RepeatSettingsFragment"));
        editor.findViewById(radioId).performClick();
        for (int dayId : dayIds) {
            editor.findViewById(dayId).performClick();
        }
        editor.findViewById(ok ? R.id.scalarm_btn_dialog_ok : R.id.scalarm_btn_dialog_cancel).performClick();
        idle();
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("RepeatSettingsFragment"));
    }

    /**
     * Returns four strings: the repeat text before the dialog, the text after it, and the first
     * row's saved Repeat_state and Days columns.
     */
    private String[] saveRepeat(int radioId, int[] dayIds, boolean ok) {
        ManageAlarmActivity editor = openEditor(activity.findViewById(R.id.scalarm_action_add));
        String before = text(editor, R.id.scalarm_tv_setting_repeat);
        chooseRepeat(editor, radioId, dayIds, ok);
        String shown = text(editor, R.id.scalarm_tv_setting_repeat);
        editor.findViewById(R.id.scalarm_ok_button).performClick();
        Cursor cursor = rows();
        cursor.moveToFirst();
        return new String[]{before, shown, cursor.getString(cursor.getColumnIndex("Repeat_state")), cursor.getString(cursor.getColumnIndex("Days"))};
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void repeatDailyIsHandedBackAndSaved() {
        String[] result = saveRepeat(R.id.scalarm_rb_repeat_daily, new int[0], true);
        assertEquals(activity.getString(R.string.scalarm_repeat_daily), result[1]);
        assertEquals("Repeat Daily", result[2]);
        // Days are stored as three-letter codes, each followed by a comma, starting with Monday.
        assertEquals("MON,TUE,WED,THU,FRI,SAT,SUN,", result[3]);
        // A daily alarm's fired intent carries an INTERVAL_TO_MILLIS of one day.
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarmManager().getNextScheduledAlarm().operation)
                .getSavedIntent().getLongExtra("INTERVAL_TO_MILLIS", 0));
    }

    @Test
    public void mondayToFridayIsHandedBackAndSaved() {
        String[] result = saveRepeat(R.id.scalarm_rb_repeat_monday_to_friday, new int[0], true);
        assertEquals(activity.getString(R.string.scalarm_repeat_monday_to_friday), result[1]);
        assertEquals("Monday to Friday", result[2]);
        assertEquals("MON,TUE,WED,THU,FRI,", result[3]);
    }

    @Test
    public void theChosenRepeatLabelReadsOnItsBackground() {
        ManageAlarmActivity editor = openEditor(activity.findViewById(R.id.scalarm_action_add));
        editor.findViewById(R.id.scalarm_ll_repeat_button).performClick();
        idle();
        editor.findViewById(R.id.scalarm_rb_repeat_once_custom).performClick();
        // Checks both the chosen option's label and an unchosen one.
        for (int labelId : new int[]{R.id.scalarm_tv_repeat_once_custom, R.id.scalarm_tv_repeat_daily}) {
            TextView label = editor.findViewById(labelId);
            View behind = label;
            // Walks up to the nearest ancestor with a plain colour background and requires the
            // label's text colour to differ from that colour.
            while (!(behind.getBackground() instanceof android.graphics.drawable.ColorDrawable)) {
                behind = (View) behind.getParent();
            }
            int background = ((android.graphics.drawable.ColorDrawable) behind.getBackground()).getColor();
            // The label's own text is the failure message, so a failure names which option could
            // not be read.
            assertTrue(label.getText().toString(), background != label.getCurrentTextColor());
        }
    }

    @Test
    public void customDaysAreHandedBackAndSaved() {
        String[] result = saveRepeat(R.id.scalarm_rb_repeat_once_custom, new int[]{R.id.scalarm_chb_monday, R.id.scalarm_chb_wednesday}, true);
        // The shown summary joins short day names with a comma and a space, while the stored Days
        // keep the comma-terminated codes.
        assertEquals("Mon, Wed", result[1]);
        assertEquals("Repeat Custom", result[2]);
        assertEquals("MON,WED,", result[3]);
    }

    @Test
    public void clearingEveryCustomDayFallsBackToToday() {
        // The clock is fixed at Saturday 12:00 local, so the expected next day is known.
        setLocalTime(Calendar.SATURDAY, 12, 0);
        ManageAlarmActivity editor = openEditor(activity.findViewById(R.id.scalarm_action_add));
        int[] days = {R.id.scalarm_chb_monday, R.id.scalarm_chb_wednesday};
        // Ticking Monday and Wednesday a second time clears them, leaving a custom repeat with no
        // days.
        chooseRepeat(editor, R.id.scalarm_rb_repeat_once_custom, days, true);
        chooseRepeat(editor, R.id.scalarm_rb_repeat_once_custom, days, true);
        // 12:00 has begun today, so the alarm is tomorrow's
        assertEquals(AlarmScheduler.formatNextOccurrence(editor, Calendar.SUNDAY, 12, 0), text(editor, R.id.scalarm_tv_time_remain));
    }

    @Test
    public void cancelKeepsTheRepeatThatWasThere() {
        String[] result = saveRepeat(R.id.scalarm_rb_repeat_daily, new int[0], false);
        // After Cancel, the repeat text is what it was before the dialog opened.
        assertEquals(result[0], result[1]);
        // The default one-time state is saved as today or tomorrow, depending on the editor's
        // default time and the clock.
        assertTrue(result[2].equals("Repeat Today") || result[2].equals("Repeat Tomorrow"));
    }

    @Test
    public void aPickedRingtoneIsShownAndSaved() {
        // Read permission is granted first, so tapping the ringtone row opens the picker without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Uri picked = Uri.parse("content://media/internal/audio/media/12");
        // The picked URI gets media info too, so a MediaPlayer set to it can prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, picked), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ManageAlarmActivity editor = openEditor(activity.findViewById(R.id.scalarm_action_add));
        editor.findViewById(R.id.scalarm_ll_ringtone_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(android.media.RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // The picker's answer arrives as an OK result carrying the picked URI.
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        // The row shows the ringtone's title, and the saved Ringtone column holds the URI string.
        assertEquals(android.media.RingtoneManager.getRingtone(editor, picked).getTitle(editor), text(editor, R.id.scalarm_tv_setting_ringtone));
        editor.findViewById(R.id.scalarm_ok_button).performClick();
        Cursor cursor = rows();
        cursor.moveToFirst();
        assertEquals(picked.toString(), cursor.getString(cursor.getColumnIndex("Ringtone")));
    }

    @Test
    public void theRingtonePickerOpensOnceReadingIsAllowed() {
        ManageAlarmActivity editor = openEditor(activity.findViewById(R.id.scalarm_action_add));
        editor.findViewById(R.id.scalarm_ll_ringtone_button).performClick();
        // Without the permission, the tap asks for it. The requested permissions are granted and
        // then passed back as the editor's permission result with request code 5.
        String[] asked = shadowOf(editor).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        editor.onRequestPermissionsResult(5, asked, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertEquals(android.media.RingtoneManager.ACTION_RINGTONE_PICKER, shadowOf(editor).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void editingARowUpdatesTheSameAlarm() {
        long id = addAlarm(6, 30, "Gym");
        ManageAlarmActivity editor = openEditor(row(0));
        assertEquals("Gym", text(editor, R.id.scalarm_et_label));
        setTime(editor, 7, 45);
        ((EditText) editor.findViewById(R.id.scalarm_et_label)).setText("Run");
        editor.findViewById(R.id.scalarm_ok_button).performClick();

        Cursor cursor = rows();
        // Editing updates in place, leaving one row with the same _id.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(id, cursor.getLong(cursor.getColumnIndex("_id")));
        assertEquals(7, cursor.getInt(cursor.getColumnIndex("Hour")));
        assertEquals("Run", cursor.getString(cursor.getColumnIndex("Label")));
        // The new schedule uses the same request code and replaces the old PendingIntent, so
        // exactly one alarm is set, at the new time.
        assertEquals(1, alarmManager().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarmManager().getNextScheduledAlarm();
        assertEquals((int) id, shadowOf(alarm.operation).getRequestCode());
        assertEquals(nextOccurrence(7, 45) / 1000, alarm.getTriggerAtMs() / 1000);

        returnToPage(editor);
        assertEquals("Run", text(row(0), R.id.scalarm_start_page_tv_label));
    }

    @Test
    public void anEditorOpenedWithRequestCodeThreeStillSavesAfterRecreation() {
        addAlarm(6, 30, "Gym");
        // The editor intent is built directly, with REQUEST_CODE 3 and the first stored alarm,
        // instead of coming from the page.
        Intent intent = new Intent(activity, ManageAlarmActivity.class).putExtra("REQUEST_CODE", 3)
                .putExtra("DATA_BASE_NAME", DATABASE).putExtra("MANAGE_ALARM_DATA", AlarmScheduler.readAlarms(rows()).get(0));
        ActivityController<ManageAlarmActivity> editor = Robolectric.buildActivity(ManageAlarmActivity.class, intent).setup();
        // recreate runs the editor through destroy and create, as on a configuration change.
        // Saving afterwards must still schedule the alarm and hand the edited alarm back.
        editor.recreate();
        setTime(editor.get(), 7, 45);
        editor.get().findViewById(R.id.scalarm_ok_button).performClick();
        assertEquals(nextOccurrence(7, 45) / 1000, alarmManager().getNextScheduledAlarm().getTriggerAtMs() / 1000);
        // The result intent carries the edited alarm, with its label kept and its hour changed.
        ManageAlarmData saved = shadowOf(editor.get()).getResultIntent().getParcelableExtra("MANAGE_ALARM_DATA");
        assertEquals("Gym", saved.getLabel());
        assertEquals(7, saved.getHour());
    }

    @Test
    public void deletingFromTheEditorRemovesTheAlarm() {
        addAlarm(6, 30, "Gym");
        ManageAlarmActivity editor = openEditor(row(0));
        editor.findViewById(R.id.scalarm_manage_alarm_delete_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        returnToPage(editor);
        assertEquals(0, rows().getCount());
        // Deleting also cancels the alarm's schedule, and the emptied list shows the empty view
        // again.
        assertTrue(alarmManager().getScheduledAlarms().isEmpty());
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void theSwitchCancelsAndSchedulesAgain() {
        addAlarm(6, 30, "Gym");
        SwitchCompat toggle = row(0).findViewById(R.id.scalarm_start_page_switch);
        // Switching off cancels the PendingIntent, stores Enabled as 0, and shows the off text in
        // the row and an "alarm off" toast.
        toggle.setChecked(false);
        assertTrue(alarmManager().getScheduledAlarms().isEmpty());
        Cursor cursor = rows();
        cursor.moveToFirst();
        assertEquals(0, cursor.getInt(cursor.getColumnIndex("Enabled")));
        assertEquals(activity.getString(R.string.scalarm_off), text(row(0), R.id.scalarm_start_page_tv_remain_time));
        assertEquals(activity.getString(R.string.scalarm_alarm_off), ShadowToast.getTextOfLatestToast());

        // Switching back on schedules the alarm again and stores Enabled as 1.
        toggle.setChecked(true);
        assertEquals(1, alarmManager().getScheduledAlarms().size());
        cursor = rows();
        cursor.moveToFirst();
        assertEquals(1, cursor.getInt(cursor.getColumnIndex("Enabled")));
        assertEquals(activity.getString(R.string.scalarm_alarm_on), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Depth-first search of the view tree for the action-bar view of the given menu item id, or
     * null when none is shown.
     */
    private static ActionMenuItemView findMenuItem(View view, int itemId) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == itemId) {
            return (ActionMenuItemView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuItemView found = findMenuItem(((ViewGroup) view).getChildAt(i), itemId);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void longPressesSelectRowsToDeleteTogether() throws Exception {
        addAlarm(6, 30, "One");
        addAlarm(7, 30, "Two");
        addAlarm(8, 30, "Three");
        // getInt(null) below reads selectedCount as a static field, so the count is shared by
        // every AlarmAdapter instance.
        Field selectedCount = AlarmAdapter.class.getDeclaredField("selectedCount");
        selectedCount.setAccessible(true);
        row(0).performLongClick();
        // the logo refreshes the list: its rows are bound again
        activity.findViewById(R.id.scalarm_ll_start_page_logo).performClick();
        // A long press on the third row adds to the selection made before the rebind, so two rows
        // are counted.
        row(2).performLongClick();
        assertEquals(2, selectedCount.getInt(null));
        idle();
        View decor = activity.getWindow().getDecorView();
        ActionMenuItemView delete = findMenuItem(decor, R.id.scalarm_action_delete);
        assertNotNull(delete);
        // Deleting needs the action-mode menu item and then confirmation in the dialog.
        delete.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Cursor cursor = rows();
        // Rows 0 and 2 held "Three" and "One", so only "Two" remains, with its one scheduled
        // alarm, and the selection count is back to 0.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Two", cursor.getString(cursor.getColumnIndex("Label")));
        assertEquals(1, alarmManager().getScheduledAlarms().size());
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals(0, selectedCount.getInt(null));
    }

    @Test
    public void deletingSeveralRowsLeavesASwitchedOffAlarmOff() {
        addAlarm(5, 30, "Gym");
        addAlarm(6, 30, "Piano");
        addAlarm(7, 30, "Yoga");
        addAlarm(8, 30, "Laundry");
        // newest first: Laundry, Yoga, Piano, Gym
        ((SwitchCompat) row(1).findViewById(R.id.scalarm_start_page_switch)).setChecked(false);
        // A long press starts selection on Piano, and the plain click then adds Laundry to it
        // rather than opening the editor.
        row(2).performLongClick();
        row(0).performClick();
        idle();
        findMenuItem(activity.getWindow().getDecorView(), R.id.scalarm_action_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        page.pause().resume();
        idle();
        assertEquals(2, rows().getCount());
        for (ManageAlarmData alarm : AlarmScheduler.readAlarms(rows())) {
            // Only Yoga, switched off before the delete, is disabled; Gym stays enabled. One alarm
            // is scheduled, and Yoga, now the newest, is row 0 with its switch off.
            assertEquals(alarm.getLabel(), !alarm.getLabel().equals("Yoga"), alarm.getEnabled());
        }
        assertEquals(1, alarmManager().getScheduledAlarms().size());
        assertEquals("Yoga", text(row(0), R.id.scalarm_start_page_tv_label));
        assertFalse(((SwitchCompat) row(0).findViewById(R.id.scalarm_start_page_switch)).isChecked());
    }

    // The alarm's intent as AlarmManager delivers it, with the clock inside its ten-minute window
    private Intent ringingIntent() {
        Intent fired = shadowOf(alarmManager().getNextScheduledAlarm().operation).getSavedIntent();
        // 530000 ms is 8 minutes 50 seconds, so TIME_TO_MILLIS lies that far before now.
        return new Intent(fired).putExtra("TIME_TO_MILLIS", System.currentTimeMillis() - 530000);
    }

    private PopUpAlarmActivity ring(Intent fired) {
        // Scheduled alarms are cleared first, so any alarm found afterwards was set by the
        // receiver for the next ring.
        alarmManager().getScheduledAlarms().clear();
        // The receiver is called directly with the fired intent and must start PopUpAlarmActivity,
        // which is then built from the intent it started.
        new AlarmReceiver().onReceive(activity, fired);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PopUpAlarmActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PopUpAlarmActivity.class, started).setup().get();
    }

    /**
     * Like addAlarm at 06:30, but with a repeat chosen in the dialog before OK.
     */
    private long addRepeatingAlarm(int radioId, int[] dayIds, String label) {
        ManageAlarmActivity editor = openEditor(activity.findViewById(R.id.scalarm_action_add));
        setTime(editor, 6, 30);
        ((EditText) editor.findViewById(R.id.scalarm_et_label)).setText(label);
        chooseRepeat(editor, radioId, dayIds, true);
        editor.findViewById(R.id.scalarm_ok_button).performClick();
        returnToPage(editor);
        Cursor cursor = rows();
        cursor.moveToFirst();
        return cursor.getLong(cursor.getColumnIndex("_id"));
    }

    @Test
    public void aDailyAlarmRingsAndIsSetOneDayLater() throws Exception {
        addRepeatingAlarm(R.id.scalarm_rb_repeat_daily, new int[0], "Daily");
        Intent fired = ringingIntent();
        long ringsAt = fired.getLongExtra("TIME_TO_MILLIS", 0);
        PopUpAlarmActivity popUp = ring(fired);
        assertEquals("06:30", text(popUp, R.id.scalarm_tv_show_time_pop_up_page));
        assertEquals("Daily", text(popUp, R.id.scalarm_tv_label_pop_up_page));
        assertEquals(View.VISIBLE, popUp.findViewById(R.id.scalarm_rl_dismiss).getVisibility());

        ShadowAlarmManager.ScheduledAlarm again = alarmManager().getNextScheduledAlarm();
        // The next ring is exactly one day after this one's TIME_TO_MILLIS, under the request code
        // given by ALARM_MANAGER_ID.
        assertEquals(ringsAt + AlarmManager.INTERVAL_DAY, again.getTriggerAtMs());
        assertEquals((int) fired.getLongExtra("ALARM_MANAGER_ID", 0), shadowOf(again.operation).getRequestCode());

        // vibrate was on: sound and vibration until dismissed
        Field player = PopUpAlarmActivity.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        assertTrue(((MediaPlayer) player.get(popUp)).isPlaying());
        ShadowVibrator vibrator = shadowOf((Vibrator) popUp.getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());
        popUp.findViewById(R.id.scalarm_btn_dismiss_pop_up_page).performClick();
        // Dismiss releases the player, setting the field to null, stops the vibration and finishes
        // the pop-up.
        assertNull(player.get(popUp));
        assertFalse(vibrator.isVibrating());
        assertTrue(popUp.isFinishing());
    }

    @Test
    public void anAlarmRingsToTheEndOfItsWindowAndOverMidnight() {
        addRepeatingAlarm(R.id.scalarm_rb_repeat_daily, new int[0], "Daily");
        Intent fired = shadowOf(alarmManager().getNextScheduledAlarm().operation).getSavedIntent();
        // eight minutes late: the clock's second is the window end's
        setLocalTime(Calendar.TUESDAY, 10, 20);
        // Both ring calls pass only if the receiver starts the pop-up, which ring asserts.
        ring(new Intent(fired).putExtra("TIME_TO_MILLIS", System.currentTimeMillis() - 115000));
        // set at 23:55, its window ends the next day
        setLocalTime(Calendar.TUESDAY, 23, 55);
        ring(new Intent(fired).putExtra("TIME_TO_MILLIS", System.currentTimeMillis()));
    }

    @Test
    public void aMondayToFridayAlarmThatRingsOnFridayIsSetForMonday() {
        // Friday 12:00 local, so the 06:30 alarm next rings on Saturday's side of the week's end;
        // the ring after Friday's is on Monday, three days later.
        setLocalTime(Calendar.FRIDAY, 12, 0);
        addRepeatingAlarm(R.id.scalarm_rb_repeat_monday_to_friday, new int[0], "Work");
        Intent fired = ringingIntent();
        long ringsAt = fired.getLongExtra("TIME_TO_MILLIS", 0);
        ring(fired);
        assertEquals(ringsAt + 3 * AlarmManager.INTERVAL_DAY, alarmManager().getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void aCustomAlarmOfSeveralDaysIsSetForItsNextDay() {
        addRepeatingAlarm(R.id.scalarm_rb_repeat_once_custom, new int[]{R.id.scalarm_chb_monday, R.id.scalarm_chb_wednesday}, "Custom");
        Intent fired = ringingIntent();
        ring(fired);
        int next = shadowOf(alarmManager().getNextScheduledAlarm().operation).getSavedIntent().getIntExtra("SET_DAY_OF_WEEK", 0);
        // With Monday and Wednesday chosen, a ring on Monday sets Wednesday next, and a ring on
        // Wednesday sets Monday.
        assertEquals(fired.getIntExtra("SET_DAY_OF_WEEK", 0) == Calendar.MONDAY ? Calendar.WEDNESDAY : Calendar.MONDAY, next);
    }

    @Test
    public void aCustomAlarmShownAfterMidnightIsSetForItsNextDay() {
        // Tuesday 00:02 local.
        setLocalTime(Calendar.TUESDAY, 0, 2);
        addRepeatingAlarm(R.id.scalarm_rb_repeat_once_custom, new int[]{R.id.scalarm_chb_monday, R.id.scalarm_chb_wednesday}, "Custom");
        Intent fired = shadowOf(alarmManager().getNextScheduledAlarm().operation).getSavedIntent();
        // Monday's 23:58 alarm reaches the screen at 00:02, when Monday is the last of its days
        ring(new Intent(fired).putExtra("SET_DAY_OF_WEEK", Calendar.MONDAY).putExtra("TIME_TO_MILLIS", System.currentTimeMillis() - 240000));
        assertEquals(Calendar.WEDNESDAY, shadowOf(alarmManager().getNextScheduledAlarm().operation).getSavedIntent().getIntExtra("SET_DAY_OF_WEEK", 0));
    }

    @Test
    public void aOneTimeAlarmIsSwitchedOffOrDeletedAfterRinging() {
        // A one-time alarm without delete-after keeps its row after ringing, with Enabled set to 0
        // and nothing rescheduled.
        long id = addAlarm(6, 30, "Once");
        PopUpAlarmActivity popUp = ring(ringingIntent());
        Cursor cursor = rows();
        cursor.moveToFirst();
        assertEquals(0, cursor.getInt(cursor.getColumnIndex("Enabled")));
        assertTrue(alarmManager().getScheduledAlarms().isEmpty());
        popUp.findViewById(R.id.scalarm_btn_dismiss_pop_up_page).performClick();

        // with delete-after set, the alarm leaves the database
        new AlarmDatabase(activity, DATABASE).deleteAlarm(id);
        // With the first row deleted, the alarm added next is the only row.
        ManageAlarmActivity editor = openEditor(activity.findViewById(R.id.scalarm_action_add));
        setTime(editor, 6, 30);
        ((SwitchCompat) editor.findViewById(R.id.scalarm_sw_delete_after)).setChecked(true);
        editor.findViewById(R.id.scalarm_ok_button).performClick();
        returnToPage(editor);
        Intent fired = ringingIntent();
        ring(fired);
        // After ringing, a delete-after alarm's row is gone.
        assertEquals(0, rows().getCount());
        // delivered again with its row gone, the pop-up just closes
        assertTrue(ring(fired).isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTimeChangeReschedulesAndReportsMissedAlarms() {
        // Two rows go straight into the database: 11 repeats daily, and 12 is for today only. Both
        // are dated one day before today's UTC midnight.
        AlarmDatabase database = new AlarmDatabase(activity, DATABASE);
        Calendar today = Calendar.getInstance();
        Calendar midnight = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        midnight.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
        String ringtone = DEFAULT_ALARM.toString();
        database.insertAlarm(11, "Repeat Daily", "MON,TUE,WED,THU,FRI,SAT,SUN,", midnight.getTimeInMillis() - AlarmManager.INTERVAL_DAY,
                today.get(Calendar.DAY_OF_WEEK), 6, 30, ringtone, 1, 0, "Daily", 1, 1);
        database.insertAlarm(12, "Repeat Today", AlarmScheduler.dayAbbreviation(today.get(Calendar.DAY_OF_WEEK)), midnight.getTimeInMillis() - AlarmManager.INTERVAL_DAY,
                today.get(Calendar.DAY_OF_WEEK), 0, 0, ringtone, 0, 0, "Missed", 2, 1);

        // After the time-change broadcast, only the daily alarm 11 is scheduled again. The missed
        // one-time alarm 12 is switched off and reported under notification id 12.
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idle();

        assertEquals(1, alarmManager().getScheduledAlarms().size());
        assertEquals(11, shadowOf(alarmManager().getNextScheduledAlarm().operation).getRequestCode());
        Cursor cursor = database.getAlarmById(12);
        assertEquals(0, cursor.getInt(cursor.getColumnIndex("Enabled")));

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification missed = shadowOf(notifications).getNotification(12);
        assertEquals(activity.getString(R.string.scalarm_notification_title), shadowOf(missed).getContentTitle().toString());
        // the app icon decodes as the large icon
        assertNotNull(missed.getLargeIcon());
        // The notification's content intent opens the pop-up in its missed form, with OK shown,
        // dismiss hidden and the alarm's label.
        Intent open = shadowOf(missed.contentIntent).getSavedIntents()[0];
        PopUpAlarmActivity popUp = Robolectric.buildActivity(PopUpAlarmActivity.class, open).setup().get();
        assertEquals(View.VISIBLE, popUp.findViewById(R.id.scalarm_rl_ok).getVisibility());
        assertEquals(View.GONE, popUp.findViewById(R.id.scalarm_rl_dismiss).getVisibility());
        assertEquals("Missed", text(popUp, R.id.scalarm_tv_label_pop_up_page));
        popUp.findViewById(R.id.scalarm_btn_ok_pop_up_page).performClick();
        assertTrue(popUp.isFinishing());
    }
}
