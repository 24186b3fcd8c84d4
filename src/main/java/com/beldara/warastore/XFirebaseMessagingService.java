/*
 * Turns each incoming Firebase message into a notification. onMessageReceived takes the "title"
 * and "message" entries from the data payload and passes them to showNotification, which posts a
 * notification that opens GameActivity when tapped.
 */
package com.beldara.warastore;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class XFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Log data to Android Monitor for debugging
        Log.d("WaraStore_MOBILE", "fcm onMessageReceived");
        // Either key may be absent from the payload, in which case a null title or text is passed
        // on.
        showNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("message"));
    }

    private void showNotification(String title, String message)
    {
        Intent i = new Intent(this, GameActivity.class);
        // CLEAR_TOP brings an existing GameActivity to the front and finishes any activities above
        // it, instead of stacking a new copy.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_ONE_SHOT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_push)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 0 replaces this service's previous notification. AlarmReceiver also uses id 0, so the
        // two replace each other.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
