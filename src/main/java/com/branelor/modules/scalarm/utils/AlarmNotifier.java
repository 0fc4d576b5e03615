/*
 * Posts a high-importance alarm notification that opens PopUpAlarmActivity with the alarm marked
 * as missed when tapped. showAlarmNotification first calls setupChannel, which caches the
 * NotificationManager in a static field and, on Android O and later, registers the channel the
 * builder then targets. It then builds a pending intent keyed by the alarm id and posts the
 * notification under the caller's notification id.
 */
package com.branelor.modules.scalarm.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.branelor.AppResources;
import com.branelor.modules.scalarm.ScalarmResources;
import com.branelor.modules.scalarm.model.ManageAlarmData;
import com.branelor.modules.scalarm.ui.PopUpAlarmActivity;

public class AlarmNotifier {

    /**
     * setupChannel assigns this on every call, and showAlarmNotification reads it when posting, so
     * setupChannel must run first.
     */
    private static NotificationManager notificationManager;

    private static void setupChannel(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String name = context.getString(ScalarmResources.Strings.scalarm_alarm_chanel);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The channel id must match the one given to the builder and to setChannelId below, so
            // that the notification lands in the channel created here.
            NotificationChannel notificationChannel = new NotificationChannel("sc_channel_alarm", name, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }


    static void showAlarmNotification(Context context, final String title, final String text, final long notificationId, ManageAlarmData alarm) {
        setupChannel(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "sc_channel_alarm");

        Intent intent = new Intent(context, PopUpAlarmActivity.class);

        // The flag is always true on this path, so the activity treats an alarm opened from the
        // notification as missed.
        intent.putExtra("ALARM_IS_MISSED", true);

        intent.putExtra("MANAGE_ALARM_DATA", alarm);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // The alarm id, cast to int, is the request code, so each alarm gets its own pending
        // intent. FLAG_CANCEL_CURRENT replaces an earlier one for the same alarm, so the extras
        // carry the latest alarm data.
        PendingIntent pi = PendingIntent.getActivities(context, (int)alarm.getId(), new Intent[]{intent}, PendingIntent.FLAG_CANCEL_CURRENT);

        int icon = AppResources.Drawables.icon;

        builder.setContentIntent(pi)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentText(text)
                .setChannelId("sc_channel_alarm");

        // On Lollipop and later the small icon is the white clock with a fully transparent accent
        // color. The app icon is found by name and set as the large icon only if it exists, since
        // getIdentifier returns 0 when it is missing. Older versions use the app icon as the small
        // icon.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            int iconColor = context.getResources().getColor(ScalarmResources.Colors.scalarm_fully_transparent);

            builder.setSmallIcon(ScalarmResources.Drawables.scalarm_clock_white).setColor(iconColor);

            Resources res = context.getResources();
            String pkg = context.getPackageName();
            int iconId = res.getIdentifier("drawable/icon", null, pkg);
            if (iconId != 0) {
                Bitmap bitmap = BitmapFactory.decodeResource(res, iconId);
                builder.setLargeIcon(bitmap);
            }

        } else {
            builder.setSmallIcon(icon);
        }

        Notification notification = builder.build();

        // Posting again with the same int id replaces the notification already shown rather than
        // adding a second one.
        notificationManager.notify((int) notificationId, notification);
    }

}
