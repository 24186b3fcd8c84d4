// Stand-in for the game analytics SDK: checks its settings and logs each traced event with its values.
package com.pridalio.android.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GameAnalytics {
    static final String TAG = "GameAnalytics";
    private static final String[] MESSAGES = {"OK", "No context", "No app key", "No company id", "No version"};

    public static int initializeSdk(Context context, String appKey, String companyId, String version, boolean debug) {
        int code = context == null ? 1 : isEmpty(appKey) ? 2 : isEmpty(companyId) ? 3 : isEmpty(version) ? 4 : 0;
        trace("initializeSdk", appKey, companyId, version, debug, code);
        return code;
    }

    public static String getResultMessage(int code) {
        return code >= 0 && code < MESSAGES.length ? MESSAGES[code] : "Unknown error " + code;
    }

    public static Intent getPushIntent() {
        return null;
    }

    public static void traceActivation(Activity activity) {
        trace("traceActivation", activity);
    }

    public static void traceDeactivation(Activity activity) {
        trace("traceDeactivation", activity);
    }

    public static void traceFriendCount(int friendCount) {
        trace("traceFriendCount", friendCount);
    }

    public static void traceLevelUp(int level) {
        trace("traceLevelUp", level);
    }

    public static void traceEvent(String category, String action, String label, String valueType, double value, int level) {
        trace("traceEvent", category, action, label, valueType, value, level);
    }

    public static void tracePurchase(String productAction, float quantity, float price, String productName, int productId) {
        trace("tracePurchase", productAction, quantity, price, productName, productId);
    }

    public static void traceMoneyAcquisition(String itemCode, String currencyCode, double value, int level) {
        trace("traceMoneyAcquisition", itemCode, currencyCode, value, level);
    }

    public static void traceMoneyConsumption(String itemCode, String currencyCode, double value, int level) {
        trace("traceMoneyConsumption", itemCode, currencyCode, value, level);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static void trace(String event, Object... values) {
        StringBuilder line = new StringBuilder(event);
        for (Object value : values) {
            line.append(line.length() == event.length() ? " " : ", ").append(value);
        }
        Log.i(TAG, line.toString());
    }
}
