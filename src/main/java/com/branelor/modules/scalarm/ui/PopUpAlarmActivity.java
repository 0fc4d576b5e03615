/*
 * Full-screen alarm screen shown over the lock screen with the screen forced on. A missed alarm
 * only shows the time and label from a parcelable extra and offers an OK button. A live alarm
 * loads its row by id from the named database, plays sound and/or vibration and auto-dismisses
 * after 60 s when sound plays. For type flags 0, 4 and 5 it also books the next listed weekday, or
 * removes or disables an alarm that has a single day. Fields set in onCreate are shared with the
 * feedback, dismiss, rescheduling and focus-loss code.
 */
package com.branelor.modules.scalarm.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v7.widget.AppCompatImageButton;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branelor.BaseActivity;
import com.branelor.ActivityRegistry;
import com.branelor.modules.scalarm.ScalarmResources;
import com.branelor.modules.scalarm.model.ManageAlarmData;
import com.branelor.modules.scalarm.utils.AlarmScheduler;
import com.branelor.modules.scalarm.utils.database.AlarmDatabase;

import java.util.List;

public class PopUpAlarmActivity extends BaseActivity {

    private static final String tag = PopUpAlarmActivity.class.getSimpleName();
    /**
     * Acquired in onCreate and released in onPause, keeping the screen fully on while the alarm
     * shows.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Comes from the database row on a live alarm or from the parcel on a missed one; feedback,
     * rescheduling and dismissal all read it.
     */
    private ManageAlarmData alarmData;
    /**
     * Created only on the sound path of startAlarmFeedback, so it stays null in vibration-only
     * mode.
     */
    private CountDownTimer countDownTimer = null;
    private AlarmDatabase alarmDatabase;
    private String dataBaseName;
    private Vibrator vibrator;
    private MediaPlayer mediaPlayer;
    private AppCompatImageButton dismissButton;
    private AppCompatImageButton goToButton;
    private boolean alarmIsMissed;
    private int alarmTypeFlag;
    private int dayOfWeek;
    private long alarmManagerId;
    /**
     * 1 means sound, 2 sound and vibration, 0 vibration only; it stays 0 for a missed alarm.
     */
    private int vibrationSoundFlag;

    private ManageAlarmData loadAlarmData(Cursor cursor) {
        return AlarmScheduler.readAlarm(cursor);
    }

    /**
     * Starts the ringtone for flags 1 and 2 and vibration for 0 and 2, then wires dismiss to undo
     * exactly that. dismissButton must already be looked up, as onCreate does before calling this.
     */
    private void startAlarmFeedback(int vibrationSoundFlag) {
        switch (vibrationSoundFlag) {
            case 1: // case sound only
            case 2:
                try {
                    // If the stored ringtone cannot be opened, create returns null; the default
                    // alarm tone is then used and saved back to the row.
                    mediaPlayer = MediaPlayer.create(this, alarmData.getRingtone());
                    if (mediaPlayer == null) {// use default ringtone, or error occurred in above line code.
                        Uri defaultRingTone = RingtoneManager.getActualDefaultRingtoneUri(PopUpAlarmActivity.this, RingtoneManager.TYPE_ALARM);
                        mediaPlayer = MediaPlayer.create(PopUpAlarmActivity.this, defaultRingTone);
                        alarmData.setRingtone(defaultRingTone);
                        alarmDatabase.updateAlarm(alarmData);
                    }

                    mediaPlayer.setLooping(true);
                    mediaPlayer.start();
                    // The 60 s auto-dismiss starts only here, so in vibration-only mode the screen
                    // stays until dismissed by hand.
                    startTimeout();
                } catch (Exception e) {
                    // A player failure is only logged, so the screen still shows and vibration
                    // below still runs.
                    e.printStackTrace();
                }
                break;
        }

        // only when it's none MODE 1 case, invoke the following line code.
        switch (vibrationSoundFlag) {
            case 1:// case sound only (nothing to do)
                break;
            case 0: // case vibration only
            case 2:
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    // In Vibrator terms: wait 100 ms, buzz 10 ms, pause 100 ms, buzz 600 ms;
                    // repeat index 0 loops the pattern until cancel().
                    vibrator.vibrate(new long[]{100, 10, 100, 600}, /* repeat */ 0);
                }
                break;
        }

        // Dismiss
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nulling the released player lets the focus-loss handler and a second click skip
                // it.
                if (vibrationSoundFlag == 1 || vibrationSoundFlag == 2) {
                    // stop sound feedback
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }
                if (vibrationSoundFlag == 0 || vibrationSoundFlag == 2) {
                    if (vibrator != null) vibrator.cancel();
                }

                cancelTimeout();

                // Also reached from the countdown's onFinish through callOnClick.
                finish();
            }
        });
    }

    /**
     * With several listed days, books the next one. With one listed day, deletes the alarm or
     * switches it off. An empty day list changes nothing.
     */
    private void rescheduleNext() {
        List<Integer> daysOfWeekInPositiveForm = AlarmScheduler.parseRepeatDays(alarmData.getDays());
        int indexOfCurrentDay = daysOfWeekInPositiveForm.indexOf(dayOfWeek);
        if (daysOfWeekInPositiveForm.size() > 1) {
            // Wraps around the list: days [2, 4, 6] with current day 6 give index 2, (2+1)%3 = 0,
            // so the next day is 2. An unlisted current day gives indexOf -1 and so the first
            // entry.
            int nextDay = daysOfWeekInPositiveForm.get((indexOfCurrentDay + 1) % daysOfWeekInPositiveForm.size());
            // Vibrate maps to feedback flag 2 or 1, so the booked firing always includes sound.
            AlarmScheduler.scheduleAlarm(this, alarmTypeFlag, alarmData.getHour(), alarmData.getMinute(),
                    alarmManagerId, nextDay, -1, alarmData.getLabel(),
                    alarmData.getVibrate() ? 2 : 1, dataBaseName);
        } else if (daysOfWeekInPositiveForm.size() == 1) {
            if (alarmData.getDeleteAfter()) {// if this alarm is set to be created once, when it is dismissed, it should be deleted from database.
                alarmDatabase.deleteAlarm(alarmManagerId);
            } else {
                // otherwise turn the alarm off and save it
                alarmData.setEnabled(false);
                alarmDatabase.updateAlarm(alarmData);
            }
        }
    }

    void startTimeout() {
        // 60,000 ms in 1 s ticks; the ticks do nothing and only the end matters.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (dismissButton != null) {
                    // Clicking dismiss runs the same teardown as a user tap: stop the feedback and
                    // finish.
                    dismissButton.callOnClick();
                }
            }
        };
        countDownTimer.start();
    }

    void cancelTimeout() {
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityRegistry.getInstance().register(this);
        super.onCreate(savedInstanceState);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // No timeout is given, so the lock stays held until onPause releases it.
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, tag);
            wakeLock.acquire();
        }
        // The same bits serve as value and mask, so only these four flags change: light the
        // screen, show over the lock screen, dismiss it, and go fullscreen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ScalarmResources.Layout.scalarm_activity_pop_up);

        RelativeLayout relativeLayoutDismiss = (RelativeLayout) findViewById(ScalarmResources.Id.scalarm_rl_dismiss);
        RelativeLayout relativeLayoutOK = (RelativeLayout) findViewById(ScalarmResources.Id.scalarm_rl_ok);
        TextView alarmTime = (TextView) findViewById(ScalarmResources.Id.scalarm_tv_show_time_pop_up_page);
        TextView alarmAMorPM = (TextView) findViewById(ScalarmResources.Id.scalarm_tv_am_pm_pop_up_page);
        TextView alarmLabel = (TextView) findViewById(ScalarmResources.Id.scalarm_tv_label_pop_up_page);
        alarmLabel.setMovementMethod(new ScrollingMovementMethod());
        dismissButton = (AppCompatImageButton) findViewById(ScalarmResources.Id.scalarm_btn_dismiss_pop_up_page);
        goToButton = (AppCompatImageButton) findViewById(ScalarmResources.Id.scalarm_btn_go_to_up_pop_up_page);

        alarmIsMissed = getIntent().getBooleanExtra("ALARM_IS_MISSED", false);
        // A missed alarm only shows its time and label; no database, feedback or rescheduling is
        // involved.
        if (alarmIsMissed) {
            relativeLayoutDismiss.setVisibility(View.GONE);
            relativeLayoutOK.setVisibility(View.VISIBLE);
            AppCompatImageButton buttonOk = (AppCompatImageButton) findViewById(ScalarmResources.Id.scalarm_btn_ok_pop_up_page);
            // Cancel
            buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            // Taken from the parcel, so dataBaseName and alarmDatabase stay null on this path.
            alarmData = getIntent().getParcelableExtra("MANAGE_ALARM_DATA");

            int alarmHour = alarmData.getHour();
            int alarmMinutes = alarmData.getMinute();
            String viewLabel = alarmData.getLabel();
            Boolean is24HourMode = DateFormat.is24HourFormat(this);
            String showTime = AlarmScheduler.formatTime(is24HourMode, alarmHour, alarmMinutes, false);
            if (is24HourMode) {
                alarmAMorPM.setVisibility(View.GONE);
            } else {
                alarmAMorPM.setText(AlarmScheduler.amPmMarker(alarmData));
            }
            alarmLabel.setText(viewLabel);
            alarmTime.setText(showTime);
        } else {
            relativeLayoutDismiss.setVisibility(View.VISIBLE);
            relativeLayoutOK.setVisibility(View.GONE);
            dataBaseName = getIntent().getStringExtra("DATA_BASE_NAME");
            vibrationSoundFlag = getIntent().getIntExtra("VIBRATION_SOUND_FLAG", 0);// MODE 0 (Vibration Mode) by default
            alarmTypeFlag = getIntent().getIntExtra("ALARM_TYPE_FLAG", -1);
            dayOfWeek = getIntent().getIntExtra("SET_DAY_OF_WEEK", -1);

            alarmManagerId = getIntent().getLongExtra("ALARM_MANAGER_ID", -1);// -1 as invalid created id by default
            alarmDatabase = new AlarmDatabase(this, dataBaseName);

            // A missing or unreadable row leaves alarmData null, and the screen finishes before
            // any feedback or rescheduling.
            Cursor cursor = alarmDatabase.getAlarmById(alarmManagerId);
            if (cursor.getCount() > 0) {
                alarmData = loadAlarmData(cursor);
                if (!cursor.isClosed())
                    cursor.close();
                if (alarmData == null) {
                    Log.e(tag, "alarmData is null!");
                }
            }
            // Also closes the cursor when it had no rows.
            if (!cursor.isClosed())
                cursor.close();
            if (alarmData == null) {
                finish();
                return;
            }

            int alarmHour = alarmData.getHour();
            int alarmMinutes = alarmData.getMinute();
            String viewLabel = alarmData.getLabel();
            Boolean is24HourMode = DateFormat.is24HourFormat(this);
            String showTime = AlarmScheduler.formatTime(is24HourMode, alarmHour, alarmMinutes, false);

            if (is24HourMode) {
                alarmAMorPM.setVisibility(View.GONE);
            } else {
                alarmAMorPM.setText(AlarmScheduler.amPmMarker(alarmData));
            }
            alarmLabel.setText(viewLabel);
            alarmTime.setText(showTime);

            // handle the alarm feedback
            startAlarmFeedback(vibrationSoundFlag);

            // Only type flags 0, 4 and 5 trigger rescheduleNext; for any other flag this screen
            // leaves the stored alarm as it is.
            if (alarmTypeFlag == 0
                    || alarmTypeFlag == 4
                    || alarmTypeFlag == 5) {
                rescheduleNext();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so its onFinish cannot click dismiss on a destroyed screen.
        cancelTimeout();
        // Only the live path opens a database.
        if (alarmDatabase != null) {
            alarmDatabase.close();
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        RelativeLayout relativeLayoutDismiss = (RelativeLayout) findViewById(ScalarmResources.Id.scalarm_rl_dismiss);
        RelativeLayout relativeLayoutOK = (RelativeLayout) findViewById(ScalarmResources.Id.scalarm_rl_ok);
        TextView alarmTime = (TextView) findViewById(ScalarmResources.Id.scalarm_tv_show_time_pop_up_page);
        TextView alarmAMorPM = (TextView) findViewById(ScalarmResources.Id.scalarm_tv_am_pm_pop_up_page);
        TextView alarmLabel = (TextView) findViewById(ScalarmResources.Id.scalarm_tv_label_pop_up_page);

        alarmIsMissed = intent.getBooleanExtra("ALARM_IS_MISSED", false);
        if (alarmIsMissed) {
            relativeLayoutDismiss.setVisibility(View.GONE);
            relativeLayoutOK.setVisibility(View.VISIBLE);
            AppCompatImageButton buttonOk = (AppCompatImageButton) findViewById(ScalarmResources.Id.scalarm_btn_ok_pop_up_page);
            // Cancel
            buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            alarmData = intent.getParcelableExtra("MANAGE_ALARM_DATA");

            int alarmHour = alarmData.getHour();
            int alarmMinutes = alarmData.getMinute();
            String viewLabel = alarmData.getLabel();
            Boolean is24HourMode = DateFormat.is24HourFormat(this);
            String showTime = AlarmScheduler.formatTime(is24HourMode, alarmHour, alarmMinutes, false);
            if (is24HourMode) {
                alarmAMorPM.setVisibility(View.GONE);
            } else {
                alarmAMorPM.setText(AlarmScheduler.amPmMarker(alarmData));
            }
            alarmLabel.setText(viewLabel);
            alarmTime.setText(showTime);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isHeld guards against releasing twice when the pop-up is paused more than once.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);

        // if any other activity stacked on top of PopUpAlarmActivity, it will lose focus.
        if (!hasFocus) {
            if (vibrationSoundFlag == 1 || vibrationSoundFlag == 2) {
                // stop sound feedback
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
            if (vibrationSoundFlag == 0 || vibrationSoundFlag == 2) {
                // stop vibration feedback
                if (vibrator != null) {
                    vibrator.cancel();
                }
            }
        }
    }
}
