// Stand-in for Firebase's instance id (firebase-iid), whose served AAR throws under Robolectric: one token per app process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The token the app server addresses this installation by. */
    public String getToken() {
        return token;
    }
}
