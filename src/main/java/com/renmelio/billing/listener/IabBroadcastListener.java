/*
 * Reacts to a purchase-change broadcast by starting an asynchronous inventory query on the shared
 * helper, with an inventory listener built on that same helper. If another async helper operation
 * is running, the query is refused, logged and not retried.
 */
package com.renmelio.billing.listener;

import android.util.Log;

import com.renmelio.billing.util.IabBroadcastReceiver;
import com.renmelio.billing.util.IabHelper;

public class IabBroadcastListener implements IabBroadcastReceiver.IabBroadcastListener {

    private IabHelper iabHelper;
    private String TAG = "IabBroadcastListener";

    public IabBroadcastListener(IabHelper iabHelper) {
        this.iabHelper = iabHelper;
    }

    @Override
    public void receivedBroadcast() {
        Log.d(TAG,"Corwin-- Received broadcast notification. Querying inventory.");
        try {
            iabHelper.queryInventoryAsync(new IabQueryInventoryFinishedListener(iabHelper));
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(TAG,"Corwin-- Error querying inventory. Another async operation in progress.");
        }
    }
}
