/*
 * Lets the user create a new alarm or edit an existing one, then schedules it through
 * AlarmScheduler and writes it to an AlarmDatabase. The REQUEST_CODE extra picks the mode: 1
 * builds a fresh alarm, while 2 and 3 load a ManageAlarmData from the intent or from saved state.
 * Form state lives in fields (picker hour and minute, repeatData, ringtone, switch flags). The
 * listeners in onCreate, the minute tick receiver and the repeat callback all read and rewrite
 * these fields, and updateTimeRemain and updateRepeatView turn them back into on-screen text.
 * Saving or deleting hands the outcome back to the caller as an activity result.
 */
package com.branelor.modules.scalarm.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.branelor.BaseActivity;
import com.branelor.ActivityRegistry;
import com.branelor.modules.scalarm.ScalarmResources;
import com.branelor.modules.scalarm.listener.AlarmRepeatListener;
import com.branelor.modules.scalarm.model.ManageAlarmData;
import com.branelor.modules.scalarm.model.RepeatCustomData;
import com.branelor.modules.scalarm.utils.AlarmScheduler;
import com.branelor.modules.scalarm.utils.TintHelper;
import com.branelor.modules.scalarm.utils.database.AlarmDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Implementing AlarmRepeatListener supplies onRepeatCustomApplied, the callback through which a
 * new repeat choice replaces repeatData. Repeat modes travel as the literal strings "Repeat
 * Custom", "Repeat Daily", "Monday to Friday", "Repeat Today" and "Repeat Tomorrow", so a new mode
 * has to be matched in every switch on those strings.
 */
public class ManageAlarmActivity extends BaseActivity implements AlarmRepeatListener {
    private static final String logTag = ManageAlarmActivity.class.getSimpleName();
    /**
     * Made visible for the repeating modes (Custom, Daily, Monday to Friday) and hidden for Today
     * and Tomorrow by updateRepeatView; while shown, a click on it only produces the toast set up
     * at the end of onCreate.
     */
    private LinearLayout maskDeleteAfter;
    private LinearLayout ringtoneButton;
    /**
     * Registered near the end of onCreate and unregistered in onDestroy; it stays null if onCreate
     * returns early on a missing alarm, which is why onDestroy checks it.
     */
    private BroadcastReceiver timeTickReceiver;
    /**
     * Current repeat mode plus one flag per weekday. applyRepeatSelection, restoreRepeatData and
     * onRepeatCustomApplied replace it with a new object, while updateTimeRemain can rewrite its
     * mode between "Repeat Today" and "Repeat Tomorrow".
     */
    private RepeatCustomData repeatData;
    /**
     * For request code 1 it is built anew by collectAlarmData on save; for codes 2 and 3 it is the
     * loaded alarm, and collectAlarmData overwrites its fields in place, so its database id
     * survives the edit.
     */
    private ManageAlarmData alarmData;
    private Uri ringtoneUri;
    private TextView repeatText, ringtoneText, timeRemainText;
    private TimePicker timePicker;
    private SwitchCompat deleteAfterSwitch;
    /**
     * dataBaseName comes from the DATA_BASE_NAME extra and is handed both to AlarmDatabase and to
     * AlarmScheduler.scheduleAlarm.
     */
    private String label, dataBaseName;
    private String alarmUuid = null;
    private Toast toast;
    /**
     * repeatButtonSet becomes true once the repeat screen has been opened, or when the edited
     * alarm has a mode other than Today or Tomorrow; while false, the OK handler re-derives Today
     * or Tomorrow from the picked time and replaces repeatData.
     */
    private Boolean repeatButtonSet, vibrateAlarm = true, deleteAfter = false;
    private AlarmDatabase alarmDb;
    /**
     * hour and minute mirror the picker. requestCode is 1 for a new alarm, 2 or 3 for an edit.
     * selectedDay holds a Calendar.DAY_OF_WEEK value (1 is Sunday, 7 is Saturday) for the next
     * ring, though updateTimeRemain can push it past 7. savedHour and savedMinute are only filled
     * when editing.
     */
    private int hour = 0, minute = 0, requestCode, itemPosition, selectedDay, savedHour, savedMinute;
    /**
     * Passed to the repeat screen under DEFAULT_REPEAT_MODE and updated from its callback; every
     * edit sets it to false.
     */
    private Boolean defaultRepeatMode = true;
    /**
     * Written as true in onSaveInstanceState, saved with the state and cleared again in
     * onRestoreInstanceState.
     */
    private Boolean orientationChanged = false;

    /**
     * TimePicker.setHour and setMinute exist only from API 23 (M), so older releases use the
     * deprecated setCurrentHour and setCurrentMinute. In onCreate this runs before the
     * time-changed listener is attached, so it does not trigger updateTimeRemain there, and the
     * caller refreshes the fields with readPickerTime itself.
     */
    private void setPickerTime(int hour, int minute) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        } else {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        }
    }

    /**
     * A blank field stores an empty string rather than null, which collectAlarmData then copies
     * into the alarm; only a non-empty label closes the soft keyboard.
     */
    private void saveLabel(EditText userLabel) {
        if (userLabel.getText().length() > 0) {
            label = userLabel.getText().toString();
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(userLabel.getWindowToken(), 0);
            }
        } else {
            label = "";
        }
    }

    /**
     * Same API 23 split as setPickerTime. Results go into the hour and minute fields, which the
     * save path and updateTimeRemain read; the parameter shadows the field of the same name.
     */
    private void readPickerTime(TimePicker timePicker) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();
        } else {
            hour = timePicker.getHour();
            minute = timePicker.getMinute();
        }
    }

    /**
     * The fragment is laid over the whole content view and pushed on the back stack, so Back
     * removes it and returns to this form instead of leaving the activity.
     */
    private void showRepeatFragment(RepeatSettingsFragment settingsFragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .add(android.R.id.content, settingsFragment, "RepeatSettingsFragment")
                .addToBackStack("RepeatSettingsFragment")
                .commit();
    }

    /**
     * Request code 1 inserts a full row, storing booleans as 1 or 0 and the ringtone URI as a
     * string; code 2 updates from alarmData; for code 3 neither branch runs, so no row is written.
     * The OK handler calls this only after firstDay and alarmTimeMillis are set, because the
     * insert reads both.
     */
    private void saveAlarm(AlarmDatabase alarmDb, long alarmId) {
        if (requestCode == 1) {
            alarmDb.insertAlarm(
                    alarmId,
                    alarmData.getRepeatMode(),
                    alarmData.getDays(),
                    alarmData.getAlarmTimeMillis(),
                    alarmData.getFirstDay(),
                    alarmData.getHour(),
                    alarmData.getMinute(),
                    alarmData.getRingtone().toString(),
                    alarmData.getVibrate() ? 1 : 0,
                    alarmData.getDeleteAfter() ? 1 : 0,
                    alarmData.getLabel(),
                    alarmData.getTimestamp(),
                    alarmData.getEnabled() ? 1 : 0
            );
        } else if (requestCode == 2) {
            alarmDb.updateAlarm(alarmData);
        }
    }

    /**
     * Cancelling the previous toast first makes a new message replace it at once instead of
     * queueing behind it; onCreate seeds the field with an empty Toast so the first cancel has a
     * target.
     */
    private void showToast(String toastMessage) {
        toast.cancel();
        toast = Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Matching is a case-insensitive substring test, so order and separators do not matter:
     * "MON,WED," sets Monday and Wednesday and leaves the rest false. The second argument becomes
     * the repeat mode as is.
     */
    private void restoreRepeatData(String days, String label) {
        repeatData = new RepeatCustomData();
        repeatData.setRepeatMode(label);
        if (days.toLowerCase().contains("SUN".toLowerCase())) {
            repeatData.setSunday(true);
        }
        if (days.toLowerCase().contains("MON".toLowerCase())) {
            repeatData.setMonday(true);
        }
        if (days.toLowerCase().contains("TUE".toLowerCase())) {
            repeatData.setTuesday(true);
        }
        if (days.toLowerCase().contains("WED".toLowerCase())) {
            repeatData.setWednesday(true);
        }
        if (days.toLowerCase().contains("THU".toLowerCase())) {
            repeatData.setThursday(true);
        }
        if (days.toLowerCase().contains("FRI".toLowerCase())) {
            repeatData.setFriday(true);
        }
        if (days.toLowerCase().contains("SAT".toLowerCase())) {
            repeatData.setSaturday(true);
        }
    }

    /**
     * A selectedDay of -1 means no day was chosen. In that case, repeatMode 0 gives "Repeat Today"
     * on today's weekday, 1 gives "Repeat Tomorrow" on the next weekday, and any other value gives
     * "Repeat Custom" but still takes the next weekday. An explicit day gives "Repeat Custom" with
     * that day alone.
     */
    private void applyRepeatSelection(int selectedDay, int repeatMode) {
        repeatData = new RepeatCustomData();

        if (selectedDay == -1) {
            switch (repeatMode) {
                case 0:
                    repeatData.setRepeatMode("Repeat Today");
                    break;
                case 1:
                    repeatData.setRepeatMode("Repeat Tomorrow");
                    break;
                default:
                    repeatData.setRepeatMode("Repeat Custom");
            }
        } else {
            repeatData.setRepeatMode("Repeat Custom");
        }

        Calendar calendar = Calendar.getInstance();

        if (selectedDay == -1) {
            if (repeatMode == 0) {
                selectedDay = calendar.get(Calendar.DAY_OF_WEEK);
            } else {
                // The +1 wraps only at 8: on Saturday (7) the result is 8 and becomes Sunday (1).
                selectedDay = calendar.get(Calendar.DAY_OF_WEEK) + 1;
                if (selectedDay == 8) {
                    selectedDay = Calendar.SUNDAY;
                }
            }
        }

        // A day outside 1 to 7 matches no case and leaves every flag false.
        switch (selectedDay) {
            case Calendar.SUNDAY:
                repeatData.setSunday(true);
                break;
            case Calendar.MONDAY:
                repeatData.setMonday(true);
                break;
            case Calendar.TUESDAY:
                repeatData.setTuesday(true);
                break;
            case Calendar.WEDNESDAY:
                repeatData.setWednesday(true);
                break;
            case Calendar.THURSDAY:
                repeatData.setThursday(true);
                break;
            case Calendar.FRIDAY:
                repeatData.setFriday(true);
                break;
            case Calendar.SATURDAY:
                repeatData.setSaturday(true);
                break;
        }
    }

    /**
     * Chooses the label only, without touching repeatData; the picked time must be strictly later
     * than now. With the clock at 14:30, 14:31 and 15:00 read Today, while 14:30 and 13:59 read
     * Tomorrow.
     */
    private void updateRepeatLabel(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        if ((hour >= calendar.get(Calendar.HOUR_OF_DAY))
                && (hour != calendar.get(Calendar.HOUR_OF_DAY) || minute > calendar.get(Calendar.MINUTE))) {
            repeatText.setText(getResources().getString(ScalarmResources.Strings.scalarm_repeat_today));
        } else {
            repeatText.setText(getResources().getString(ScalarmResources.Strings.scalarm_repeat_tomorrow));
        }
    }

    /**
     * Finds the weekday of the next ring, stores it in selectedDay and shows the countdown from
     * AlarmScheduler.formatNextOccurrence. The list from parseRepeatDays is compared with
     * Calendar.DAY_OF_WEEK, so its entries are read as weekday numbers, with days.get(0) as the
     * first. Depending on the mode it can also flip repeatData between "Repeat Today" and "Repeat
     * Tomorrow", which is why the tick receiver and onRepeatCustomApplied call updateRepeatView
     * after it.
     */
    private void updateTimeRemain(int hour, int minute) {

        Calendar calendar = Calendar.getInstance();
        String dayString = buildDaysString();
        List<Integer> days = AlarmScheduler.parseRepeatDays(dayString);
        int selectedDay = days.get(0);

        // This branch covers a first day equal to today. When the picked hour is not past the
        // current hour, the mode decides; a later hour simply rings today.
        if (days.get(0) == calendar.get(Calendar.DAY_OF_WEEK)) {
            if (hour <= calendar.get(Calendar.HOUR_OF_DAY)) {
                int repeatMode;
                // Same string-to-index mapping as updateRepeatView; an unknown mode maps to -1,
                // matches no case and leaves selectedDay at the first listed day.
                switch (repeatData.getRepeatMode()) {
                    case "Repeat Custom":
                        repeatMode = 0;
                        break;
                    case "Repeat Daily":
                        repeatMode = 1;
                        break;
                    case "Monday to Friday":
                        repeatMode = 2;
                        break;
                    case "Repeat Today":
                        repeatMode = 3;
                        break;
                    case "Repeat Tomorrow":
                        repeatMode = 4;
                        break;
                    default:
                        repeatMode = -1;
                        break;
                }
                switch (repeatMode) {
                    // Custom with one day: before the repeat screen is used, the day after is
                    // taken. Afterwards, a minute later within the current hour rings today and
                    // anything else waits a week, e.g. Wednesday (4) becomes 11. With several
                    // days, a later minute in this hour rings today, otherwise the second listed
                    // day is used.
                    case 0:
                        if (days.size() == 1) {
                            if (!repeatButtonSet) {
                                selectedDay = days.get(0) + 1;
                            } else {
                                if ((hour == calendar.get(Calendar.HOUR_OF_DAY)
                                        && minute > calendar.get(Calendar.MINUTE))) {
                                    selectedDay = days.get(0);
                                } else {
                                    selectedDay = days.get(0) + 7;
                                }
                            }
                        } else {
                            if ((hour == calendar.get(Calendar.HOUR_OF_DAY)
                                    && minute > calendar.get(Calendar.MINUTE))) {
                                selectedDay = days.get(0);
                            } else {
                                selectedDay = days.get(1);
                            }
                        }
                        break;
                    case 1:
                        if ((hour == calendar.get(Calendar.HOUR_OF_DAY)
                                && minute > calendar.get(Calendar.MINUTE))) {
                            selectedDay = days.get(0);
                        } else {
                            selectedDay = days.get(1);
                        }
                        break;
                    // Monday to Friday on a Friday whose time has passed jumps three days on, 6 +
                    // 3 = 9; values above 7 such as this are passed unchanged to
                    // formatNextOccurrence.
                    case 2:
                        if ((hour == calendar.get(Calendar.HOUR_OF_DAY)
                                && minute > calendar.get(Calendar.MINUTE))) {
                            selectedDay = days.get(0);
                        } else {
                            if (days.get(0) == Calendar.FRIDAY) {
                                selectedDay = days.get(0) + 3;
                            } else {
                                selectedDay = days.get(1);
                            }
                        }
                        break;
                    // Today with a time that has passed or equals now moves to tomorrow and
                    // relabels the mode "Repeat Tomorrow". The Tomorrow case below mirrors it and
                    // turns back into "Repeat Today" when the time is still ahead. At 09:00, 08:59
                    // or 09:00 under Today becomes Tomorrow, and 09:01 under Tomorrow becomes
                    // Today.
                    case 3:
                        if (hour < calendar.get(Calendar.HOUR_OF_DAY)
                                || (hour == calendar.get(Calendar.HOUR_OF_DAY)
                                && minute <= calendar.get(Calendar.MINUTE))) {
                            calendar.add(Calendar.DAY_OF_WEEK, 1);
                            selectedDay = calendar.get(Calendar.DAY_OF_WEEK);
                            repeatData.setRepeatMode("Repeat Tomorrow");
                        } else {
                            selectedDay = calendar.get(Calendar.DAY_OF_WEEK);
                        }
                        break;
                    case 4:
                        if (hour < calendar.get(Calendar.HOUR_OF_DAY)
                                || (hour == calendar.get(Calendar.HOUR_OF_DAY)
                                && minute <= calendar.get(Calendar.MINUTE))) {
                            calendar.add(Calendar.DAY_OF_WEEK, 1);
                            selectedDay = calendar.get(Calendar.DAY_OF_WEEK);
                        } else {
                            selectedDay = calendar.get(Calendar.DAY_OF_WEEK);
                            repeatData.setRepeatMode("Repeat Today");
                        }
                        break;
                }
            } else if (hour > calendar.get(Calendar.HOUR_OF_DAY)) {
                selectedDay = calendar.get(Calendar.DAY_OF_WEEK);
            }
        } else if (days.get(0) == calendar.get(Calendar.DAY_OF_WEEK) || repeatButtonSet) {
            // The first test already failed, so this branch runs only when repeatButtonSet is
            // true. For "Repeat Tomorrow" it picks today, or tomorrow once the time has passed;
            // other modes keep the first listed day.
            if (days.get(0) != calendar.get(Calendar.DAY_OF_WEEK)
                    && repeatData.getRepeatMode().equals("Repeat Tomorrow")) {
                if (hour <= calendar.get(Calendar.HOUR_OF_DAY)
                        && (hour != calendar.get(Calendar.HOUR_OF_DAY)
                        || minute <= calendar.get(Calendar.MINUTE))) {
                    calendar.add(Calendar.DAY_OF_WEEK, 1);
                }
                selectedDay = calendar.get(Calendar.DAY_OF_WEEK);
            }
        } else {
            // Neither is the first day today nor has the repeat screen been used: a time still
            // ahead today rings today, otherwise the first listed day stands.
            if (hour > calendar.get(Calendar.HOUR_OF_DAY)
                    || (hour == calendar.get(Calendar.HOUR_OF_DAY)
                    && minute > calendar.get(Calendar.MINUTE))) {
                selectedDay = calendar.get(Calendar.DAY_OF_WEEK);
            }
        }
        this.selectedDay = selectedDay;

        // Calculate time
        String timeRemain = AlarmScheduler.formatNextOccurrence(this, selectedDay, hour, minute);
        timeRemainText.setText(timeRemain);
    }

    /**
     * A null repeatData only records repeatButtonHasBeenSet. Otherwise the new data is adopted and
     * the countdown is recomputed from the picker first. On cancel, the mode is then reset to
     * Today or Tomorrow by the clock, using the same strictly-later test as updateRepeatLabel, and
     * updateRepeatView redraws the label and delete-after mask.
     */
    @Override
    public void onRepeatCustomApplied(RepeatCustomData repeatData, Boolean repeatButtonCanceled,
                                 Boolean defaultRepeatMode, Boolean repeatButtonHasBeenSet) {

        if (repeatData != null) {
            this.defaultRepeatMode = defaultRepeatMode;
            if (repeatButtonCanceled) {
                repeatButtonSet = false;
            }
            this.repeatData = repeatData;
            readPickerTime(timePicker);
            updateTimeRemain(hour, minute);
            if (repeatButtonCanceled) {
                Calendar now = Calendar.getInstance();
                if (hour >= now.get(Calendar.HOUR_OF_DAY)
                        && (hour != now.get(Calendar.HOUR_OF_DAY)
                        || minute > now.get(Calendar.MINUTE))) {
                    this.repeatData.setRepeatMode("Repeat Today");
                } else {
                    this.repeatData.setRepeatMode("Repeat Tomorrow");
                }
            } else {
                if (this.repeatData.getRepeatMode().equals("Repeat Custom")) {
                    repeatText.setText(buildDaysLabel());
                }
            }
            updateRepeatView();
        } else {
            this.repeatButtonSet = repeatButtonHasBeenSet;
        }
    }

    /**
     * Request code 0 is the one onActivityResult checks. The picker opens on the current ringtone,
     * or on the default alarm sound when none is set, and offers Silent and Default entries.
     */
    private void pickRingtone() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        if (ringtoneUri != null) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                    ringtoneUri);
        } else {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                    getDefaultRingtoneUri());
        }
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                RingtoneManager.TYPE_ALARM);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources()
                .getString(ScalarmResources.Strings.scalarm_select_ringtone));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        startActivityForResult(intent, 0);
    }

    /**
     * The alarm sound chosen in the system settings; used for new alarms and by the picker when no
     * ringtone is set.
     */
    private Uri getDefaultRingtoneUri() {
        return RingtoneManager
                .getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
    }

    /**
     * Monday-first, each code followed by a comma: Monday and Sunday give "MON,SUN,", and no flags
     * give an empty string. This is the stored days value that restoreRepeatData and
     * AlarmScheduler.parseRepeatDays read back.
     */
    private String buildDaysString() {
        String days = "";
        if (repeatData.getMonday()) {
            days = days + "MON,";
        }
        if (repeatData.getTuesday()) {
            days = days + "TUE,";
        }
        if (repeatData.getWednesday()) {
            days = days + "WED,";
        }
        if (repeatData.getThursday()) {
            days = days + "THU,";
        }
        if (repeatData.getFriday()) {
            days = days + "FRI,";
        }
        if (repeatData.getSaturday()) {
            days = days + "SAT,";
        }
        if (repeatData.getSunday()) {
            days = days + "SUN,";
        }
        return days;
    }

    /**
     * Localized short weekday names ("EEE") joined in Monday-first order; setting DAY_OF_WEEK on
     * one calendar moves it within the current week just to format that weekday's name. Every name
     * after Monday gets a ", " prefix, so without Monday the text starts with a separator that the
     * final step trims: Tuesday and Thursday give ", Tue, Thu", then "Tue, Thu".
     */
    private String buildDaysLabel() {
        String days = "";
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEE", Locale.getDefault());
        if (repeatData.getMonday()) {
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            days = days + simpleDateformat.format(new Date(calendar.getTimeInMillis()));
        }
        if (repeatData.getTuesday()) {
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
            days = days + ", " + simpleDateformat.format(new Date(calendar.getTimeInMillis()));
        }
        if (repeatData.getWednesday()) {
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
            days = days + ", " + simpleDateformat.format(new Date(calendar.getTimeInMillis()));
        }
        if (repeatData.getThursday()) {
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
            days = days + ", " + simpleDateformat.format(new Date(calendar.getTimeInMillis()));
        }
        if (repeatData.getFriday()) {
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
            days = days + ", " + simpleDateformat.format(new Date(calendar.getTimeInMillis()));
        }
        if (repeatData.getSaturday()) {
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            days = days + ", " + simpleDateformat.format(new Date(calendar.getTimeInMillis()));
        }
        if (repeatData.getSunday()) {
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            days = days + ", " + simpleDateformat.format(new Date(calendar.getTimeInMillis()));
        }

        if (days.charAt(0) == ',') {
            StringBuilder stringBuilder = new StringBuilder(days);
            stringBuilder.delete(0, 2);
            days = stringBuilder.toString();
        }
        return days;
    }

    /**
     * On create this allocates the ManageAlarmData; on edit it overwrites the loaded one and keeps
     * its id. It fills everything except firstDay and alarmTimeMillis, which the OK handler sets
     * afterwards, and marks the alarm enabled with the current time as its timestamp.
     */
    private void collectAlarmData() {
        if (requestCode == 1) {
            alarmData = new ManageAlarmData();
        }
        alarmData.setRepeatMode(repeatData.getRepeatMode());
        String days = buildDaysString();
        alarmData.setDays(days);
        alarmData.setRingtone(ringtoneUri);
        alarmData.setVibrate(vibrateAlarm);
        alarmData.setDeleteAfter(deleteAfter);
        alarmData.setLabel(label);
        alarmData.setHour(hour);
        alarmData.setMinute(minute);
        alarmData.setEnabled(true);
        alarmData.setTimestamp(Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Maps the mode string to an index and adjusts the label and delete-after mask; an unknown
     * mode changes nothing. Daily and Monday to Friday also uncheck the delete-after switch, which
     * clears deleteAfter through its listener once that listener is attached.
     */
    private void updateRepeatView() {
        int repeatMode;
        switch (repeatData.getRepeatMode()) {
            case "Repeat Custom":
                repeatMode = 0;
                break;
            case "Repeat Daily":
                repeatMode = 1;
                break;
            case "Monday to Friday":
                repeatMode = 2;
                break;
            case "Repeat Today":
                repeatMode = 3;
                break;
            case "Repeat Tomorrow":
                repeatMode = 4;
                break;
            default:
                repeatMode = -1;
                break;
        }
        switch (repeatMode) {
            case 0:
                maskDeleteAfter.setVisibility(View.VISIBLE);
                repeatText.setText(buildDaysLabel());
                break;
            case 1:
                deleteAfterSwitch.setChecked(false);
                maskDeleteAfter.setVisibility(View.VISIBLE);
                repeatText.setText(getResources().getString(ScalarmResources.Strings.scalarm_repeat_daily));
                break;
            case 2:
                deleteAfterSwitch.setChecked(false);
                maskDeleteAfter.setVisibility(View.VISIBLE);
                repeatText.setText(getResources()
                        .getString(ScalarmResources.Strings.scalarm_repeat_monday_to_friday));
                break;
            case 3:
                maskDeleteAfter.setVisibility(View.GONE);
                repeatText.setText(getResources().getString(ScalarmResources.Strings.scalarm_repeat_today));
                break;
            case 4:
                maskDeleteAfter.setVisibility(View.GONE);
                repeatText.setText(getResources().getString(ScalarmResources.Strings.scalarm_repeat_tomorrow));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only the ringtone picker (request code 0) returning RESULT_OK is handled. The picked URI
        // is stored and updateRingtoneTitle shows its title, falling back to the default alarm
        // sound if the URI cannot be played.
        if (requestCode == 0) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                ringtoneUri = data
                        .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                updateRingtoneTitle();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityRegistry.getInstance().register(this);
        super.onCreate(savedInstanceState);
        setContentView(ScalarmResources.Layout.scalarm_activity_manage_alarm);

        toast = new Toast(ManageAlarmActivity.this);

        repeatText = findViewById(ScalarmResources.Id.scalarm_tv_setting_repeat);
        ringtoneText = findViewById(ScalarmResources.Id.scalarm_tv_setting_ringtone);
        timeRemainText = findViewById(ScalarmResources.Id.scalarm_tv_time_remain);
        deleteAfterSwitch = findViewById(ScalarmResources.Id.scalarm_sw_delete_after);
        maskDeleteAfter = findViewById(ScalarmResources.Id.scalarm_ll_mask_delete_after);

        timePicker = findViewById(ScalarmResources.Id.scalarm_time_picker);

        // Matches the picker's clock style to the system 12/24-hour setting; onResume repeats
        // this.
        if (DateFormat.is24HourFormat(this)) {
            timePicker.setIs24HourView(true);
        } else {
            timePicker.setIs24HourView(false);
        }

        ImageButton backButton = findViewById(ScalarmResources.Id.scalarm_back_button);
        ImageButton deleteButton = findViewById(ScalarmResources.Id.scalarm_manage_alarm_delete_button);
        ImageButton okButton = findViewById(ScalarmResources.Id.scalarm_ok_button);
        LinearLayout repeatButton = findViewById(ScalarmResources.Id.scalarm_ll_repeat_button);
        ringtoneButton = findViewById(ScalarmResources.Id.scalarm_ll_ringtone_button);
        SwitchCompat vibrateAlarmSwitch = findViewById(ScalarmResources.Id.scalarm_sw_vibrate_alarm_sounds);
        final EditText userLabel = findViewById(ScalarmResources.Id.scalarm_et_label);
        userLabel.setMovementMethod(new ScrollingMovementMethod());

        int accentColor = getResources().getColor(ScalarmResources.Colors.scalarm_blue);
        TintHelper.applyEditTextTint(accentColor, userLabel, false, logTag);
        TintHelper.tintSwitch(deleteAfterSwitch, false, logTag);
        TintHelper.tintSwitch(vibrateAlarmSwitch, false, logTag);

        Bundle extras = getIntent().getExtras();
        // Without extras, requestCode stays 0 and dataBaseName stays null, so neither branch below
        // runs and only the receiver and listeners are set up.
        if (extras != null) {
            dataBaseName = extras.getString("DATA_BASE_NAME");
            requestCode = extras.getInt("REQUEST_CODE");
        }

        // Created before any early return, so it is already set when onDestroy closes it, even
        // when onCreate stops at a missing alarm.
        alarmDb = new AlarmDatabase(this, dataBaseName);

        if (requestCode == 1) {

            Calendar calendar = Calendar.getInstance();
            deleteButton.setVisibility(View.GONE);
            vibrateAlarmSwitch.setChecked(vibrateAlarm);
            deleteAfterSwitch.setChecked(deleteAfter);

            // On recreation the unsaved form of a new alarm is restored from the keys written in
            // onSaveInstanceState, then the repeat label and countdown are redrawn.
            if (savedInstanceState != null) {
                selectedDay = savedInstanceState.getInt("SELECT_DAY");
                repeatData = savedInstanceState.getParcelable("REPEAT_CUSTOM_DATA");
                repeatButtonSet = savedInstanceState.getBoolean("REPEAT_BTN_HAS_BEEN_SET");
                String URIString = savedInstanceState.getString("URI_RING_TONE");
                ringtoneUri = Uri.parse(URIString);
                vibrateAlarm = savedInstanceState.getBoolean("VIBRATE_ALARM");
                deleteAfter = savedInstanceState.getBoolean("DELETE_AFTER");
                defaultRepeatMode = savedInstanceState.getBoolean("DEFAULT_REPEAT_MODE");
                orientationChanged = savedInstanceState.getBoolean("DEVICE_ORIENTATION_CHANGED");
                readPickerTime(timePicker);
                updateRepeatView();
                updateTimeRemain(hour, minute);
            } else {
                // Adding a day leaves hour and minute alone, so the picker starts at the current
                // time. That time is not strictly later than now, so the check below picks "Repeat
                // Tomorrow"; at 14:30 the new alarm shows 14:30 labelled Tomorrow, and selectedDay
                // starts as tomorrow's weekday.
                calendar.add(Calendar.DAY_OF_WEEK, 1);
                selectedDay = calendar.get(Calendar.DAY_OF_WEEK);

                repeatButtonSet = false;
                maskDeleteAfter.setVisibility(View.GONE);
                ringtoneUri = getDefaultRingtoneUri();

                setPickerTime(calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE));

                readPickerTime(timePicker);
                // Set currently appropriate repeat mode
                if ((hour >= calendar.get(Calendar.HOUR_OF_DAY))
                        && (hour != calendar.get(Calendar.HOUR_OF_DAY)
                        || minute > calendar.get(Calendar.MINUTE))) {
                    applyRepeatSelection(-1, 0);
                } else {
                    applyRepeatSelection(-1, 1);
                }

                // Calculate time
                updateTimeRemain(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

                // savedHour and savedMinute are only set when editing, so on create both are 0 and
                // the picker is read again.
                if (savedHour == 0 && savedMinute == 0) {
                    readPickerTime(timePicker);
                }

                updateRepeatView();
            }

            updateRingtoneTitle();

        } else if (requestCode == 2 || requestCode == 3) {
            deleteButton.setVisibility(View.VISIBLE);
            defaultRepeatMode = false;
            // Saved state takes precedence over the extras; ITEM_POSITION is taken from the extras
            // only for request code 2, so code 3 keeps position 0.
            if (savedInstanceState != null) {
                alarmData = savedInstanceState.getParcelable("MANAGE_ALARM_DATA");
                itemPosition = savedInstanceState.getInt("ITEM_POSITION");
                orientationChanged = savedInstanceState.getBoolean("DEVICE_ORIENTATION_CHANGED");
            } else if (extras != null) {
                alarmData = extras.getParcelable("MANAGE_ALARM_DATA");
                if (requestCode == 2) {
                    itemPosition = extras.getInt("ITEM_POSITION");
                }
            }

            // A missing alarm ends onCreate here, before the tick receiver and every click
            // listener are attached.
            if (alarmData == null) {
                Log.d(logTag, "ManageAlarmData is null!");
                return;
            }

            // One-off modes leave repeatButtonSet false, so the OK handler re-derives Today or
            // Tomorrow; any other stored mode counts as already chosen.
            if (alarmData.getRepeatMode().equals("Repeat Today")
                    || alarmData.getRepeatMode().equals("Repeat Tomorrow")) {

                repeatButtonSet = false;
            } else {
                repeatButtonSet = true;
            }

            restoreRepeatData(alarmData.getDays(), alarmData.getRepeatMode());
            updateRepeatView();

            savedHour = alarmData.getHour();
            savedMinute = alarmData.getMinute();

            vibrateAlarm = alarmData.getVibrate();
            deleteAfter = alarmData.getDeleteAfter();
            label = alarmData.getLabel();
            hour = alarmData.getHour();
            minute = alarmData.getMinute();
            ringtoneUri = alarmData.getRingtone();
            updateRingtoneTitle();

            // The switches are set before their listeners exist, so loading an alarm with
            // vibration on does not buzz the device.
            vibrateAlarmSwitch.setChecked(vibrateAlarm);
            deleteAfterSwitch.setChecked(deleteAfter);
            if (!label.equals("")) {
                userLabel.setText(label);
            }
            // The countdown is computed from the loaded hour and minute before the picker is
            // moved, since moving it at this point fires no listener.
            updateTimeRemain(hour, minute);
            setPickerTime(hour, minute);

            // A stored Today or Tomorrow may be out of date by now, so it is decided again against
            // the current clock with the strictly-later test.
            if (alarmData.getRepeatMode().equals("Repeat Today") || alarmData.getRepeatMode().equals("Repeat Tomorrow")) {
                Calendar calendar = Calendar.getInstance();
                if ((hour >= calendar.get(Calendar.HOUR_OF_DAY))
                        && (hour != calendar.get(Calendar.HOUR_OF_DAY) || minute > calendar.get(Calendar.MINUTE))) {
                    repeatData.setRepeatMode("Repeat Today");
                } else {
                    repeatData.setRepeatMode("Repeat Tomorrow");
                }
                updateRepeatView();
            }
        }

        // The system sends ACTION_TIME_TICK once a minute to receivers registered in code, so the
        // countdown and any Today or Tomorrow label stay current while the screen is open. Custom
        // labels are left alone because updateTimeRemain never changes a Custom mode.
        timeTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null && (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0)) {
                    readPickerTime(timePicker);
                    updateTimeRemain(hour, minute);
                    if (!repeatData.getRepeatMode().equals("Repeat Custom")) {
                        updateRepeatView();
                    }
                }
            }
        };
        this.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing is deleted here: after confirmation the activity returns RESULT_OK with
                // DELETE_THIS_ALARM, the list position and the database id, then closes. The
                // button is hidden for new alarms, so alarmData is set whenever it can be pressed.
                new AlertDialog.Builder(ManageAlarmActivity.this)
                        .setTitle(getResources().getString(ScalarmResources.Strings.scalarm_deletion_alert_dialog_title))
                        .setMessage(getResources().getString(ScalarmResources.Strings.scalarm_deletion_alert_dialog_message))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent();
                                intent.putExtra("DELETE_THIS_ALARM", true);
                                intent.putExtra("DELETE_ITEM_POSITION", itemPosition);
                                intent.putExtra("ALARM_DB_ID", alarmData.getId());
                                setResult(android.app.Activity.RESULT_OK, intent);
                                onBackPressed();
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
            }
        });

        //Button SAVE_ALARM
        okButton.setOnClickListener(new View.OnClickListener() {
            // The order matters: repeat data is settled and collected, then firstDay and
            // alarmTimeMillis are filled, the alarm is scheduled, and only a successful schedule
            // is written to the database and returned to the caller.
            public void onClick(View v) {

                long alarmTime = 0;
                Calendar now = Calendar.getInstance();

                // Unless the repeat screen was used, the mode is derived again from the picked
                // time at the moment of saving.
                if (!repeatButtonSet) {
                    if (hour >= now.get(Calendar.HOUR_OF_DAY)
                            && (hour != now.get(Calendar.HOUR_OF_DAY) || minute > now.get(Calendar.MINUTE))) {
                        applyRepeatSelection(-1, 0);
                    } else {
                        applyRepeatSelection(-1, 1);
                    }
                }

                saveLabel(userLabel);

                // Fallback when no repeat data exists yet: "Repeat Custom" on tomorrow's weekday.
                if (repeatData == null) {
                    applyRepeatSelection(-1, -1);
                }

                collectAlarmData();

                // An edit first cancels the alarm already scheduled under its id. It then decides
                // Today or Tomorrow again, because the earlier step is skipped when
                // repeatButtonSet is true, and collects again so that alarmData carries the new
                // mode.
                if (requestCode == 2 || requestCode == 3) {
                    AlarmScheduler.cancelAlarm(ManageAlarmActivity.this, (int) alarmData.getId());
                    if (alarmData.getRepeatMode().equals("Repeat Today") || alarmData.getRepeatMode().equals("Repeat Tomorrow")) {
                        if ((hour >= now.get(Calendar.HOUR_OF_DAY))
                                && (hour != now.get(Calendar.HOUR_OF_DAY) || minute > now.get(Calendar.MINUTE))) {
                            applyRepeatSelection(-1, 0);
                        } else {
                            applyRepeatSelection(-1, 1);
                        }
                        collectAlarmData();
                    }
                }

                // The first listed day is stored as firstDay and also picks the calendar date
                // below.
                List<Integer> days = AlarmScheduler.parseRepeatDays(alarmData.getDays());
                alarmData.setFirstDay(days.get(0));

                // The date is built on a UTC calendar. AlarmScheduler.addDayOffset turns today's
                // day-of-month and weekday plus the first listed weekday into a target
                // day-of-month, and then the picked hour and minute are set with zero seconds.
                Calendar scheduledTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                int scheduledDay = AlarmScheduler.addDayOffset(scheduledTime.get(Calendar.DAY_OF_MONTH), scheduledTime.get(Calendar.DAY_OF_WEEK), days.get(0));
                scheduledTime.set(scheduledTime.get(Calendar.YEAR), scheduledTime.get(Calendar.MONTH), scheduledDay, alarmData.getHour(), alarmData.getMinute(), 0);
                alarmData.setAlarmTimeMillis(scheduledTime.getTimeInMillis());

                // The repetition type comes from the mode label, the number of days and the
                // delete-after flag. Only type 0 with more than one day passes the second listed
                // day as alternativeDay; otherwise it stays -1.
                int repetitionType = AlarmScheduler.repeatLabelToType(alarmData.getRepeatMode(), days.size(), alarmData.getDeleteAfter());

                int alternativeDay = -1;
                if (repetitionType == 0 && days.size() > 1) {
                    alternativeDay = days.get(1);
                }

                if (requestCode == 1) {

                    // A new alarm gets a random UUID, and its int hashCode is passed both to
                    // scheduleAlarm and to insertAlarm through saveAlarm. Vibration is passed as 2
                    // when on and 1 when off.
                    alarmUuid = UUID.randomUUID().toString();

                    alarmTime = AlarmScheduler.scheduleAlarm(
                            ManageAlarmActivity.this,
                            repetitionType,
                            alarmData.getHour(),
                            alarmData.getMinute(),
                            alarmUuid.hashCode(),
                            days.get(0),
                            alternativeDay,
                            alarmData.getLabel(),
                            alarmData.getVibrate() ? 2 : 1,
                            dataBaseName
                    );

                    // A return of -1 means nothing was scheduled: a toast is shown and the
                    // activity stays open without saving.
                    if (alarmTime == -1) {
                        String alarmIsNotSaved = getString(ScalarmResources.Strings.scalarm_toast_alarm_is_not_saved);
                        showToast(alarmIsNotSaved);
                        return;
                    }

                    String alarmTimeRemain = AlarmScheduler.formatAlarmCountdown(ManageAlarmActivity.this, alarmTime);
                    showToast(alarmTimeRemain);

                    saveAlarm(alarmDb, alarmUuid.hashCode());
                    Intent intent = new Intent();
                    intent.putExtra("MODIFY_THIS_ALARM", true);
                    intent.putExtra("MODIFY_ITEM_POSITION", itemPosition);
                    intent.putExtra("MANAGE_ALARM_DATA", alarmData);
                    // RESULT_FIRST_USER marks a save, while the delete dialog uses RESULT_OK; for
                    // a new alarm, MODIFY_ITEM_POSITION carries the default 0.
                    setResult(android.app.Activity.RESULT_FIRST_USER, intent);
                    onBackPressed();
                } else if (requestCode == 2 || requestCode == 3) {
                    // An edit reschedules under its existing id, the same one cancelled above.
                    alarmTime = AlarmScheduler.scheduleAlarm(
                            ManageAlarmActivity.this,
                            repetitionType,
                            alarmData.getHour(),
                            alarmData.getMinute(),
                            alarmData.getId(),
                            days.get(0),
                            alternativeDay,
                            alarmData.getLabel(),
                            alarmData.getVibrate() ? 2 : 1,
                            dataBaseName
                    );

                    if (alarmTime == -1) {
                        String alarmIsNotSaved = getString(ScalarmResources.Strings.scalarm_toast_alarm_is_not_saved);
                        showToast(alarmIsNotSaved);
                        return;
                    }
                    String alarmTimeRemain = AlarmScheduler.formatAlarmCountdown(ManageAlarmActivity.this, alarmTime);
                    showToast(alarmTimeRemain);
                    saveAlarm(alarmDb, alarmData.getId());
                    Intent intent = new Intent();
                    intent.putExtra("MODIFY_THIS_ALARM", true);
                    intent.putExtra("MODIFY_ITEM_POSITION", itemPosition);
                    intent.putExtra("MANAGE_ALARM_DATA", alarmData);
                    setResult(android.app.Activity.RESULT_FIRST_USER, intent);
                    onBackPressed();
                }
            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A one-off Custom selection is first rebuilt around selectedDay. repeatButtonSet
                // is then set at once, and the callback can set it back through
                // repeatButtonHasBeenSet. When repeatData is null, the screen gets an empty
                // "Repeat Custom" instead. Afterwards the keyboard is hidden and focus cleared, so
                // the label field does not stay active under the fragment.
                if (!repeatButtonSet) {
                    if (repeatData.getRepeatMode().equals("Repeat Custom")) {
                        applyRepeatSelection(selectedDay, -1);
                    }
                }
                repeatButtonSet = true;
                Bundle data = new Bundle();
                RepeatSettingsFragment repeatSettingsFragment = new RepeatSettingsFragment();
                if (repeatData != null) {
                    data.putParcelable("REPEAT_CUSTOM_DATA", repeatData);
                    data.putBoolean("DEFAULT_REPEAT_MODE", defaultRepeatMode);

                } else {
                    RepeatCustomData repeatCustomData = new RepeatCustomData();
                    repeatCustomData.setRepeatMode("Repeat Custom");
                    data.putParcelable("REPEAT_CUSTOM_DATA", repeatCustomData);
                    data.putBoolean("DEFAULT_REPEAT_MODE", defaultRepeatMode);
                }
                repeatSettingsFragment.setArguments(data);
                showRepeatFragment(repeatSettingsFragment);

                InputMethodManager imm = (InputMethodManager) ManageAlarmActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && ManageAlarmActivity.this.getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(ManageAlarmActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                if (ManageAlarmActivity.this.getCurrentFocus() != null) {
                    ManageAlarmActivity.this.getCurrentFocus().clearFocus();
                }
            }
        });

        ringtoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 5 ties to onRequestPermissionsResult, which clicks this button
                // again once access is granted.
                if (ActivityCompat.checkSelfPermission(ManageAlarmActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    pickRingtone();
                } else {
                    ActivityCompat.requestPermissions(ManageAlarmActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 5);
                }
            }
        });

        vibrateAlarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning vibration on gives a 100 ms buzz as feedback; turning it off only
                // updates the flag.
                vibrateAlarm = isChecked;
                if (vibrateAlarm) {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        vibrator.vibrate(100);
                    }
                }
            }
        });

        deleteAfterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                deleteAfter = isChecked;
            }
        });

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute) {
                // The callback's hour and minute shadow the fields, hence the explicit this below.
                // The label is redone only for Today and Tomorrow, and only as text; repeatData's
                // mode is changed, if at all, by updateTimeRemain.
                if (repeatData.getRepeatMode().equals("Repeat Today") || repeatData.getRepeatMode().equals("Repeat Tomorrow")) {
                    updateRepeatLabel(hour, minute);
                }
                ManageAlarmActivity.this.hour = hour;
                ManageAlarmActivity.this.minute = minute;
                updateTimeRemain(hour, minute);
            }
        });

        maskDeleteAfter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String toastMessage = getString(ScalarmResources.Strings.scalarm_toast_functionality_only_for_repeat_once);
                showToast(toastMessage);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered only if it was created; the database is closed after
        // super.onDestroy.
        if (timeTickReceiver != null)
            this.unregisterReceiver(timeTickReceiver);
        super.onDestroy();
        alarmDb.close();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // The result arrays are not consulted; the permission is checked again, and on success the
        // ringtone button is clicked programmatically so that its listener now opens the picker.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 5) {
            if (ActivityCompat.checkSelfPermission(ManageAlarmActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                ringtoneButton.callOnClick();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate on recreation and clears the flag that onSaveInstanceState set and
        // onCreate read back.
        super.onRestoreInstanceState(savedInstanceState);
        orientationChanged = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The database is reopened only if the field is null, and the 12/24-hour style is applied
        // again in case the system setting changed while the activity was in the background.
        if (alarmDb == null) {
            alarmDb = new AlarmDatabase(this, dataBaseName);
        }
        if (DateFormat.is24HourFormat(this)) {
            timePicker.setIs24HourView(true);
        } else {
            timePicker.setIs24HourView(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The flag is set before the writes, so the saved copy reads true. A new alarm saves each
        // form field separately, with the ringtone as its string form. An edit folds the form into
        // alarmData through collectAlarmData, which also refreshes its timestamp, and saves that
        // together with the list position.
        orientationChanged = true;
        if (requestCode == 1) {
            savedInstanceState.putInt("SELECT_DAY", selectedDay);
            savedInstanceState.putParcelable("REPEAT_CUSTOM_DATA", repeatData);
            savedInstanceState.putBoolean("REPEAT_BTN_HAS_BEEN_SET", repeatButtonSet);
            savedInstanceState.putBoolean("VIBRATE_ALARM", vibrateAlarm);
            savedInstanceState.putBoolean("DELETE_AFTER", deleteAfter);
            savedInstanceState.putBoolean("DEFAULT_REPEAT_MODE", defaultRepeatMode);
            savedInstanceState.putBoolean("DEVICE_ORIENTATION_CHANGED", orientationChanged);
            String URIString = String.valueOf(ringtoneUri);
            savedInstanceState.putString("URI_RING_TONE", URIString);
        } else if (requestCode == 2 || requestCode == 3) {
            collectAlarmData();
            savedInstanceState.putParcelable("MANAGE_ALARM_DATA", alarmData);
            savedInstanceState.putInt("ITEM_POSITION", itemPosition);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    private void updateRingtoneTitle() {
        // A player is created only to check that the ringtone can be played
        MediaPlayer mediaPlayer = MediaPlayer.create(this, ringtoneUri);
        // MediaPlayer.create returns null when it cannot prepare the URI, and in that case the
        // default alarm sound replaces the ringtone. The title shown comes from whichever URI
        // remains.
        if (mediaPlayer == null) {
            ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
        } else {
            mediaPlayer.release();
        }
        Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
        String ring = ringtone.getTitle(this);
        ringtoneText.setText(ring);
    }
}
