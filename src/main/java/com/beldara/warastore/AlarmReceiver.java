/*
 * Posts a notification whenever this receiver gets a broadcast. On Android O and later it first
 * registers a high-importance channel, named after the app, under the id "waracvs". It then builds
 * a notification with the app name as the title and the intent's "MSG" extra as the text. Tapping
 * the notification opens GameActivity.
 */
package com.beldara.warastore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String pkgName = context.getResources().getString(R.string.app_name);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	 	// Channels exist only from API 26. The channel id created here must match the one passed
	 	// to the builder below, or the notification has no channel to post to.
	 	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
	 		String channelId = "waracvs";
			NotificationChannel channel = new NotificationChannel(channelId, pkgName, NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(channel);
		}
 		Intent notificationIntent = new Intent(context, GameActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each alarm and
		// only refreshes its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "waracvs");
		builder.setContentTitle(context.getResources().getString(R.string.app_name))
				.setContentText(intent.getStringExtra("MSG"))
				.setDefaults(Notification.DEFAULT_ALL)
				.setAutoCancel(true)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setSmallIcon(R.drawable.icon_push)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_push))
				.setContentIntent(contentIntent);

		// The fixed id 0 makes each alarm replace the previous notification rather than add
		// another. XFirebaseMessagingService posts under the same id, so the two replace each
		// other.
		notificationManager.notify(0, builder.build());

    }

}
