/*
 * Hosts a Cocos2d-x game and connects its native code to Android services: Google Play in-app
 * billing through IabHelper, Facebook login, friend paging, invites and game requests, a Firebase
 * push token, local alarm notifications, an overlay WebView, the clipboard, image downloads and
 * GameAnalytics tracing. Native code calls the static methods, which reach the activity through
 * s_instance, so they depend on onCreate having run. Results go back through native methods,
 * mostly posted with runOnGLThread so the game gets them on its GL thread. A purchase runs from
 * RequestBilling through onActivityResult to the purchase listener, then the consume listener, and
 * ends in native purchaseSuccess. Facebook results are routed in onActivityResult by request code
 * to the matching CallbackManager.
 */
package com.beldara.warastore;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.beldara.warastore.billing.IabHelper;
import com.beldara.warastore.billing.IabResult;
import com.beldara.warastore.billing.Inventory;
import com.beldara.warastore.billing.Purchase;
import com.pushmsg.sypj.Utils;
import com.pridalio.android.analytics.GameAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends Cocos2dxActivity {

    private static final String TAG = "WaraStore_MOBILE";

    /**
     * Shared billing helper. It is null until SetUpIABHelper builds it and null again after
     * onDestroy, and every billing listener returns early while it is null, so results that arrive
     * after teardown are dropped.
     */
    static IabHelper mHelper;
    static String base64EncodedPublicKey;
    /**
     * User id last sent as developer payload to launchPurchaseFlow; verifyDeveloperPayload
     * compares each finished purchase against it, and a later RequestBilling overwrites it.
     */
    static String s_developerPayload;
    /**
     * Request code for the purchase activity; onActivityResult hands only results with this code
     * to mHelper.
     */
    public static final int RC_REQUEST = 10001;

    public static final int ANDROID_BUILD_GINGERBREAD = 9;
    public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;

    /**
     * Token saved by the last successful login check; GetFriendsList and GetMyProfile send their
     * Graph requests with it.
     */
    public static AccessToken FBaccessToken;
    /**
     * Each flow gets its own callback manager, created lazily on first use and reused afterwards.
     */
    public static CallbackManager FBcallbackLogin, FBcallbackInvite, FBcallbackRequest;
    public static int FBcallbackLoginCode, FBcallbackRequestCode;
    /**
     * Invite and targeted request dialogs share FBcallbackRequestCode, so this flag tells
     * onActivityResult whether the result belongs to FBcallbackInvite or FBcallbackRequest.
     */
    public static boolean FBisRequestInvite;

    /**
     * Filled from Firebase in onCreate and forwarded unchanged by getPushToken; it stays empty
     * when onCreate returns early, and it can be null when Firebase has not generated a token yet.
     */
    public static String pushToken = "";
    public static String FiveRocksAppID = "";
    public static String FiveRocksAppKey = "";

    /**
     * Profile fields written by GetMyProfile; when a response fails to parse they keep whatever
     * they held before, starting from empty.
     */
    public static String s_user_id = "";
    public static String s_user_nickname = "";
    public static String s_user_thumbnail = "";
    public static String s_user_hsp = "";


    /**
     * Own process id, captured in onCreate and used by KillProcess.
     */
    public static int s_process_id;
    /**
     * The single activity every static entry point works on; assigned in onCreate and not cleared
     * in onDestroy.
     */
    private static GameActivity s_instance;
    private Activity activity_;
    static String m_receipt;

    static {
        // Loads the native game library when the class is initialized, which has to happen before
        // any native method declared below can be called.
        System.loadLibrary("game");
    }

    /**
     * 6.0以上版本 权限检查
     */
    public void initPermision(Context context) {
        // requestPermissions only starts the prompt and returns, so initTui on the Utils singleton
        // runs right away, before the user has answered.
        checkPermision();
        Utils.getInstance(context).initTui();
    }

    public void checkPermision() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permission = new String[]{Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            for (int i = 0; i < permission.length; i++) {
                // Both permissions are requested together, once, with request code 1 when one of
                // them is missing. Below API 23 nothing is asked.
                if (ContextCompat.checkSelfPermission(GameActivity.this, permission[i]) != PackageManager.PERMISSION_GRANTED) {
                    // 申请权限
                    ActivityCompat.requestPermissions(GameActivity.this, permission, 1);
                    break;
                }
            }
        }
    }

    /**
     * Both accessors return the same s_instance; getJavaActivity only differs in being typed as
     * Object.
     */
    public static GameActivity Instance() {
        return s_instance;
    }

    public static Object getJavaActivity() {
        return s_instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate, so the permission prompt and the Utils setup start before
        // the base activity initializes.
        initPermision(this);

        super.onCreate(savedInstanceState);

        // Static entry points dereference s_instance, so they depend on this assignment.
        s_instance = this;

        s_process_id = android.os.Process.myPid();

        activity_ = this;
        // With neither Wi-Fi nor mobile data connected, a long toast is shown and all setup below
        // is skipped: no push token, Facebook SDK, analytics, web layout, clipboard manager or
        // Facebook request codes.
        if (!IsWifiAvailable(activity_) && !Is3GAvailable(activity_)) {
            Toast.makeText(this, "            目前網路訊號不穩定\n請重新確認 4G/3G 或 WIFI連線狀態", Toast.LENGTH_LONG).show();
            return;
        }

        //Get generated push tokens
        pushToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "push token: " + pushToken);

        // The Facebook SDK is initialized here, before any login, Graph request or dialog from the
        // static methods uses it.
        FacebookSdk.sdkInitialize(this.getApplicationContext());

        int code = GameAnalytics.initializeSdk(getApplicationContext()
                , getString(R.string.toast_app_key)
                , getString(R.string.toast_company_id)
                , "1.0.55", false);
        // initializeSdk returns 0 on success; any other code is turned into text by
        // getResultMessage. Both branches log at error level.
        if (code != 0) {
            Log.e(TAG, "Toast Analytics error : " + GameAnalytics.getResultMessage(code));
        } else {
            Log.e(TAG, "Toast Analytics Initialize Ok ");
        }

        // A full-screen LinearLayout laid over the game view; displayWebView adds its WebView into
        // this layout and positions it with margins.
        m_webLayout = new LinearLayout(this);
        s_instance.addContentView(m_webLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this._clipboardMgr = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);


        // Request codes the Facebook SDK uses when it starts its login and game-request
        // activities; onActivityResult compares incoming codes against them.
        FBcallbackLoginCode = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
        FBcallbackRequestCode = CallbackManagerImpl.RequestCodeOffset.GameRequest.toRequestCode();

    }

    //WIFI를 사용할수 있는가를 확인하는 함수
    public boolean IsWifiAvailable(Context context) {

        ConnectivityManager mConnect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnect == null) {
            return false;
        } else {
            try {
                // Connected means both available and connected. A missing service or any
                // exception, including the null NetworkInfo returned for a network type the device
                // lacks, yields false.
                NetworkInfo mWifi = mConnect.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (mWifi.isAvailable() && mWifi.isConnected()) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
    }


    public boolean Is3GAvailable(Context context) {

        ConnectivityManager mConnect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnect == null) {
            return false;
        } else {
            try {
                // Same test as IsWifiAvailable but for TYPE_MOBILE, so the onCreate check passes
                // when either network is connected.
                NetworkInfo mMobile = mConnect.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mMobile.isAvailable() && mMobile.isConnected()) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
    }


    public static void GetVersion() {
        // Sends a fixed version string and the wlan0 hardware address, or an empty string when
        // none is found, to native SetVersion.
        SetVersion("1.0.55", getMACAddress("wlan0"));
    }

    public static void getPushToken() {
        // Forwards whatever onCreate stored, so calling it when onCreate returned early sends the
        // initial empty string.
        SetPushToken(GameActivity.pushToken);
    }

    public static String getMACAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // A null name accepts the first interface; otherwise interfaces whose names
                // differ, ignoring case, are skipped. The first accepted interface decides the
                // result, and one without a hardware address returns empty at once.
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";
                StringBuilder buf = new StringBuilder();
                for (int idx = 0; idx < mac.length; idx++) {
                    // Each byte becomes two uppercase hex digits and a colon, negative bytes
                    // included; six bytes give 18 characters, and dropping the last colon leaves
                    // 17, as in 0A:1B:2C:3D:4E:5F.
                    buf.append(String.format("%02X:", mac[idx]));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString();
            }
        } catch (Exception ex) {
        } // for now eat exceptions
        // Reached when no interface matches or enumeration throws.
        return "";

    }

    private LinearLayout m_webLayout;
    private WebView m_webView = null;
    private ClipboardManager _clipboardMgr = null;


    public ClipboardManager getClipBoardManager() {
        return this._clipboardMgr;
    }

    @SuppressLint("NewApi")
    public static void CopyClipBoard(String content) {
        Log.d(TAG, "CopyClipBoard - content : " + content);
        // Below API 11 the older setText call is used; newer versions set a plain-text ClipData
        // labelled Clip as the primary clip. Both go through the manager captured in onCreate.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            s_instance.getClipBoardManager().setText(content);
        } else {
            ClipData clip = ClipData.newPlainText("Clip", content);
            s_instance.getClipBoardManager().setPrimaryClip(clip);
        }
    }

    ///////////////////////////////////////
    /////////////////구글 빌링///////////////////
    /////////////////////////////////////
    static void SetUpIABHelper(String key) {
        // Only a call made while mHelper is null builds a helper; later keys are ignored until
        // onDestroy clears it. Setup finishes asynchronously, and on success the inventory query
        // consumes leftover purchases.
        if (mHelper == null) {
            base64EncodedPublicKey = key;
            Log.d(TAG, "public key : " + base64EncodedPublicKey);

            mHelper = new IabHelper(s_instance, base64EncodedPublicKey);
            mHelper.enableDebugLogging(false);
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "Setup finished.");
                    if (!result.isSuccess()) {return;}
                    // Drops the result when onDestroy disposed the helper while setup was still
                    // running.
                    if (mHelper == null){return;}
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            });
        }
    }

    public static void SetPublicKey(String key) {
        Log.d(TAG, "SetPublicKey : " + key);
        // Only stores the key; the helper is built on the next onResume while mHelper is still
        // null.
        base64EncodedPublicKey = key;
    }

    public static void RequestBilling(String userId, String itemID) {
        // While the helper reports an async operation the request is dropped with only a log line,
        // and native code is told nothing; with no helper at all nothing happens either.
        if (mHelper != null && mHelper.mAsyncInProgress) {
            Log.d(TAG, "purchase is in progress");
            return;
        }

        if (mHelper != null) {
            // The user id is stored and also sent as the developer payload, so
            // verifyDeveloperPayload can match the purchase that comes back.
            s_developerPayload = userId;
            mHelper.launchPurchaseFlow(s_instance, itemID, RC_REQUEST, mPurchaseFinishedListener, userId);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (requestCode == RC_REQUEST) {
            if (mHelper == null) {
                Log.d(TAG, "IABHelper is null");
                return;
            }

            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
            else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }
        if (requestCode == FBcallbackLoginCode && FBcallbackLogin != null)
        {
            Log.d(TAG, "onActivityResult : FBcallbackLogin.onActivityResult");
            FBcallbackLogin.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == FBcallbackRequestCode )
        {
            // The flag is cleared after dispatch so a later ShowFBRequest result, which never sets
            // it, goes to FBcallbackRequest.
            if (FBisRequestInvite)
            {
                Log.d(TAG, "onActivityResult : FBcallbackInvite.onActivityResult");
                if (FBcallbackInvite != null) FBcallbackInvite.onActivityResult(requestCode, resultCode, data);
                FBisRequestInvite = false;
            }
            else
            {
                Log.d(TAG, "onActivityResult : FBcallbackRequest.onActivityResult");
                if (FBcallbackRequest != null) FBcallbackRequest.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    // We're being destroyed. It's important to dispose of the helper here!
    @Override protected void onDestroy() {
        super.onDestroy();

        // Clearing the static helper makes every billing listener ignore late callbacks and lets
        // onResume build a fresh one.
        if (mHelper != null) mHelper.dispose();

        mHelper = null;
    }

    /////////////////////////////////////
    /////////////////이벤트 커스텀/////////////////
    ///////////////////////////////////

    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            Log.d(TAG, "Query inventory finished.");
            if (mHelper == null) return;

            if (result.isFailure())
            {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }

            List<Purchase> allOwnedPurchases = inventory.getAllPurchases();

            // Every owned purchase is consumed, and each successful consumption ends in native
            // purchaseSuccess, so purchases left unconsumed earlier are delivered to the game once
            // setup completes.
            if (!allOwnedPurchases.isEmpty())
            // 구입한 아이템이 있을 때가 아닐 때와의 경우를 구분해야 한다
            {
                for (Purchase purchase : allOwnedPurchases)
                {
                    Log.d(TAG, "== " + purchase.getSku()+ " == is purchased. But not consumed. Now consuming it..");
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
            }
            else
            {
                Log.d(TAG, "Not have purchased item.");
            }

            Log.d(TAG, "Query inventory was successful.");
        }
    };

    // Callback for when a purchase is finished
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {

            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (mHelper == null) return;

            // Any failure reports purchaseFailed to native code; only user cancellation
            // additionally calls flagEndAsync on the helper.
            if (result.isFailure())
            {
                Log.d(TAG, "Purchase failed .." + result);

                purchaseFailed();

                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)
                {
                    mHelper.flagEndAsync();
                }

                return;
            }
            // A payload mismatch is handled like a failure: the purchase is not consumed and
            // native code gets purchaseFailed.
            if (!verifyDeveloperPayload(purchase))
            {
                Log.d(TAG, "Purchase failed .. Authenticity verification failed.");

                purchaseFailed();

                return;
            }
            // 소모처리

            mHelper.consumeAsync(purchase, mConsumeFinishedListener);

            Log.d(TAG, "Purchase successful.. OnJava");
        }
    };

    // Called when consumption is complete
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (mHelper == null) return;

            // A failed consumption only logs and native code hears nothing; on success it receives
            // the original JSON receipt, its signature and the SKU.
            if (result.isSuccess())
            {
                Log.d(TAG, "Consume success!");

                Log.d(TAG, "Receipt : " + purchase.getOriginalJson());
                Log.d(TAG, "Signature : " + purchase.getSignature());
                Log.d(TAG, "itemID : " + purchase.getSku());

                purchaseSuccess(purchase.getOriginalJson(), purchase.getSignature(), purchase.getSku());
            }
        }
    };

    static boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        // Null on either side counts as empty before comparing. Example: stored u42 and purchase
        // payload u42 match; stored u42 against a null payload compares u42 with empty and fails.
        String expected = s_developerPayload == null ? "" : s_developerPayload;
        String actual = payload == null ? "" : payload;

        return expected.equals(actual);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {


        // While a WebView is shown every key, Back included, is consumed here and never reaches
        // the game; removeWebView clears m_webView so keys pass through again.
        if (m_webView != null) {     // 웹뷰 표시 중에는 키 입력 막기

            return true;
        }
        return super.onKeyDown(keyCode, e);
    }

    ///////////////////////////////////////
    /////////////////이벤트 공통/////////////////
    ///////////////////////////////////////
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume start");


        // Rebuilds the helper after onDestroy cleared it, or once SetPublicKey stored a key before
        // any helper existed.
        if (mHelper == null && base64EncodedPublicKey != null ) {
            SetUpIABHelper(base64EncodedPublicKey);
        }
        // traceActivation here pairs with traceDeactivation in onPause, so each visible period is
        // reported to GameAnalytics.
        GameAnalytics.traceActivation(activity_);
        Log.d(TAG, "onResume end");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause start");

        GameAnalytics.traceDeactivation(activity_);

        Log.d(TAG, "onPause end");
    }

    public static native void purchaseSuccess(String originalReceipt, String signature, String itemcode);
    public static native void purchaseFailed();

    /**
     * Returns true and does nothing else; KillProcess calls it just before killing the process.
     */
    public boolean closePaymentService() {
        return true;
    }

    public static native void SetDeviceIdentity(String device_identity);

    private static native void OpenPopupWeb(String url);

    public static void ShowWeb(String url) {
    }

    ///////////////////////////////////////
    /////////////////로그인 관련///////////////////
    ///////////////////////////////////////
    private static native void LoginResult(int result, String token);

    /**
     * With isNeedDialog true the Facebook login UI is started and the result comes back through
     * onActivityResult and FBcallbackLogin; with false only the cached token is checked. Either
     * way native LoginResult gets 1 with the token or 0 with an empty string, on the GL thread.
     */
    public static void Login(boolean isNeedDialog) {
        Log.d(TAG, "Login Status : " + isNeedDialog);
        if (isNeedDialog) {
            if (FBcallbackLogin == null) FBcallbackLogin = CallbackManager.Factory.create();
            // The callback is registered from a runnable posted to the main looper, while
            // logInWithReadPermissions below is called at once; the login result itself arrives
            // later through onActivityResult.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoginManager.getInstance().registerCallback(FBcallbackLogin, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            GameActivity.Instance().runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    FBaccessToken = AccessToken.getCurrentAccessToken();
                                    LoginResult(1, FBaccessToken.getToken());
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                            Toast.makeText(GameActivity.Instance(), "Login Cancel", Toast.LENGTH_LONG).show();
                            GameActivity.Instance().runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoginResult(0, "");
                                }
                            });
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Toast.makeText(GameActivity.Instance(), exception.getMessage(), Toast.LENGTH_LONG).show();
                            GameActivity.Instance().runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoginResult(0, "");
                                }
                            });
                        }
                    });
                }
            }, 0);
            // Asks for the public_profile and user_friends read permissions; the friend listing in
            // GetFriendsList uses the second.
            LoginManager.getInstance().logInWithReadPermissions(s_instance, Arrays.asList("public_profile", "user_friends"));
        } else {
            Instance().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // Silent path with no UI: an existing cached token counts as logged in.
                    if (AccessToken.getCurrentAccessToken() != null) {
                        FBaccessToken = AccessToken.getCurrentAccessToken();
                        LoginResult(1, FBaccessToken.getToken());
                    } else {
                        LoginResult(0, "");
                    }
                }
            });
        }
    }

    public static void Logout() {

        Log.d(TAG, "LOGOUT");
        // Logs out of Facebook, queues native Restart on the GL thread, then removes all WebView
        // cookies; Restart runs on the other thread, so it may run before or after the cookie
        // removal.
        LoginManager.getInstance().logOut();
        Instance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Restart();
            }
        });
        CookieManager.getInstance().removeAllCookie();
    }

    private static native void Restart();

    private static native void SetAuthTicket(String authTicket);

    static native void SetFriendCount(int count);

    ///////////////////////////////////////
    /////////////////푸쉬 관련///////////////////
    ///////////////////////////////////////
    private static native void SetPushToken(String token);

    ///////////////////////////////////////
    /////////////////친구초대///////////////////
    ///////////////////////////////////////
    private static native void FbAddInviteFriend(String id);

    private static native void FbRequestInviteFriends();

    public static void ShowInviteFriendsFB() {
        if (FBcallbackInvite == null) FBcallbackInvite = CallbackManager.Factory.create();
        // Set before the dialog is shown so onActivityResult sends its result to FBcallbackInvite.
        FBisRequestInvite = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                GameRequestDialog gameRequestDialog = new GameRequestDialog(Instance());
                gameRequestDialog.registerCallback(FBcallbackInvite, new FacebookCallback<GameRequestDialog.Result>() {
                    @Override
                    public void onSuccess(GameRequestDialog.Result result) {
                        // Recipient ids are handed to native code one at a time from the dialog
                        // callback, then FbRequestInviteFriends is posted to the GL thread. Cancel
                        // and error report nothing to native code.
                        for (String id : result.getRequestRecipients()) {
                            FbAddInviteFriend(id);
                        }
                        Instance().runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                FbRequestInviteFriends();
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    }
                });
                GameRequestContent content = new GameRequestContent.Builder()
                        .setMessage("一起來玩吧")
                        .setTitle("邀請好友")
                        .build();
                gameRequestDialog.show(content);
            }
        }, 0);
    }

    /**
     * Paging state for GetFriendsList: the offset advances by the limit after each full page.
     */
    public static int g_facebook_friends_offset = 0;
    public static int g_facebook_friends_limit = 25;
    private static native void AddFriend(String id, String name, String thumbnail);

    public static void GetFriendsList() {
        Log.d(TAG, "GetFriendsList : offset - " + g_facebook_friends_offset);

        GraphRequest request = GraphRequest.newMyFriendsRequest(
                GameActivity.FBaccessToken,
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray jsonArray, GraphResponse response) {
                        try {
                            // A null array means the request failed; throwing sends it to the
                            // catch, which still ends the listing with EndFriendForKakao.
                            if (jsonArray == null) throw new JSONException(String.valueOf(response.getError()));
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String id = jsonObject.getString("id");
                                String name = jsonObject.getString("name");

                                Log.d(TAG, "add friends " +id);
                                // AddFriendForKakao is called directly from the Graph callback,
                                // while the end marker is posted to the GL thread.
                                AddFriendForKakao(id, name);
                            }

                            // A page shorter than the limit ends the listing. Example: 60 friends
                            // load as 25, 25 and 10 at offsets 0, 25 and 50, then
                            // EndFriendForKakao; with exactly 50, a third empty page ends it.
                            if (jsonArray.length() < g_facebook_friends_limit) {
                                Log.d(TAG, "end friends");
                                Instance().runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        EndFriendForKakao();
                                    }
                                });
                            } else {
                                g_facebook_friends_offset += g_facebook_friends_limit;
                                // Each further page is a new asynchronous request using the static
                                // offset, so the list is built across successive callbacks.
                                GetFriendsList();
                            }
                        } catch (JSONException e) {
                            Instance().runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    EndFriendForKakao();
                                }
                            });
                        }
                    }
                });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name");
        parameters.putInt("limit", g_facebook_friends_limit);
        parameters.putInt("offset", g_facebook_friends_offset);
        request.setParameters(parameters);
        request.executeAsync();
    }


    public static void GetFriendsForKakao() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Resets the offset before the first page so each listing starts from zero.
                g_facebook_friends_offset = 0;
                GetFriendsList();
            }
        }, 0);
    }

    private static native void AddFriendForKakao(String id, String name);

    private static native void EndFriendForKakao();

    private static native void SetGameMateInfo(String id, String nickname, String thumbnail);

    ///////////////////////////////////////
    /////////////////모바일 메세지///////////////////
    ///////////////////////////////////////
    public static String s_request_uid;
    public static String s_request_title;
    public static String s_request_msg;

    private static native void ReceiveMessageFromKakao(int result);

    /**
     * Stores uid, title and message, then shows a game request addressed to uid. Native
     * ReceiveMessageFromKakao gets 0 on success and 1 on cancel or error, on the GL thread.
     */
    public static void ShowFBRequest(String uid, String title, String msg) {
        if (FBcallbackRequest == null) FBcallbackRequest = CallbackManager.Factory.create();
        s_request_uid = uid;
        s_request_title = title;
        s_request_msg = msg;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                GameRequestDialog gameRequestDialog = new GameRequestDialog(Instance());
                gameRequestDialog.registerCallback(FBcallbackRequest, new FacebookCallback<GameRequestDialog.Result>() {
                    @Override
                    public void onSuccess(GameRequestDialog.Result result) {
                        Log.d(TAG, "FBRequest : Success");
                        Instance().runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                ReceiveMessageFromKakao(0);
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "FBRequest : Cancle");
                        Instance().runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                ReceiveMessageFromKakao(1);
                            }
                        });
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d(TAG, "FBRequest : Error");
                        Instance().runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                ReceiveMessageFromKakao(1);
                            }
                        });
                    }
                });
                GameRequestContent content = new GameRequestContent.Builder()
                        .setMessage(s_request_msg)
                        .setTitle(s_request_title)
                        .setTo(s_request_uid)
                        .build();
                gameRequestDialog.show(content);
            }
        }, 0);
    }

    public static String s_sendMessgaeUID;
    public static String s_sendMessage;
    public static String s_sendMessageTemplate;
    public static ArrayList<Map<String, String>> s_metaInfo = null;
    public static HashMap<String, Object> s_templateMetaInfo = new HashMap<String, Object>();

    /**
     * Records uid and message and rebuilds s_templateMetaInfo from empty; the four sender keys are
     * filled only for a non-empty sender, and a null sender throws on length().
     */
    public static void SendTemplateMessageForKakao(String uid, String sender, String msg, String imgURL) {
        s_sendMessgaeUID = uid;
        s_sendMessageTemplate = msg;

        s_templateMetaInfo.clear();
        if (sender.length() > 0) {
            s_templateMetaInfo.put("sender_name", sender);
            s_templateMetaInfo.put("sender_nick", sender);
            s_templateMetaInfo.put("user_name", sender);
            s_templateMetaInfo.put("executeurl", "");
        }
    }

    ///////////////////////////////////////
    /////////////////구매 테스트///////////////////
    ///////////////////////////////////////
    public static String s_giftProductID;

    private static native void ReceivePayment(int result);

    private static native void ReceivePaymentGift(int result);

    public static boolean RequestPayment(String itemID) {

        return true;
    }

    public static void RequestPaymentGift(String itemID, String friendID) {
        s_giftProductID = itemID;

        List<String> friendIDList = new ArrayList<String>();

        friendIDList.add(friendID);

    }

    ///////////////////////////////////////
    /////////////////마이 프로필 정보///////////////////
    ///////////////////////////////////////
    private static native void SetMyProfile(String id, String nickname, String thumbnail);

    private static native void SetUserInfo(String id, String nickname, String thumbnail);

    private static native void SetVersion(String version, String uuid);

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Reads id, name and picture.data.url for the current token. SetMyProfile is posted even when
     * parsing fails; fields read before the failure keep their new values and the rest keep old
     * ones.
     */
    public static void GetMyProfile() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                GraphRequest requester = GraphRequest.newMeRequest(
                        GameActivity.FBaccessToken,
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject json, GraphResponse response) {
                                try {
                                    // A null object means the request failed; throwing skips all
                                    // three assignments.
                                    if (json == null) throw new JSONException(String.valueOf(response.getError()));
                                    s_user_id = json.getString("id");
                                    s_user_nickname = json.getString("name");
                                    JSONObject pictureObject = json.getJSONObject("picture").getJSONObject("data");
                                    s_user_thumbnail = pictureObject.getString("url");
                                } catch (JSONException te) {
                                    te.printStackTrace();
                                }
                                Instance().runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "SetMyProfile");
                                        SetMyProfile(s_user_id, s_user_nickname, s_user_thumbnail);
                                    }
                                });
                            }
                        });

                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,picture");
                requester.setParameters(parameters);
                requester.executeAsync();
            }
        }, 0);
    }

    /**
     * Schedules a one-shot RTC_WAKEUP alarm that broadcasts to AlarmReceiver with MSG set to
     * message, second seconds from now; for example 3600 fires one hour later and can wake the
     * device.
     */
    public static void Notification(int index, String message, int second) {
        Intent alarmIntent = new Intent(s_instance, AlarmReceiver.class);
        alarmIntent.putExtra("MSG", message);

        // The request code is 500 plus index, so index 3 uses 503, and a second call with the same
        // index replaces that alarm, FLAG_UPDATE_CURRENT updating its MSG extra.
        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(s_instance, g_start_alarm_uid + index, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar alarmCalendar = Calendar.getInstance();
        alarmCalendar.setTimeInMillis(System.currentTimeMillis());
        alarmCalendar.add(Calendar.SECOND, second);

        AlarmManager alarmMgr = (AlarmManager) s_instance.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmCalendar.getTimeInMillis(), pendingAlarmIntent);

    }

    public static int g_start_alarm_uid = 500;

    public static void CancelNotification(int index) {
        AlarmManager alarmManager = (AlarmManager) s_instance.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(s_instance, AlarmReceiver.class);
        // Rebuilds the same component and request code; PendingIntent matching ignores extras, so
        // the missing MSG does not stop this from cancelling the alarm set for that index.
        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(s_instance, g_start_alarm_uid + index, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingAlarmIntent);
    }

    ///////////////////////////////////////
    /////////////////프로세스 종료///////////////////
    ///////////////////////////////////////
    public static void KillProcess()
    {
        // Calls closePaymentService, then kills the process whose id onCreate saved; nothing after
        // this point runs.
        s_instance.closePaymentService();
        android.os.Process.killProcess(s_process_id);
    }

    public void ShowErrorAlert(String strMsg) {
        // Uses showDialog inherited from Cocos2dxActivity with a fixed title and connection
        // message, appending strMsg in parentheses.
        showDialog("打工吧! 便利商店", "目前網路連線狀態不穩定.\n請稍候再試.\n(" + strMsg+")");
    }

    public void displayWebView(int x, int y, int w, int h) {
        // Every WebView method here posts to the UI thread, so they run in call order; updateURL,
        // goBack and removeWebView dereference m_webView and so need a prior displayWebView.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_webView = new WebView(s_instance);
                m_webLayout.addView(m_webView);
                // addView gave the WebView LinearLayout params, so x and y become left and top
                // margins and w and h its size, all in pixels.
                LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) m_webView.getLayoutParams();
                layoutParam.leftMargin = x;
                layoutParam.topMargin = y;
                layoutParam.width = w;
                layoutParam.height = h;
                m_webView.setLayoutParams(layoutParam);
                // A transparent background lets the game view show through around the page.
                m_webView.setBackgroundColor(Color.TRANSPARENT);
                // Caching is turned off so each load fetches the page again, and JavaScript is
                // enabled for the shown pages.
                m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                m_webView.getSettings().setAppCacheEnabled(false);
                m_webView.getSettings().setJavaScriptEnabled(true);

                m_webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning false keeps every followed link inside this WebView instead of
                        // handing it to another app.
                        return false;
                    }
                });
                m_webView.requestFocus();
            }
        });
    }

    public void updateURL(final String url) {
        Log.e("Vincent", "updateURL:" + url);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_webView.loadUrl(url);
            }
        });
    }

    public void removeWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_webLayout.removeView(m_webView);
                // The view is detached from the layout before destroy, and nulling the field lets
                // onKeyDown pass keys to the game again.
                m_webView.destroy();
                m_webView = null;
            }
        });
    }

    public void goBack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_webView.goBack();
            }
        });
    }

    public static void MoveToStoreURL(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Opens the URL in whatever app handles ACTION_VIEW; startActivity throws
        // ActivityNotFoundException when no app does.
        s_instance.startActivity(browserIntent);
    }

    private static native void SetImageData(String key, byte[] imageData);

    public static void loadImage(String url) {
        // Downloads one URL off the main thread and passes the bytes, keyed by the original URL,
        // to native SetImageData on the GL thread; any failure yields null and nothing is
        // reported.
        class ImageAsyncThread extends AsyncTask<String, Void, byte[]> {
            private byte[] m_data;
            private String m_url;

            public ImageAsyncThread(String url) {
                m_url = url;
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected byte[] doInBackground(String... sParamArgs) {
                try {
                    URL tUrl = new URL(m_url);
                    HttpURLConnection conn = (HttpURLConnection) tUrl.openConnection();
                    // Only the read timeout is set; connecting uses the default timeout.
                    conn.setReadTimeout(5000);

                    // normally, 3xx is redirect
                    int status = conn.getResponseCode();
                    boolean redirect = false;
                    if (status != HttpURLConnection.HTTP_OK) {
                        // HttpURLConnection already follows redirects within one protocol, so a
                        // 301, 302 or 303 seen here is one it did not follow, such as between http
                        // and https; it is followed once by hand.
                        if (status == HttpURLConnection.HTTP_MOVED_TEMP
                                || status == HttpURLConnection.HTTP_MOVED_PERM
                                || status == HttpURLConnection.HTTP_SEE_OTHER)
                            redirect = true;
                    }

                    System.out.println("Response Code ... " + status);

                    if (redirect) {
                        // get redirect url from "location" header field
                        String newUrl = conn.getHeaderField("Location");

                        conn.getHeaderField("Set-Cookie");

                        // open the new connnection again
                        conn.disconnect();
                        conn = (HttpURLConnection) new URL(newUrl).openConnection();
                        System.out.println("Redirect to URL : " + newUrl);
                    }

                    InputStream is = conn.getInputStream();

                    int nRead;
                    // Reads in 20 KB chunks until end of stream, so a 50 KB image needs at least
                    // three reads before the bytes are collected.
                    byte[] bytes = new byte[20 * 1024];
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    while ((nRead = is.read(bytes, 0, bytes.length)) != -1) {
                        bos.write(bytes, 0, nRead);
                    }
                    is.close();
                    conn.disconnect();
                    byte[] buffer = bos.toByteArray();

                    System.out.println("total byte = " + buffer.length);
                    return buffer;
                } catch (Exception ex) {
                    System.out.println(ex.toString());
                    return null;
                }
            }

            @Override
            protected void onProgressUpdate(Void... values) {
            }

            @Override
            protected void onPostExecute(final byte[] buffer) {
                // onPostExecute runs on the UI thread; the result is posted on to the GL thread,
                // where a null download is dropped.
                m_data = buffer;
                Instance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        if (m_data == null)return;
                        SetImageData(m_url, m_data);
                    }
                });
            }
        }

        // The URL comes from the constructor; the string passed to execute is never read by
        // doInBackground.
        new ImageAsyncThread(url).execute("");
    }
    ///////////////////////////////////////
    /////////////////GameAnalytics 로깅///////////////////
    ///////////////////////////////////////
    public static void TraceFriendCount(int friendCount) {
        // Each Trace method forwards its arguments unchanged to GameAnalytics; the log lines that
        // follow only echo the values.
        GameAnalytics.traceFriendCount(friendCount);
        Log.d(TAG, "traceFriendCount friendCount : " + friendCount);
    }
    public static void TraceLevelUp(int level) {
        GameAnalytics.traceLevelUp(level);
        Log.d(TAG, "traceLevelUp level : " + level);
    }

    public static void TraceEvent(String category, String action, String label, String valueType, double value, int level) {
        GameAnalytics.traceEvent(category, action, label, valueType, value, level);
        Log.d(TAG, "traceEvent eventType : " + category);
        Log.d(TAG, "traceEvent eventCode : " + action);
        Log.d(TAG, "traceEvent param1 : " + label);
        Log.d(TAG, "traceEvent param2 : " + valueType);
        Log.d(TAG, "traceEvent value : " + value);
    }

    public static void TracePurchase(String productAction, float quantity, float price, String productName, int productId) {
        GameAnalytics.tracePurchase(productAction, quantity, price, productName, productId);
        Log.d(TAG, "tracePurchase itemCode : " + productAction);
        Log.d(TAG, "tracePurchase payment : " + quantity);
        Log.d(TAG, "tracePurchase unitCost : " + price);
        Log.d(TAG, "tracePurchase currency : " + productName);
        Log.d(TAG, "tracePurchase level : " + productId);
    }

    public static void TraceMoneyAcquisition(String itemCode, String currencyCode, double value, int level) {
        GameAnalytics.traceMoneyAcquisition(itemCode, currencyCode, value, level);
    }
    public static void TraceMoneyConsumption(String itemCode, String currencyCode, double value, int level) {
        GameAnalytics.traceMoneyConsumption(itemCode, currencyCode, value, level);
    }
}
