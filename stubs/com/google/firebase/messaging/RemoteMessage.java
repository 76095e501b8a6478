package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Firebase Cloud Messaging message (a push server, not rebuilt here), built from the
 * delivered extras: "gcm.notification.title" and "gcm.notification.body" make the notification payload,
 * every other string extra is data.
 */
public class RemoteMessage {
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";
    private final Map<String, String> mData = new HashMap<>();
    private Notification mNotification;

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Only the notification keys are left out; Firebase also drops its other reserved
            // keys.
            if (!key.startsWith(NOTIFICATION_PREFIX) && value instanceof String)
                mData.put(key, (String) value);
        }
        if (bundle.containsKey(NOTIFICATION_PREFIX + "title") || bundle.containsKey(NOTIFICATION_PREFIX + "body"))
            mNotification = new Notification(bundle.getString(NOTIFICATION_PREFIX + "title"), bundle.getString(NOTIFICATION_PREFIX + "body"));
    }

    public Map<String, String> getData() { return mData; }
    public Notification getNotification() { return mNotification; }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() { return mTitle; }
        public String getBody() { return mBody; }
    }
}
