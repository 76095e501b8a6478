/*
 * Builds status-bar notifications that reopen MainActivity, and either posts them at once or
 * schedules them through AlarmManager broadcasts. addNotification builds the notification with
 * icons, colour, expandable text and a content intent made through a task stack. A delay of 0
 * posts it immediately, and any other delay passes the built notification to scheduleNotification.
 * scheduleNotification wraps it in a broadcast to NotificationPublisher. setUpAlarm schedules a
 * caller-supplied broadcast intent with the same API-level choice of alarm call.
 */
package net.talvaren;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

public class PzNotifications {
    /**
     * delay is milliseconds from now and is also the PendingIntent request code. An alarm for an
     * equal intent with the same delay is cancelled and replaced, while alarms with other delays
     * stay independent.
     */
    public static void setUpAlarm(Context context, Intent intent, int delay){
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent broadcast = PendingIntent.getBroadcast(context, delay, intent, 0);
        alarmManager.cancel(broadcast);

        // API 21+ uses setAlarmClock, which is exact and surfaced as an upcoming alarm clock. API
        // 19–20 use setExact because plain set is inexact from 19 on. Older versions use set,
        // which is still exact there.
        if(Build.VERSION.SDK_INT >= 21)
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + delay, broadcast), broadcast);
        else if(Build.VERSION.SDK_INT >= 19)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, broadcast);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, broadcast);
    }

    public static void addNotification(Context context, int notificationId, String title, String text, int delay) {
        Log.d("Talvaren", "Add notification: " + notificationId + ", " + title + ", " + text);

        // The cast throws ClassCastException if the ic_stat_name resource is not a bitmap
        // drawable, such as a vector.
        Bitmap notifyIcon = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_stat_name)).getBitmap();
        int notifyIconColor = context.getResources().getColor(R.color.notif_color);
        NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(context)
                .setLargeIcon(notifyIcon)  
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        notificationBuilder.setColor(notifyIconColor);

        Intent resultIntent = new Intent(context, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one content
        // PendingIntent, which is updated in place.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT
                );
        notificationBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr = 
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(delay == 0) {
            // Posting with an id already showing replaces that notification rather than adding a
            // new one.
            mNotifyMgr.notify(notificationId, notificationBuilder.build());
        } else {
            scheduleNotification(context, notificationBuilder.build(), notificationId, delay);
        }
    }

    /**
     * Every call uses the same component and request code 0, and PendingIntent matching ignores
     * extras. So only one scheduled notification can be pending at a time: the cancel removes the
     * previous one, and FLAG_UPDATE_CURRENT overwrites its id and notification extras.
     */
    private static void scheduleNotification(Context context, Notification notification, int id, int delay) {
        Intent notificationIntent = new Intent( context, NotificationPublisher.class);
        notificationIntent.putExtra("notification-id", id);
        notificationIntent.putExtra("notification", notification);
        PendingIntent pendingIntent = PendingIntent.getBroadcast( context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        // Wall-clock time, used with RTC_WAKEUP, so a delay of 60000 fires one minute after now.
        long futureInMillis = System.currentTimeMillis() + delay;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        // A delay of -1 only cancels the pending scheduled notification and sets nothing new.
        // addNotification reaches this path for -1 because -1 is not 0.
        if(delay != -1) {
            if(Build.VERSION.SDK_INT >= 21)
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(futureInMillis, pendingIntent), pendingIntent);
            else if(Build.VERSION.SDK_INT >= 19)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
        }
    }

    private static int getNotificationIcon() {
        return R.drawable.ic_stat_name ;
    }
}
