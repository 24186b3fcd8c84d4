/*
 * Handles Tencent push text messages. onTextMessage saves the context and message in fields and
 * starts a TencentReceiverHandler thread, which calls onNotification with its own copies of them.
 * onNotification picks the intent to open: the GameAnalytics push intent if one is set, otherwise
 * the package's launch intent. It reads optional tracking and styling values from the message's
 * JSON custom content and attaches the tracking values as intent extras. It then fills the shared
 * NotificationUtil instance, builds the notification and posts it under an id taken from the
 * clock.
 */
package com.pridalio.android.analytics.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tencent.android.tpush.XGPushTextMessage;
import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.common.utils.NotificationUtil;
import com.pridalio.android.analytics.common.utils.StringUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.ui.ResourceUtil;
import com.pridalio.android.pushsdk.PushSdk;

import org.json.JSONObject;

public class TencentBroadcastReceiver extends PushSdk.XgListener {
    // Tag
    static final String TAG = "TencentBroadcastReceiver";

    // Last received message, handed to the worker thread
    private XGPushTextMessage mMessage;
    /**
     * Read only by the TencentReceiverHandler constructor, which copies it together with mMessage.
     */
    private Context mContext;

    public void onTextMessage(Context context, XGPushTextMessage message) {
        Tracer.notice(TAG, "onTextMessage()");

        // A null message is ignored and no thread is started.
        if (message != null) {
            mContext = context;
            mMessage = message;

            Tracer.notice(TAG, "XGPushTextMessage : " + message.toString());

            // The handler's constructor runs here, on the calling thread, so it captures this
            // call's context and message before start.
            new TencentReceiverHandler().start();
        }
    }

    protected void onNotification(Context context, XGPushTextMessage message) {
        Tracer.notice(TAG, "onNotification called");
        // The cast keeps only the low 32 bits of the millisecond clock, so the id can be negative.
        // For example, 4294967297 ms becomes 1. Two messages in the same millisecond share an id,
        // and the later one replaces the earlier.
        int id = (int) System.currentTimeMillis();
        String packageName = context.getPackageName();
        // This can be null when the package has no launcher activity. If the push intent is also
        // unset, nothing is posted.
        Intent defaultIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        Intent pushIntent = GameAnalytics.getPushIntent();
        if (pushIntent != null) {
            defaultIntent = pushIntent;
        }

        String title = message.getTitle();
        String custom = message.getCustomContent();
        String body = message.getContent();

        // Each value defaults to an empty string, so absent keys read as unset in the checks
        // below.
        String cid = "";
        String psq = "";
        String pexe = "";
        String ta_title_color = "";
        String ta_body_color = "";
        String ta_bg_color = "";
        String ta_icon_url = "";
        String ta_mini_icon_label = "";
        String ta_mini_icon_url = "";
        String ta_big_picture_url = "";
        try {
            if (!StringUtil.isEmpty(custom)) {
                JSONObject jsonCustom = new JSONObject(custom);
                if(jsonCustom.has("cid")) { cid = jsonCustom.getString("cid"); }
                if(jsonCustom.has("psq")) { psq = jsonCustom.getString("psq"); }
                if(jsonCustom.has("pexe")) { pexe = jsonCustom.getString("pexe"); }
                if(jsonCustom.has("ta_title_color")) { ta_title_color = jsonCustom.getString("ta_title_color"); }
                if(jsonCustom.has("ta_body_color")) { ta_body_color = jsonCustom.getString("ta_body_color"); }
                if(jsonCustom.has("ta_bg_color")) { ta_bg_color = jsonCustom.getString("ta_bg_color"); }
                if(jsonCustom.has("ta_icon_url")) { ta_icon_url = jsonCustom.getString("ta_icon_url"); }
                if(jsonCustom.has("ta_mini_icon_label")) { ta_mini_icon_label = jsonCustom.getString("ta_mini_icon_label"); }
                if(jsonCustom.has("ta_mini_icon_url")) { ta_mini_icon_url = jsonCustom.getString("ta_mini_icon_url"); }
                if(jsonCustom.has("ta_big_picture_url")) { ta_big_picture_url = jsonCustom.getString("ta_big_picture_url"); }
            }
        }
        catch (Exception e) {
            Tracer.error(TAG, e.getMessage());
        }

        // ResourceUtil is set up lazily with this context the first time it is needed.
        if (ResourceUtil.getContext() == null) {
            ResourceUtil.initialize(context);
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;

        if (defaultIntent != null) {
            // These extras are always attached, carrying empty strings for absent keys, so the
            // opened activity can read them without null checks.
            defaultIntent.putExtra("cid",cid);
            defaultIntent.putExtra("content",body);
            defaultIntent.putExtra("pexe", pexe);
            defaultIntent.putExtra("psq", psq);

            NotificationUtil instance = NotificationUtil.getInstance(context);
            // Messages on other threads wait, so each fills and builds the shared instance alone.
            synchronized (instance) {
                // This runs before any field is set. Because the assignments below skip empty
                // values, any field this message does not supply keeps whatever this call leaves
                // in it.
                instance.inputContentClear();
                instance.setNotificationIntent(defaultIntent);

                if(!StringUtil.isEmpty(body)) { instance.mMessage = body; }
                if(!StringUtil.isEmpty(title)){ instance.mTitle = title; }
                if(!StringUtil.isEmpty(ta_title_color)) { instance.mTitleColor = ta_title_color; }
                if(!StringUtil.isEmpty(ta_body_color)) { instance.mMessageColor = ta_body_color; }
                if(!StringUtil.isEmpty(ta_bg_color)) { instance.mBackgoundColor = ta_bg_color; }
                if(!StringUtil.isEmpty(ta_icon_url)) { instance.mLargeIcon_url = ta_icon_url; }
                if(!StringUtil.isEmpty(ta_mini_icon_label)) { instance.mSmall_icon_label = ta_mini_icon_label; }
                if(!StringUtil.isEmpty(ta_mini_icon_url)) { instance.mSmall_icon_url = ta_mini_icon_url; }
                if(!StringUtil.isEmpty(ta_big_picture_url)) { instance.mBig_picture_url = ta_big_picture_url; }

                notification = instance.build();
            }

            // Any notification already shown under this id is removed before the new one is
            // posted.
            nm.cancel(id);

            nm.notify(id, notification);
        }
    }

    /**
     * Runs onNotification with the context and message that onTextMessage stored when it made this
     * handler, so a later message can't replace them before the thread runs.
     */
    class TencentReceiverHandler extends Thread {
        private final Context context;
        private final XGPushTextMessage message;

        /**
         * Copying the outer fields at construction keeps this thread tied to the message it was
         * made for.
         */
        TencentReceiverHandler() {
            context = mContext;
            message = mMessage;
        }

        @Override
        public void run() {
            onNotification(context, message);
        }
    }

}
