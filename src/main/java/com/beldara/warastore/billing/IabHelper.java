/*
 * Binds to the Play Store billing service, checks that version 3 in-app billing is supported, then
 * lets the app buy, list and consume items. startSetup must finish with success before
 * launchPurchaseFlow does anything. The purchase result comes back through the activity, which
 * hands it to handleActivityResult. Inventory queries and consumes go to one worker thread in
 * order and report back through a main-thread Handler. Every purchase JSON is checked by
 * verifyPurchase against the key given to the constructor, and mAsyncInProgress covers the span
 * from each operation's start to its listener call.
 */
package com.beldara.warastore.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Google Play in-app billing (API 3, "inapp" items) through the Play Store's billing service.
 * Queries and consumes run one at a time off the UI thread; their listeners are called on it.
 * Every purchase's JSON must verify (SHA1withRSA) against the base64 public key given here.
 */
public class IabHelper {
    static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The negative codes come only from this helper and mark failures on the app's side; 0 and 3
     * are the values it compares against the store's answers.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Every call to the service passes this version and the inapp item type.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        /**
         * Unlike the purchase listener, this one takes the purchase first and the result second.
         */
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    // Set while a purchase, query or consume is under way; callers start no other purchase then.
    public boolean mAsyncInProgress = false;

    private boolean mDebugLog = false;
    /**
     * True only after isBillingSupported answered 0; launchPurchaseFlow refuses to start without
     * it, and dispose clears it.
     */
    private boolean mSetupDone = false;
    /**
     * Once set, a late service connection, newly queued work and pending main-thread callbacks all
     * return without doing anything.
     */
    private boolean mDisposed = false;
    private Context mContext;
    private final String mSignatureBase64;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * The request code of the purchase screen in flight; handleActivityResult matches it and
     * clears mPurchaseListener so each result is delivered once.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Bound to the main looper, so listeners of queued work run on the UI thread whichever thread
     * finished the work.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so queries and consumes run strictly in the order they were queued and never at
     * the same time.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context outlives any single activity, and dispose unbinds through the
        // same context that startSetup bound with.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Reports either at once, when the service can't be found or bound, or later from
     * onServiceConnected.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // If dispose ran before the connection arrived, the listener is never called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as unavailable, so a null interface reports code 3 instead of success.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Error checking for billing v3 support."));
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which bindService requires on newer
        // Android versions, and limits the bind to that one package.
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        // Checking first that some service answers the intent means bindService is tried only when
        // there is one; the chain stops at the first failing test.
        if (services == null || services.isEmpty() || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Afterwards the helper can't be used again, because the context is gone and the worker is
     * shut down. Work already queued still runs, but post drops its result because mDisposed is
     * set.
     */
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        if (mServiceConn != null && mContext != null && mService != null) {
            mContext.unbindService(mServiceConn);
        }
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
        mWorker.shutdown();
    }

    /**
     * On every early failure the listener is called right away with a null purchase and
     * mAsyncInProgress is cleared; on success the flag stays set until handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        if (!mSetupDone) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up."), null);
            return;
        }
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle.get("RESPONSE_CODE"));
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The outcome reaches this helper only if the calling activity forwards its
            // onActivityResult arguments, with the same request code, to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            Log.e(TAG, "launchPurchaseFlow: " + e);
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * Returns false when the result belongs to some other request or no purchase is waiting, so
     * the activity can handle it itself; otherwise the listener gets exactly one outcome.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        flagEndAsync();
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any listener call, so a second result with the same code is ignored, and
        // a purchase started from inside the listener keeps its own listener.
        mPurchaseListener = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
            return true;
        }
        // With no extras the code is null, which getResponseCode reads as OK, so the purchase data
        // then decides the outcome.
        int response = getResponseCode(data.getExtras() == null ? null : data.getExtras().get("RESPONSE_CODE"));
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
            return true;
        }
        Purchase purchase;
        try {
            // Parsed before verifying so that a verification failure can name the sku and still
            // hand the caller the purchase; JSON that can't be parsed ends as
            // IABHELPER_BAD_RESPONSE.
            purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
        } catch (Exception e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
            return true;
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // The flag is set on the caller's thread before the work is queued, so a check made right
        // after this call already sees it; post clears it.
        flagStartAsync("refresh inventory");
        runAsync(new Runnable() {
            @Override
            public void run() {
                Inventory inv = new Inventory();
                IabResult result = queryPurchases(inv);
                post(result, inv, listener, null, null);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        flagStartAsync("consume");
        runAsync(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // The store identifies the purchase by its token, and its response code,
                    // success or not, goes to the listener unchanged.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. " + purchase);
                }
                post(result, null, null, purchase, listener);
            }
        });
    }

    /**
     * Public so that callers can clear the flag themselves; the helper also clears it in post and
     * on each way a purchase ends.
     */
    public void flagEndAsync() {
        logDebug("Ending async operation.");
        mAsyncInProgress = false;
    }

    private void flagStartAsync(String operation) {
        logDebug("Starting async operation: " + operation);
        mAsyncInProgress = true;
    }

    private void runAsync(Runnable work) {
        // A shut-down executor rejects new work, so after dispose the task is dropped here and its
        // listener is never called.
        if (mDisposed) return;
        mWorker.execute(work);
    }

    // Ends the async state and calls the listener on the UI thread, unless the helper was disposed.
    private void post(final IabResult result, final Inventory inv, final QueryInventoryFinishedListener queryListener,
                      final Purchase purchase, final OnConsumeFinishedListener consumeListener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread, so a dispose that runs between the work finishing
                // and this callback still stops the listener.
                if (mDisposed) return;
                flagEndAsync();
                if (queryListener != null) queryListener.onQueryInventoryFinished(result, inv);
                if (consumeListener != null) consumeListener.onConsumeFinished(purchase, result);
            }
        });
    }

    // Owned purchases, every page of them; one whose signature does not verify is left out.
    private IabResult queryPurchases(Inventory inv) {
        // Null asks for the first page, and each page's INAPP_CONTINUATION_TOKEN asks for the
        // next; an empty or missing token ends the loop. With a token "t" and then none,
        // getPurchases runs twice.
        String continueToken = null;
        try {
            do {
                Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                int response = getResponseCode(ownedItems.get("RESPONSE_CODE"));
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // A page without a purchase list adds nothing, but its continuation token is still
                // read. Data and signature lists are paired by index.
                for (int i = 0; purchaseDataList != null && i < purchaseDataList.size(); ++i) {
                    if (verifyPurchase(mSignatureBase64, purchaseDataList.get(i), signatureList.get(i))) {
                        inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
                    } else {
                        Log.w(TAG, "Purchase signature verification FAILED. Not adding item: " + purchaseDataList.get(i));
                    }
                }
                continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continueToken));
        } catch (Exception e) {
            // Any exception, including one on a later page, returns a failure while purchases from
            // earlier pages stay in inv.
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    // A missing code means OK; the store may give it as an int or a long.
    static int getResponseCode(Object code) {
        // For example, Integer 0 or Long 7L give 0 and 7, while a String "0" gives
        // IABHELPER_BAD_RESPONSE, -1002.
        if (code == null) return BILLING_RESPONSE_RESULT_OK;
        if (code instanceof Number) return ((Number) code).intValue();
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * Used both for the purchase just made and for each owned item; it never throws, and every
     * problem becomes false.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // With an empty key every purchase fails here, so nothing is bought or restored.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is the base64 form of an X.509-encoded RSA public key, the form
            // PublicKey.getEncoded returns and the tests pass in.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // Verification runs over the UTF-8 bytes of the exact JSON string, so any change to
            // that text, even in spacing, makes it fail.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Bad base64, a malformed key and a signature that doesn't match all land here and
            // return false.
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
