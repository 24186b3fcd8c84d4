/*
 * Drives the game's billing calls under Robolectric against a fake Play Store installed for each
 * test, and checks what the game is told through GameRun.game(). Each test builds its own RSA key
 * pair. The store signs with the private key given to store.sell and the helper checks with the
 * public one, so a mismatch must end in purchaseFailed(). The tests cover consumption,
 * cancellation, a foreign payload, a wrong key, restoring on recreation and a missing billing
 * service.
 */
package com.beldara.warastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import com.beldara.warastore.host.PlayStore;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private PlayStore store;
    private GameActivity activity;

    /**
     * A fresh 1024-bit pair on every call, so two calls give unrelated keys.
     */
    static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.genKeyPair();
    }

    static String base64(KeyPair keys) {
        // NO_WRAP keeps the key on one line, in the X.509 form that verifyPurchase decodes.
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    @Before
    public void start() throws Exception {
        store = PlayStore.install(RuntimeEnvironment.getApplication());
        activity = GameRun.launch();
    }

    private void setUp(String key) throws Exception {
        GameActivity.SetUpIABHelper(key);
        // Setup counts as done only once the game has logged a successful inventory query.
        GameRun.until(() -> GameRun.logged("WaraStore_MOBILE", "Query inventory was successful"));
    }

    /**
     * Returns the newest game call made after the purchase screen was answered.
     */
    private String buy(String userId, String sku) throws Exception {
        final int before = GameRun.game().size();
        GameActivity.RequestBilling(userId, sku);
        store.answerPurchaseScreen(activity);
        GameRun.until(() -> GameRun.game().size() > before);
        List<String> game = GameRun.game();
        return game.get(game.size() - 1);
    }

    @Test
    public void paidPurchaseIsConsumedThenReported() throws Exception {
        KeyPair keys = keys();
        store.sell(keys.getPrivate());
        setUp(base64(keys));

        String call = buy("u1", "gem_100");

        assertTrue(call, call.startsWith("purchaseSuccess({") && call.endsWith(", gem_100)"));
        assertTrue(call.contains("\"developerPayload\":\"u1\""));
        // After success the store no longer owns gem_100, so the purchase was consumed.
        assertFalse(store.owns("gem_100"));
    }

    @Test
    public void cancelledPurchaseFailsAndTheNextOneStarts() throws Exception {
        setUp(base64(keys()));

        assertEquals("purchaseFailed()", buy("u1", "gem_100"));
        // The flag is expected to be clear after a failure, and the second buy must fail the same
        // way.
        assertFalse(GameActivity.mHelper.mAsyncInProgress);
        assertEquals("purchaseFailed()", buy("u1", "gem_100"));
    }

    @Test
    public void purchaseForAnotherPayloadFailsAndIsNotConsumed() throws Exception {
        KeyPair keys = keys();
        store.sell(keys.getPrivate());
        setUp(base64(keys));
        GameActivity.RequestBilling("u1", "gem_100");
        // The payload is changed after the request but before the answer, so the returned purchase
        // carries u1 while s_developerPayload holds u2.
        GameActivity.s_developerPayload = "u2";
        store.answerPurchaseScreen(activity);
        GameRun.until(() -> !GameRun.game().isEmpty());

        assertEquals("[purchaseFailed()]", GameRun.game().toString());
        assertTrue(store.owns("gem_100"));
    }

    @Test
    public void purchaseSignedWithAnotherKeyFails() throws Exception {
        store.sell(keys().getPrivate());
        // A second keys() call gives the helper a public key unrelated to the signing key.
        setUp(base64(keys()));

        assertEquals("purchaseFailed()", buy("u1", "gem_100"));
    }

    @Test
    public void ownedPurchaseIsRestoredWhenResumeSetsBillingUpAgain() throws Exception {
        KeyPair keys = keys();
        store.sell(keys.getPrivate());
        setUp(base64(keys));
        // Destroying the activity is expected to drop the helper; a purchase owned in the meantime
        // must be reported and consumed once a new activity sets billing up.
        GameRun.controller.pause().stop().destroy();
        assertNull(GameActivity.mHelper);
        store.own("gem_100", "u1");

        GameRun.controller = org.robolectric.Robolectric.buildActivity(GameActivity.class).setup();
        GameRun.until(() -> !GameRun.game().isEmpty());

        assertTrue(GameRun.game().get(0).startsWith("purchaseSuccess({"));
        assertFalse(store.owns("gem_100"));
    }

    @Test
    public void withoutBillingServiceSetupFailsQuietly() throws Exception {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Removing the resolver entry makes queryIntentServices find nothing, so startSetup
        // reports unavailable at once.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(bind, "com.android.vending");
        GameActivity.SetUpIABHelper(base64(keys()));
        GameRun.until(() -> GameRun.logged("WaraStore_MOBILE", "Setup finished."));

        assertFalse(GameRun.logged("WaraStore_MOBILE", "Setup successful"));
    }
}
