/*
 * Wraps the bound billing service for the game's activity. startSetup binds the service and fills
 * mService, which each later call needs. launchPurchaseFlow starts the purchase screen, and
 * handleActivityResult later hands its answer to the listener stored in between.
 * queryInventoryAsync and consumeAsync run their service call on a new thread, one at a time under
 * mAsyncOperation, and post their listener to the main thread. dispose unbinds and drops the
 * service and any pending purchase listener.
 */
package com.renmelio.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Google Play in-app billing service (version 3): setup, purchase flow, inventory query
 * and consumption. Purchase signatures are not checked here: the game verifies them.
 */
public class IabHelper {

    /**
     * Codes the billing service answers with; IabResult.isSuccess compares against OK and
     * isItemAlreadyOwned against ITEM_ALREADY_OWNED.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * Negative codes are set by this class itself for failures around a service call, apart from
     * the service's own codes above.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Keys under which the service returns its answers in a Bundle or a result Intent.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Sent with every service call; setup asks whether this version supports in-app items.
     */
    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void setProductId(String productId);
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    /**
     * Bound to the main looper, so async listeners run on the main thread whatever thread did the
     * work.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until onServiceConnected, and again after a disconnect or dispose; the calls below
     * check it before use.
     */
    private IInAppBillingService mService;
    /**
     * Set only once startSetup gets as far as binding, so dispose unbinds only a connection that
     * was bound.
     */
    private ServiceConnection mServiceConn;
    /**
     * Name of the running async operation; non-null means busy. Read and written only under this
     * object's lock.
     */
    private String mAsyncOperation = null;
    /**
     * Request code of the purchase screen last started, 0 before any purchase;
     * handleActivityResult ignores results with another code.
     */
    private int mRequestCode;
    /**
     * Listener awaiting the purchase screen's answer; null when no purchase is pending, which
     * makes handleActivityResult return false.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context) {
        // Only the application context is kept; binding and unbinding both go through it.
        mContext = context.getApplicationContext();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Checks that some service in the store package answers the bind intent before trying to
        // bind.
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services == null || services.isEmpty()) {
            // Reported at once on the caller's thread; mServiceConn stays null, so dispose has
            // nothing to unbind.
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "Billing service connected.");
                // mService is set before the support check, so it stays set even when that check
                // fails.
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // The setup listener is called here, inside onServiceConnected, not from
                    // startSetup; a remote exception is reported as -1001.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing support."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After this, launchPurchaseFlow reports billing unavailable and startAsync logs
                // and starts nothing.
                mService = null;
            }
        };
        // startSetup returns before setup ends; the listener runs later from onServiceConnected.
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // Clearing the listener makes any late purchase-screen result return false from
        // handleActivityResult.
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Without a connected service the listener is called at once with code 3 and no screen is
        // launched.
        if (mService == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service not set up."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            // A non-OK answer, such as 7 for an owned sku, goes straight to the listener with a
            // null purchase.
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Request code and listener are stored only once a buy intent exists;
            // handleActivityResult matches on both.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The screen's answer reaches the activity's onActivityResult with this requestCode,
            // which has to pass it on to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Drops the listener stored above so a stray result with the same code is not taken
            // for this purchase.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            // getBuyIntent threw before anything was stored, so nothing needs clearing here.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /** Hands the purchase screen's answer to the purchase listener; false when the result is not one of ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Both must hold; a result arriving after the listener was used or cleared is left to the
        // caller.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before calling so each purchase is reported once; a repeated result then returns
        // false.
        mPurchaseListener = null;
        // Any result code other than RESULT_OK, or a missing intent, is reported as cancelled with
        // -1005.
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled."), null);
            return true;
        }
        // A missing response code counts as OK; the purchase data then decides.
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        if (response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
            // Example: response 7 is passed on as 7, while response 0 without purchase data
            // becomes -1002.
            listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
                    "Problem purchasing item."), null);
            return true;
        }
        try {
            // Only the JSON is parsed; the signature is passed along unchecked.
            Purchase purchase = new Purchase(purchaseData, data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
        return true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        startAsync("refresh inventory", new Runnable() {
            public void run() {
                // Made up front, so the listener always gets an Inventory, which may be empty or
                // hold the purchases read before an error.
                final Inventory inv = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    // One call with a null continuation token; only this single answer is read.
                    Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = owned.getInt(RESPONSE_CODE);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error refreshing inventory.");
                    } else {
                        ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                        ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                        // The two lists are read in parallel, entry i of each describing the same
                        // purchase; Inventory keys by sku, so a later entry with the same sku
                        // replaces an earlier one.
                        for (int i = 0; i < data.size(); i++) {
                            inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                        }
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // finishAsync runs on this background thread, while the listener itself runs on
                // the main thread.
                finishAsync(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        startAsync("consume", new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The service is told only the purchase token, parsed from the purchase's
                    // purchaseToken field.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    // The service's code is passed through unchanged, so any non-zero code reaches
                    // the listener as a failure.
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
                }
                final IabResult finalResult = result;
                finishAsync(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        });
    }

    // Runs work on a background thread, one operation at a time; work ends with finishAsync.
    private synchronized void startAsync(String operation, Runnable work) throws IabAsyncInProgressException {
        // Without a service this logs and returns, without running the work or throwing.
        if (mService == null) {
            Log.e(TAG, "Billing service not set up. Can't perform operation: " + operation);
            return;
        }
        // A second call while one runs throws instead of queueing; for example, consumeAsync
        // during an inventory refresh throws, naming both operations.
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        // The work runs on a plain new thread and must end in finishAsync, or mAsyncOperation
        // stays set and every later call throws.
        new Thread(work).start();
    }

    // Ends the running operation and delivers its result on the main thread.
    private void finishAsync(Runnable callback) {
        synchronized (this) {
            // Cleared before posting, so the listener may start the next async operation, such as
            // a consume from the inventory callback, without an exception.
            mAsyncOperation = null;
        }
        mHandler.post(callback);
    }
}
