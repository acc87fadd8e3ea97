// Stand-in for Firebase's instance id (the push token service), which needs Google services at
// run time. It hands out one token for this install and keeps it for the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = "push-" + UUID.randomUUID();
        }
        return token;
    }
}
