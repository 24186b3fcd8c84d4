/*
 * Receives Firebase token refreshes and stores the new token in GameActivity's static pushToken
 * field, then logs it. An empty token leaves the previously stored value in place.
 */
package com.beldara.warastore;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class XFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String o_token = FirebaseInstanceId.getInstance().getToken();
        if ( ! o_token.isEmpty() ) {
            GameActivity.pushToken = o_token;
        }
        Log.d("WaraStore_MOBILE", "Refreshed token: " + GameActivity.pushToken);
    }
}
