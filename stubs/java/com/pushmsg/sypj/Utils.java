// Stand-in for the push starter: initTui starts push for the app once.
package com.pushmsg.sypj;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

public class Utils {
    private static Utils sInstance;
    private final Context context;
    private boolean started;

    private Utils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Utils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Utils(context);
        }
        return sInstance;
    }

    public synchronized void initTui() {
        if (started) {
            return;
        }
        started = true;
        Log.d("PushUtils", "push started for " + context.getPackageName() + ", token " + FirebaseInstanceId.getInstance().getToken());
    }
}
