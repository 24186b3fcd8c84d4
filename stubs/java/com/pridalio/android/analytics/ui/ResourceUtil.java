// Stand-in for the analytics SDK's resource holder.
package com.pridalio.android.analytics.ui;

import android.content.Context;

public class ResourceUtil {
    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
