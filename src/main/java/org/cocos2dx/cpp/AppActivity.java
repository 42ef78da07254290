/*
 * Main game activity bridging the native game to billing and Facebook. onCreate stores the
 * instance in sActivity, which the static methods the game calls rely on, and builds the remote
 * logger, the Facebook callback manager and the billing helper with its listeners. Purchase
 * screens and Facebook screens both answer through onActivityResult, where billing gets the first
 * pick. Answers for the game are posted to native methods on the GL thread through runOnGLThread.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.internal.WebDialog;
import com.logentries.net.AsyncLogger;
import com.renmelio.billing.listener.IabBroadcastListener;
import com.renmelio.billing.listener.IabConsumePurchaseFinishedListener;
import com.renmelio.billing.listener.IabPurchaseFinishedListener;
import com.renmelio.billing.listener.IabSetupFinishedListener;
import com.renmelio.billing.util.IabBroadcastReceiver;
import com.renmelio.billing.util.IabHelper;
import com.renmelio.billing.util.Purchase;
import com.renmelio.novarts.R;
import com.renmelio.util.Utility;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;

public class AppActivity extends Cocos2dxActivity {

    private static final String TAG = "AppActivity";
    /**
     * Set in onCreate and not cleared here; the static methods dereference it, so they need
     * onCreate to have run.
     */
    private static AppActivity sActivity = null;
    /**
     * Given to launchPurchaseFlow; IabHelper takes results only with this code, and other codes
     * fall through to Facebook.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;
    // Separates the entries of each list handed to nativeVerifyPurchases.
    private static final String PURCHASE_LIST_DELIMITER = "|";

    // Remote log; its data hub settings may be changed before the first line is sent.
    public static AsyncLogger logentries = null;

    /**
     * True between onResume and onPause.
     */
    public boolean is_app_on_foreground = false;

    public static CallbackManager callbackManager;
    // The Facebook web dialog on screen, its action and params (FacebookRequest.fbPostRequest).
    public WebDialog dialog;
    public String dialogAction;
    public Bundle dialogParams;

    private IabHelper mHelper;
    private IabPurchaseFinishedListener mPurchaseFinishedListener;
    private IabBroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;

        logentries = new AsyncLogger();
        // The token is set before any line is queued to the log.
        logentries.setToken(getString(R.string.logentries_token));

        // Created before the Facebook helpers, which register their callbacks on it.
        callbackManager = CallbackManager.Factory.create();
        FacebookInterface.registerLoginCallback();
        FacebookRequest.initRequestFlow(this, callbackManager);

        // Setup ends later on the main thread; until then a purchase reports billing unavailable.
        mHelper = new IabHelper(this);
        mHelper.startSetup(new IabSetupFinishedListener(mHelper));
        mPurchaseFinishedListener = new IabPurchaseFinishedListener(mHelper);
        mBroadcastReceiver = new IabBroadcastReceiver(new IabBroadcastListener(mHelper));
        // Registered here and unregistered in onDestroy; each purchases-updated broadcast goes to
        // the listener built on the helper.
        registerReceiver(mBroadcastReceiver, new IntentFilter(IabBroadcastReceiver.ACTION));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing takes only its own request code while a purchase is pending; any other result
        // goes on to the activity and to Facebook.
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before dispose, so no broadcast reaches the listener once the helper has
        // dropped its service.
        unregisterReceiver(mBroadcastReceiver);
        mHelper.dispose();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        is_app_on_foreground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        is_app_on_foreground = false;
    }

    public static AppActivity GetActivity() {
        return sActivity;
    }

    public static boolean isApponForeground() {
        // False before onCreate as well as while the activity is paused.
        return sActivity != null && sActivity.is_app_on_foreground;
    }

    public static boolean ifNotifIdAlreadyPresent(String notifIds, String notifId) {
        // Matches whole entries after splitting on commas: in "3,12,7", "12" is found but "1" is
        // not; spaces are not trimmed, so "3, 12" holds " 12", not "12".
        return Arrays.asList(notifIds.split(",")).contains(notifId);
    }

    public static String GetFilesPath() {
        // Needs sActivity, so only valid once onCreate has run.
        return sActivity.getFilesDir().getAbsolutePath();
    }

    public static void LogentriesLog(String log) {
        logentries.addLineToQueue(log);
    }

    // Called by the game to buy a product.
    public static void purchaseProduct(final String productId) {
        // launchPurchaseFlow starts an activity, so it is posted to the UI thread whatever thread
        // the game calls from.
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                // The product id is stored on the shared listener before the flow starts, so it is
                // known when the answer arrives; an empty developer payload is sent.
                sActivity.mPurchaseFinishedListener.setProductId(productId);
                sActivity.mHelper.launchPurchaseFlow(sActivity, productId, PURCHASE_REQUEST_CODE,
                        sActivity.mPurchaseFinishedListener, "");
            }
        });
    }

    // Called by the game to consume a purchase it has verified.
    public static void consumePurchase(String originalJson, String signature) {
        try {
            // The purchase is rebuilt from the JSON the game verified; the consume uses its token
            // and sku.
            sActivity.mHelper.consumeAsync(new Purchase(originalJson, signature),
                    new IabConsumePurchaseFinishedListener(sActivity.mHelper));
        } catch (JSONException e) {
            // In both catch cases the failure is only logged and no consume listener runs.
            Log.e(TAG, "Can't read purchase to consume: " + e.getMessage());
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(TAG, "Can't consume purchase: " + e.getMessage());
        }
    }

    // Hands the owned purchases to the game, which verifies their signatures.
    public void verifyPurchases(final List<String> productIds, final List<String> originalJsons,
                                final List<String> signatures, final List<String> devPayloads, final List<String> orderIds) {
        runOnGLThread(new Runnable() {
            public void run() {
                // The five lists are parallel, one entry per purchase, each joined with the same
                // delimiter so the game can pair entries by position.
                nativeVerifyPurchases(Utility.joinList(productIds, PURCHASE_LIST_DELIMITER),
                        Utility.joinList(originalJsons, PURCHASE_LIST_DELIMITER),
                        Utility.joinList(signatures, PURCHASE_LIST_DELIMITER),
                        Utility.joinList(devPayloads, PURCHASE_LIST_DELIMITER),
                        Utility.joinList(orderIds, PURCHASE_LIST_DELIMITER));
            }
        });
    }

    public void setPersonalizedFBData(final boolean guestPlay, final int network, final String accessToken,
                                      final String firstName, final String lastName, final String snuid,
                                      final String facebookId, final String email, final String permissions) {
        // As in verifyPurchases and onFacebookLogin, the native call is posted to the GL thread
        // instead of running on the caller's.
        runOnGLThread(new Runnable() {
            public void run() {
                nativeSetPersonalizedFBData(guestPlay, network, accessToken, firstName, lastName, snuid,
                        facebookId, email, permissions);
            }
        });
    }

    public void onFacebookLogin(final boolean success) {
        runOnGLThread(new Runnable() {
            public void run() {
                nativeOnFacebookLogin(success);
            }
        });
    }

    public native void nativeSetPersonalizedFBData(boolean guestPlay, int network, String accessToken,
                                                   String firstName, String lastName, String snuid,
                                                   String facebookId, String email, String permissions);
    public native void nativeOnFacebookLogin(boolean success);
    public native void nativeOnPaymentErrorMessage(String header, String message);
    public native void nativeOnPurchaseFailure();
    public native void nativeOnPurchaseFinished(String sku, String originalJson, String signature,
                                                String developerPayload, String orderId);
    public native void nativeVerifyPurchases(String productIds, String originalJsons, String signatures,
                                             String devPayloads, String orderIds);
}
