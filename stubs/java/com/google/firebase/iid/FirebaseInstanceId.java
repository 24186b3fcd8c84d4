// Stand-in for Firebase's instance id: it issues its own token, a new one on each refresh.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    /**
     * A token exists from the start, unlike Firebase, whose getToken can return null until one is
     * fetched.
     */
    private String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        return token;
    }

    synchronized void refresh() {
        token = UUID.randomUUID().toString();
    }
}
