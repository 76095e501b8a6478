/*
 * Receives the alarm broadcast and posts the Notification carried in its extras under the id given
 * in the extras.
 */
package net.talvaren;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts a notification scheduled by PzNotifications when its alarm fires.
 */
public class NotificationPublisher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = intent.getParcelableExtra("notification");
        // A missing id falls back to 0, and posting under an id that is already shown replaces
        // that notification.
        int id = intent.getIntExtra("notification-id", 0);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }
}
