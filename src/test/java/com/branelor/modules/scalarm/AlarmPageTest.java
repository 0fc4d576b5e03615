package com.branelor.modules.scalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.branelor.MainActivity;
import com.branelor.modules.scalarm.ui.AlarmListFragment;
import com.branelor.modules.scalarm.ui.ManageAlarmActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmPageTest {

    // The device's default alarm sound, which the host provides
    private static final Uri DEFAULT_ALARM = Uri.parse("content://media/internal/audio/media/7");

    @Before
    public void setUpDevice() {
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ALARM_ALERT, DEFAULT_ALARM.toString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), DEFAULT_ALARM), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @Test
    public void showsTheEmptyAlarmPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof AlarmListFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void addsAnAlarm() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.scalarm_action_add).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<ManageAlarmActivity> editor = Robolectric.buildActivity(ManageAlarmActivity.class, intent).setup();
        ManageAlarmActivity manage = editor.get();
        ((EditText) manage.findViewById(R.id.scalarm_et_label)).setText("Wake up");
        manage.findViewById(R.id.scalarm_ok_button).performClick();
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " ring " + ((TextView) manage.findViewById(R.id.scalarm_tv_setting_ringtone)).getText());
    }
}
