/*
 * Exercises the game's Facebook calls under Robolectric: login, logout, invites, request messages,
 * the friends list and the profile. Screens the game opens for a result are answered by hand
 * through the activity's shadow. Graph API reads go to a local GraphServer, whose received request
 * URLs are checked. Every test starts with no current access token, any server started is stopped
 * afterwards, and outcomes are read as the list of game calls from GameRun.game().
 */
package com.beldara.warastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.beldara.warastore.host.GraphServer;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.FacebookScreens;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private GameActivity activity;
    private GraphServer graph;

    @Before
    public void start() throws Exception {
        activity = GameRun.launch();
        AccessToken.setCurrentAccessToken(null);
    }

    @After
    public void stop() {
        if (graph != null) graph.stop();
    }

    static AccessToken token(String value) {
        // A token for user 42 with only public_profile; the remaining arguments are null.
        return new AccessToken(value, FacebookSdk.getApplicationId(), "42", Arrays.asList("public_profile"), null, null, null, null, null);
    }

    // The screen the game opened, answered by Facebook's side with resultCode and data.
    private void answer(int resultCode, Intent data) throws Exception {
        GameRun.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The result is delivered against the same intent that was started, so the game's result
        // handling sees it as the answer to its own request.
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
    }

    private Intent screen() throws Exception {
        GameRun.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // Peeks without removing, so a later answer() still finds the same screen.
        return shadowOf(activity).peekNextStartedActivityForResult().intent;
    }

    private void graph(int friendCount) throws Exception {
        JSONArray friends = new JSONArray();
        for (int i = 0; i < friendCount; i++) {
            friends.put(new JSONObject().put("id", "f" + i).put("name", "Friend " + i));
        }
        JSONObject picture = new JSONObject().put("data", new JSONObject().put("url", "https://pic.test/42.png"));
        // Friends are numbered from zero as f0/Friend 0, f1/Friend 1 and so on, so with 60 of them
        // the last is f59/Friend 59.
        graph = new GraphServer(new JSONObject().put("id", "42").put("name", "Me Myself").put("picture", picture), friends);
        // Graph calls in these tests use this token, set directly instead of through a login.
        GameActivity.FBaccessToken = token("graph-token");
    }

    private void untilGame(String call) throws Exception {
        GameRun.until(() -> GameRun.game().contains(call));
    }

    @Test
    public void loginWithDialogThenWithCachedToken() throws Exception {
        GameActivity.Login(true);
        Intent screen = screen();
        assertTrue(screen.getComponent().getClassName().endsWith("FacebookActivity"));
        // A successful dialog login reports 1 and the token's string.
        answer(Activity.RESULT_OK, FacebookScreens.loginResult(screen, token("fb-token")));
        untilGame("LoginResult(1, fb-token)");

        // Login(false), with no dialog, is expected to report the same cached token.
        GameActivity.Login(false);
        GameRun.until(() -> GameRun.game().size() == 2);
        assertEquals(Arrays.asList("LoginResult(1, fb-token)", "LoginResult(1, fb-token)"), GameRun.game());
    }

    @Test
    public void cancelledLoginAndNoCachedTokenGiveZero() throws Exception {
        GameActivity.Login(true);
        answer(Activity.RESULT_CANCELED, null);
        // A cancel reports 0 with an empty token and shows a toast.
        untilGame("LoginResult(0, )");
        assertEquals("Login Cancel", ShadowToast.getTextOfLatestToast());

        GameActivity.Login(false);
        GameRun.until(() -> GameRun.game().size() == 2);
        assertEquals(Arrays.asList("LoginResult(0, )", "LoginResult(0, )"), GameRun.game());
    }

    @Test
    public void logoutDropsTheTokenAndRestarts() throws Exception {
        AccessToken.setCurrentAccessToken(token("fb-token"));
        GameActivity.Logout();
        // Logout is expected to clear the current token and ask the game to restart.
        untilGame("Restart()");
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void invitedFriendsReachTheGameThenTheRequest() throws Exception {
        GameActivity.ShowInviteFriendsFB();
        answer(Activity.RESULT_OK, FacebookScreens.requestResult(screen(), "req-1", "1001", "1002"));
        untilGame("FbRequestInviteFriends()");
        // Each invited id is reported on its own and in order, before the single
        // FbRequestInviteFriends() call.
        assertEquals(Arrays.asList("FbAddInviteFriend(1001)", "FbAddInviteFriend(1002)", "FbRequestInviteFriends()"), GameRun.game());

        GameActivity.ShowInviteFriendsFB();
        answer(Activity.RESULT_CANCELED, null);
        // A cancelled invite adds no game calls.
        assertEquals(3, GameRun.game().size());
    }

    @Test
    public void friendsListComesInPagesOf25() throws Exception {
        graph(60);
        GameActivity.GetFriendsForKakao();
        untilGame("EndFriendForKakao()");

        List<String> game = GameRun.game();
        // Pages of 25 split 60 friends as 25, 25 and 10, so there are three requests and the third
        // is at offset 50. The 60 AddFriendForKakao calls plus the final EndFriendForKakao() make
        // 61, with f59 at index 59.
        assertEquals(61, game.size());
        assertEquals("AddFriendForKakao(f59, Friend 59)", game.get(59));
        assertEquals(3, graph.requests.size());
        assertTrue(graph.requests.get(2).contains("offset=50"));
    }

    @Test
    public void friendsListOfExactly50EndsOnAnEmptyPage() throws Exception {
        graph(50);
        GameActivity.GetFriendsForKakao();
        untilGame("EndFriendForKakao()");

        // With 50 friends two full pages arrive, and only a third request, which finds no more
        // friends, ends the list; 50 adds plus the end call make 51.
        assertEquals(51, GameRun.game().size());
        assertEquals(3, graph.requests.size());
    }

    @Test
    public void requestMessageGoesToTheFriend() throws Exception {
        GameActivity.ShowFBRequest("1001", "Gift", "A gift for you");
        Intent screen = screen();
        String params = String.valueOf(screen.getExtras());
        // The target id, title and message are all expected among the extras of the screen the
        // game opens.
        assertTrue(params, params.contains("1001") && params.contains("Gift") && params.contains("A gift for you"));
        answer(Activity.RESULT_OK, FacebookScreens.requestResult(screen, "req-2", "1001"));
        // A sent request reports 0 and a cancelled one reports 1.
        untilGame("ReceiveMessageFromKakao(0)");

        GameActivity.ShowFBRequest("1001", "Gift", "Again");
        answer(Activity.RESULT_CANCELED, null);
        untilGame("ReceiveMessageFromKakao(1)");
    }

    @Test
    public void myProfileComesFromTheGraph() throws Exception {
        graph(0);
        GameActivity.GetMyProfile();
        untilGame("SetMyProfile(42, Me Myself, https://pic.test/42.png)");
        // %2C is the URL-encoded comma, so the profile read asks for the fields id, name and
        // picture.
        assertTrue(graph.requests.get(0).contains("fields=id%2Cname%2Cpicture"));
    }

    @Test
    public void failedGraphRequestsEndTheListAndStillSetTheProfile() throws Exception {
        GameActivity.FBaccessToken = token("graph-token");
        // No Graph server answers: both requests fail.
        GameActivity.GetFriendsForKakao();
        untilGame("EndFriendForKakao()");
        GameActivity.GetMyProfile();
        GameRun.until(() -> GameRun.game().size() == 2);
        // Even with no server to answer, the friends list still ends and a SetMyProfile call still
        // arrives.
        assertTrue(GameRun.game().get(1).startsWith("SetMyProfile("));
    }
}
