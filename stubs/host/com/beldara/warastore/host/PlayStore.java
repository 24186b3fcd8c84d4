// Host side of the runs and tests, not shipped: stands in for the Play Store's billing service.
// It answers unpaid (its purchase screen comes back cancelled) unless a test's own call to sell()
// makes it sell, signing each purchase with that test's key.
package com.beldara.warastore.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

public class PlayStore extends IInAppBillingService.Stub {
    private final Application app;
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private PrivateKey sellerKey;
    private String buySku, buyPayload;
    private int orders;

    private PlayStore(Application app) {
        this.app = app;
    }

    // Puts the store on the device: its billing service resolves and binds to this object.
    public static PlayStore install(Application app) {
        PlayStore store = new PlayStore(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", info.serviceInfo.name), store);
        return store;
    }

    // A test's own call: from now on the store sells, signing with this key.
    public void sell(PrivateKey key) {
        sellerKey = key;
    }

    // A test's own call: the user already owns sku, bought earlier and not consumed.
    public void own(String sku, String payload) throws Exception {
        record(sku, payload);
    }

    public boolean owns(String sku) {
        for (String[] purchase : owned.values()) {
            if (purchase[0].contains("\"productId\":\"" + sku + "\"")) return true;
        }
        return false;
    }

    // The store's purchase screen, answered: its result goes to the activity that opened it.
    public void answerPurchaseScreen(Activity activity) throws Exception {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (sellerKey == null) {
            shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
            return;
        }
        String[] purchase = record(buySku, buyPayload);
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]));
    }

    private String[] record(String sku, String payload) throws Exception {
        String token = "token-" + (++orders);
        String json = new JSONObject().put("orderId", "GPA." + orders).put("packageName", app.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", payload).put("purchaseToken", token).toString();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(sellerKey);
        signature.update(json.getBytes("UTF-8"));
        String[] purchase = {json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP)};
        owned.put(token, purchase);
        return purchase;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only inapp is reported as supported; the Play Store's billing service also reports subs
        // as supported where the device allows it.
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        buySku = sku;
        buyPayload = developerPayload;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle bundle = new Bundle();
        // This is always 0, even for a sku already owned, where the Play Store answers 7 (item
        // already owned).
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Every owned purchase comes back in one reply, whatever the type, with no continuation
        // token; the Play Store pages long lists with INAPP_CONTINUATION_TOKEN.
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
