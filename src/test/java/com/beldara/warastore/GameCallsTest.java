/*
 * Checks the game's remaining device calls under Robolectric: version reporting, clipboard, error
 * alert, store links, the web view layer, image downloads, process kill, and the state kept by the
 * messaging and payment calls. The image tests serve files from a local HTTP server on a free
 * port. Results are read from GameRun.game() or from the activity's shadows.
 */
package com.beldara.warastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {
    private GameActivity activity;

    @Before
    public void start() throws Exception {
        activity = GameRun.launch();
    }

    @Test
    public void versionClipboardAlertAndStoreUrl() throws Exception {
        GameActivity.GetVersion();
        // The version call is expected to report the app version together with the MAC address
        // that getMACAddress gives for wlan0.
        assertEquals(Arrays.asList("SetVersion(1.0.55, " + GameActivity.getMACAddress("wlan0") + ")"), GameRun.game());

        GameActivity.CopyClipBoard("invite code 42");
        ClipboardManager clipboard = (ClipboardManager) GameRun.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The alert uses the fixed title checked below and ends its message with the error code in
        // parentheses.
        activity.ShowErrorAlert("E17");
        GameRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("打工吧! 便利商店", alert.getTitle().toString());
        assertTrue(alert.getMessage().toString().endsWith("(E17)"));

        // The link is expected to open as a plain ACTION_VIEW with the URL unchanged.
        GameActivity.MoveToStoreURL("market://details?id=com.beldara.warastore");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.beldara.warastore", started.getDataString());
    }

    @Test
    public void webViewShowsLoadsGoesBackAndSwallowsKeysUntilRemoved() throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The web view layer is the last child of the content view, and the web view becomes its
        // first child.
        LinearLayout layer = (LinearLayout) content.getChildAt(content.getChildCount() - 1);
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        // Before any web view is shown, key presses are not consumed.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, key));

        activity.displayWebView(10, 20, 300, 200);
        activity.updateURL("http://127.0.0.1:9/event.html");
        WebView web = (WebView) layer.getChildAt(0);
        // With history reported, the activity's goBack is expected to call the web view's goBack
        // exactly once.
        shadowOf(web).setCanGoBack(true);
        activity.goBack();
        GameRun.until(() -> true);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) web.getLayoutParams();
        // The x, y, width and height given to displayWebView end up as the left margin, top
        // margin, width and height.
        assertEquals(Arrays.asList(10, 20, 300, 200), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        assertEquals("http://127.0.0.1:9/event.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // While the web view is shown, key presses are consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, key));

        activity.removeWebView();
        GameRun.until(() -> true);
        assertEquals(0, layer.getChildCount());
        // After removeWebView the layer is empty and keys pass through again.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, key));
    }

    private HttpServer images() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/old.png")) {
                // /old.png answers 302 pointing to /icon.png, which returns four bytes, and any
                // other path gets 404; a length of -1 sends the headers with no body.
                exchange.getResponseHeaders().add("Location", "/icon.png");
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/icon.png")) {
                exchange.sendResponseHeaders(200, 4);
                exchange.getResponseBody().write(new byte[] {1, 2, 3, 4});
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void loadImageSendsTheBytes() throws Exception {
        HttpServer server = images();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";
        GameActivity.loadImage(url);
        GameRun.until(() -> !GameRun.game().isEmpty());
        server.stop(0);

        // The game gets the URL it asked for and the byte count.
        assertEquals(Arrays.asList("SetImageData(" + url + ", 4 bytes)"), GameRun.game());
    }

    @Test
    public void loadImageFollowsOneRedirectUnderTheFirstUrlAndFailuresSendNothing() throws Exception {
        HttpServer server = images();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        GameActivity.loadImage(base + "/missing.png");
        GameActivity.loadImage(base + "/old.png");
        GameRun.until(() -> !GameRun.game().isEmpty());
        server.stop(0);

        // The 404 produces no call at all, and the redirected image is reported under the first
        // URL, /old.png, not /icon.png.
        assertEquals(Arrays.asList("SetImageData(" + base + "/old.png, 4 bytes)"), GameRun.game());
    }

    @Test
    public void killProcessKillsThisProcess() {
        GameActivity.KillProcess();
        // KillProcess is expected to kill the test's own process id.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void kakaoAndPaymentCallsKeepTheirState() {
        GameActivity.SendTemplateMessageForKakao("u7", "Ann", "hello", "http://img");
        // The call stores the receiver id and the template, plus a meta map whose sender_name is
        // the sender.
        assertEquals("u7 hello Ann", GameActivity.s_sendMessgaeUID + " " + GameActivity.s_sendMessageTemplate + " "
                + GameActivity.s_templateMetaInfo.get("sender_name"));
        assertEquals(4, GameActivity.s_templateMetaInfo.size());
        // With an empty sender name and image URL the meta map ends up empty rather than holding
        // blank entries.
        GameActivity.SendTemplateMessageForKakao("u8", "", "hi", "");
        assertTrue(GameActivity.s_templateMetaInfo.isEmpty());

        // RequestPayment returns true, and RequestPaymentGift keeps the gift's product id.
        assertTrue(GameActivity.RequestPayment("gem_100"));
        GameActivity.RequestPaymentGift("gem_200", "f1");
        assertEquals("gem_200", GameActivity.s_giftProductID);
    }
}
