/*
 * Robolectric tests of the game's notifications, push tokens and analytics calls. Each test starts
 * GameActivity through GameRun.launch in start, then sets off one source: an alarm, a Firebase
 * messaging or token service, an XG push broadcast or receiver call, or a static trace call. It
 * pumps the main looper with GameRun.until and checks what the notification manager posted, or
 * what was logged under the game and GameAnalytics tags. posted assumes that a test causes a
 * single notification, and it reads the first one.
 */
package com.beldara.warastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pridalio.android.analytics.receiver.TencentBroadcastReceiver;
import com.pridalio.android.pushsdk.PushSdk;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private NotificationManager notifications;

    @Before
    public void start() throws Exception {
        GameRun.launch();
        notifications = (NotificationManager) GameRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Waits up to ten seconds for any post; if none comes, get(0) throws and that ends the test.
     */
    private Notification posted() throws Exception {
        GameRun.until(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    private static String opens(Notification notification) {
        // The class named by the content intent's explicit component, that is, the screen a tap
        // would open.
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void localNotificationIsScheduledPostedAndCancelled() throws Exception {
        AlarmManager alarms = (AlarmManager) GameRun.app().getSystemService(Context.ALARM_SERVICE);
        // The same id is used twice, so the second call replaces the first alarm: one alarm is
        // left and its text is msg.
        GameActivity.Notification(3, "first", 60);
        GameActivity.Notification(3, "msg", 60);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The last argument is read as seconds: 60 must put the trigger 60000 ms from now, give or
        // take 5 s.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 60000) < 5000);
        // Id 3 is expected to give the alarm's PendingIntent request code 503.
        assertEquals(503, shadowOf(alarm.operation).getRequestCode());

        // Fires the alarm's PendingIntent directly instead of moving the clock forward.
        alarm.operation.send();
        Notification notification = posted();
        assertEquals("WaraStore", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("msg", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("waracvs", notification.getChannelId());
        assertEquals(GameActivity.class.getName(), opens(notification));

        // Cancelling by id must remove the alarm too; the notification already posted is not
        // checked here.
        GameActivity.CancelNotification(3);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void fcmMessageBecomesANotification() throws Exception {
        // With the messaging stub, these extras become the message's data map.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", "Sale").putExtra("message", "Half price");
        Robolectric.buildService(XFirebaseMessagingService.class, message).create().startCommand(0, 1);

        Notification notification = posted();
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(GameActivity.class.getName(), opens(notification));
    }

    @Test
    public void refreshedTokenReachesTheGame() throws Exception {
        // launch has already read a token from the Firebase stub.
        String first = GameActivity.pushToken;
        assertEquals(FirebaseInstanceId.getInstance().getToken(), first);

        // Starting the token service makes the stub issue a new random token.
        Robolectric.buildService(XFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        GameActivity.getPushToken();

        assertNotEquals(first, GameActivity.pushToken);
        // Exactly one call may reach the game, and it must carry the new token; any call with the
        // first token would make the list longer.
        assertEquals(Arrays.asList("SetPushToken(" + GameActivity.pushToken + ")"), GameRun.game());
    }

    private Notification xgPush(String custom) throws Exception {
        // Setting the package keeps the broadcast to this app's own receivers.
        GameRun.app().sendBroadcast(new Intent(PushSdk.ACTION_PUSH_MESSAGE).setPackage(GameRun.app().getPackageName())
                .putExtra("title", "Event").putExtra("content", "Come back").putExtra("custom_content", custom));
        return posted();
    }

    @Test
    public void xgPushPostsTheSdkNotification() throws Exception {
        // ta_title_color must become a span on the title and ta_bg_color the notification colour;
        // the body colour and the icon are not checked.
        Notification notification = xgPush("{\"cid\":\"c7\",\"psq\":\"9\",\"pexe\":\"open\",\"ta_title_color\":\"#FF0000\","
                + "\"ta_body_color\":\"#00FF00\",\"ta_bg_color\":\"#0000FF\",\"ta_mini_icon_label\":\"Shop\","
                + "\"ta_icon_url\":\"http://127.0.0.1:9/icon.png\"}");

        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        assertEquals("Event", title.toString());
        assertEquals(Color.RED, ((Spanned) title).getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Color.BLUE, notification.color);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        // cid, pexe and psq come from the custom JSON, and content comes from the push itself, all
        // as extras on the intent a tap opens.
        assertEquals("c7|Come back|open|9", opens.getStringExtra("cid") + "|" + opens.getStringExtra("content") + "|"
                + opens.getStringExtra("pexe") + "|" + opens.getStringExtra("psq"));
    }

    @Test
    public void xgPushWithBadCustomContentStillPosts() throws Exception {
        Notification notification = xgPush("not json");

        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("Event", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The fields must be empty, not missing: a missing extra would concatenate as null and
        // give null|null|Come back.
        assertEquals("||Come back", opens.getStringExtra("cid") + "|" + opens.getStringExtra("psq") + "|" + opens.getStringExtra("content"));
    }

    @Test
    public void xgPushesCloseTogetherEachReachTheirOwnWorker() throws Exception {
        // Synchronized because the workers add to it from their own threads.
        List<String> handled = Collections.synchronizedList(new ArrayList<String>());
        TencentBroadcastReceiver receiver = new TencentBroadcastReceiver();
        List<String> pushes = Arrays.asList("first", "second", "third", "fourth", "fifth");
        for (String push : pushes) {
            // Each push comes with its own context, which its worker asks for the package name.
            receiver.onTextMessage(new ContextWrapper(GameRun.app()) {
                @Override
                public String getPackageName() {
                    handled.add(push);
                    return super.getPackageName();
                }
            }, new XGPushTextMessage(push, "Come back", ""));
        }
        GameRun.until(() -> handled.size() == pushes.size());
        // Compared as sets, so order does not count; because five entries are awaited, a push
        // handled twice in place of another still fails.
        assertEquals(new HashSet<String>(pushes), new HashSet<String>(handled));
    }

    @Test
    public void manifestDeclaresAndUsesTheC2dPermission() throws Exception {
        PackageManager pm = GameRun.app().getPackageManager();
        // Manifest here is the app's own generated class; getPermissionInfo throws if the manifest
        // does not declare the permission.
        assertEquals(Manifest.permission.C2D_MESSAGE, pm.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).name);
        List<String> requested = Arrays.asList(pm.getPackageInfo(GameRun.app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        assertTrue(requested.contains(Manifest.permission.C2D_MESSAGE));
    }

    @Test
    public void tracesReachAnalyticsWithTheirValues() throws Exception {
        GameActivity.TraceFriendCount(12);
        GameActivity.TraceLevelUp(7);
        GameActivity.TraceEvent("quest", "done", "q1", "count", 2.5, 7);
        GameActivity.TracePurchase("gem_100", 1f, 0.99f, "USD", 100);
        GameActivity.TraceMoneyAcquisition("gold", "G", 50, 7);
        GameActivity.TraceMoneyConsumption("gold", "G", 20, 7);
        // Pausing is what should log traceDeactivation.
        GameRun.controller.pause();

        // Each expected line fixes how arguments print: 1f prints as 1.0, and the money amounts 50
        // and 20 print as 50.0 and 20.0, so they pass through a floating type. traceActivation
        // comes from the resume in launch.
        for (String line : new String[] {"traceFriendCount 12", "traceLevelUp 7", "traceEvent quest, done, q1, count, 2.5, 7",
                "tracePurchase gem_100, 1.0, 0.99, USD, 100", "traceMoneyAcquisition gold, G, 50.0, 7",
                "traceMoneyConsumption gold, G, 20.0, 7", "traceActivation", "traceDeactivation"}) {
            assertTrue(line, GameRun.logged("GameAnalytics", line));
        }
    }
}
