/*
 * Relays the outcome of an in-app purchase from IabHelper to native game code. When a purchase
 * finishes, it clears the stored product id and, unless the helper is null, makes one of three
 * native calls. An already-owned failure sends an error message with two string keys, and any
 * other failure sends a generic failure. Success sends the purchase's SKU, original JSON,
 * signature, developer payload and order id. Each native call is posted through
 * AppActivity.GetActivity().runOnGLThread so it runs on the GL thread.
 */
package com.renmelio.billing.listener;

import android.util.Log;

import com.renmelio.billing.util.IabHelper;
import com.renmelio.billing.util.IabResult;
import com.renmelio.billing.util.Purchase;

import org.cocos2dx.cpp.AppActivity;

public class IabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {

    private IabHelper iabHelper;
    private static String TAG = "IabPurchaseFinishedListener";
    /**
     * Set through setProductId. It starts empty and is reset to empty whenever a purchase
     * finishes.
     */
    private String productId = "";

    public IabPurchaseFinishedListener(IabHelper iabHelper) {
        this.iabHelper = iabHelper;
    }

    @Override
    public void setProductId(String productId) {
        this.productId = productId;
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, final Purchase info) {
        Log.d(TAG,"Corwin-- PurchaseFinishedListener -- Purchase finished: " + result + ", purchase: " + info);
        // This is cleared before the helper check, so even a result that is otherwise ignored
        // resets the product id.
        this.productId = "";
        // With no helper, no native callback is made for this result.
        if (iabHelper == null) return;

        if (result.isFailure()) {
            Log.d(TAG,"Corwin-- Error while trying to purchase item");
            if(result.isItemAlreadyOwned())
            {
                Log.d(TAG,"Corwin-- Error: Item already owned");
                // Native calls are wrapped in a Runnable so they run on the GL thread, not on the
                // thread that delivered the billing callback.
                AppActivity.GetActivity().runOnGLThread(new Runnable() {
                    public void run() {
                        AppActivity.GetActivity().nativeOnPaymentErrorMessage("#PAYMENT_FAIL_ONLINE_HEADER","#TRANSACTION_FAILURE_TIP");
                    }
                });
            }
            else
            {
                Log.d(TAG,"Corwin-- Error: Some transaction failure");
                AppActivity.GetActivity().runOnGLThread(new Runnable() {
                    public void run() {
                        AppActivity.GetActivity().nativeOnPurchaseFailure();
                    }
                });
            }
            return;
        }

        Log.d(TAG,"Corwin-- PurchaseFinishedListener -- calling native function now onPurchaseFinished");
        // This is reached only when the result is not a failure. info is final so that the
        // anonymous Runnable can read it.
        AppActivity.GetActivity().runOnGLThread(new Runnable() {
                                       public void run() {
                                           AppActivity.GetActivity().nativeOnPurchaseFinished(info.getSku(),
                                                   info.getOriginalJson(),info.getSignature(),info.getDeveloperPayload(),info.getOrderId());
                                       }
                                   });

    }
}
