/*
 * Robolectric checks of the launch path. With a network, start initialises analytics, logs the
 * push token and adds a LinearLayout on top of the content view; without any network, it shows a
 * toast and stops before any of that.
 */
package com.beldara.warastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsTheGameWithNetwork() throws Exception {
        GameActivity activity = GameRun.launch();

        assertTrue(GameRun.logged("WaraStore_MOBILE", "Toast Analytics Initialize Ok"));
        assertTrue(GameRun.logged("WaraStore_MOBILE", "push token: " + GameActivity.pushToken));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The layout the activity adds must be the topmost child of the content view.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof LinearLayout);
        assertTrue(GameRun.logged("GameAnalytics", "traceActivation"));
    }

    @Test
    public void withoutNetworkTheToastShowsAndStartStops() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) GameRun.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null info for both mobile and wifi leaves the device with no network at all.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

        GameActivity activity = GameRun.launch();

        assertTrue(ShadowToast.getTextOfLatestToast().contains("4G/3G"));
        // The missing initialise line shows that start returned before analytics.
        assertFalse(GameRun.logged("WaraStore_MOBILE", "Toast Analytics"));
        // Likewise, no clipboard manager was fetched and nothing was added to the content view.
        assertNull(activity.getClipBoardManager());
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }
}
