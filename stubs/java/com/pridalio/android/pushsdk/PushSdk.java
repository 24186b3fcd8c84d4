// Stand-in for the analytics SDK's push part: XgListener turns an XG push-message broadcast into onTextMessage.
package com.pridalio.android.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.android.tpush.XGPushTextMessage;

public class PushSdk {
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";

    public abstract static class XgListener extends BroadcastReceiver {
        public abstract void onTextMessage(Context context, XGPushTextMessage message);

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
                onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("title"),
                        intent.getStringExtra("content"), intent.getStringExtra("custom_content")));
            }
        }
    }
}
