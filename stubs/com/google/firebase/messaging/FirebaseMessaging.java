package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in for Firebase Cloud Messaging (a push server, not rebuilt here): keeps the topics subscribed. */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> mTopics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        mTopics.add(topic);
    }

    /** The topics the push server would send to this install. */
    public Set<String> getTopics() {
        // No such getter exists in Firebase itself.
        return mTopics;
    }
}
