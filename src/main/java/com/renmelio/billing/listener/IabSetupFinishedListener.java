/*
 * Receives the IabHelper setup result and only logs it: a debug line on failure, or two
 * error-level lines reporting success and an inventory query.
 */
package com.renmelio.billing.listener;

import android.util.Log;

import com.renmelio.billing.util.IabHelper;
import com.renmelio.billing.util.IabResult;

public class IabSetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {

    private static String TAG = "IabSetupFinishedListener";
    private IabHelper iabHelper;

    public IabSetupFinishedListener(IabHelper iabHelper) {
        this.iabHelper = iabHelper;
    }

    @Override
    public void onIabSetupFinished(IabResult result) {

        if (!result.isSuccess())
        {
            Log.d(TAG,"Corwin-- Failed to initialize IabHelper");
            return;
        }
        Log.e(TAG,"Corwin-- IabHelper successfully initialized");

        Log.e(TAG, "Corwin-- Setup successful. Querying inventory.");
    }
}
