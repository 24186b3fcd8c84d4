// Stand-in for the analytics SDK's push notification builder: title, text, colours, icons and picture from URLs.
package com.pridalio.android.analytics.common.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.io.InputStream;
import java.net.URL;

public class NotificationUtil {
    static final String TAG = "NotificationUtil";
    private static NotificationUtil sInstance;
    private final Context mContext;
    private Intent mIntent;

    public String mMessage, mTitle, mTitleColor, mMessageColor, mBackgoundColor;
    public String mLargeIcon_url, mSmall_icon_label, mSmall_icon_url, mBig_picture_url;

    private NotificationUtil(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized NotificationUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NotificationUtil(context);
        }
        return sInstance;
    }

    public void inputContentClear() {
        mMessage = mTitle = mTitleColor = mMessageColor = mBackgoundColor = "";
        mLargeIcon_url = mSmall_icon_label = mSmall_icon_url = mBig_picture_url = "";
        mIntent = null;
    }

    public void setNotificationIntent(Intent intent) {
        mIntent = intent;
    }

    public Notification build() {
        Notification.Builder builder = new Notification.Builder(mContext)
                .setContentTitle(colored(mTitle, mTitleColor))
                .setContentText(colored(mMessage, mMessageColor))
                .setSmallIcon(mContext.getApplicationInfo().icon)
                .setAutoCancel(true);
        Integer background = parse(mBackgoundColor);
        if (background != null) {
            builder.setColor(background);
        }
        if (!StringUtil.isEmpty(mSmall_icon_label)) {
            builder.setSubText(mSmall_icon_label);
        }
        Bitmap small = fetch(mSmall_icon_url);
        if (small != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setSmallIcon(Icon.createWithBitmap(small));
        }
        Bitmap large = fetch(mLargeIcon_url);
        if (large != null) {
            builder.setLargeIcon(large);
        }
        Bitmap picture = fetch(mBig_picture_url);
        if (picture != null) {
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture));
        }
        if (mIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(mContext, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private static CharSequence colored(String text, String color) {
        Integer value = parse(color);
        if (text == null || value == null) {
            return text;
        }
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(value), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    private static Integer parse(String color) {
        try {
            return StringUtil.isEmpty(color) ? null : Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            Tracer.error(TAG, "bad colour " + color);
            return null;
        }
    }

    private static Bitmap fetch(String url) {
        if (StringUtil.isEmpty(url)) {
            return null;
        }
        try {
            InputStream in = new URL(url).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Tracer.error(TAG, "no image from " + url + ": " + e);
            return null;
        }
    }
}
