package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase Instance ID (a push server, not rebuilt here): an id and a token made once and
 * kept for the life of the install's process.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    /**
     * New each process start; real ids persist.
     */
    private final String mId = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
    private final String mToken = mId + ":" + UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getId() { return mId; }
    public String getToken() { return mToken; }
}
