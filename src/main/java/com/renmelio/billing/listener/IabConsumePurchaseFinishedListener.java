/*
 * Consume-finished callback that keeps a helper reference but has an empty handler, so a finished
 * consumption, successful or failed, triggers no further action here.
 */
package com.renmelio.billing.listener;

import com.renmelio.billing.util.IabHelper;
import com.renmelio.billing.util.IabResult;
import com.renmelio.billing.util.Purchase;

public class IabConsumePurchaseFinishedListener implements IabHelper.OnConsumeFinishedListener {

    private IabHelper iabHelper;
    private String TAG = "IabConsumePurchaseFinishedListener";

    public IabConsumePurchaseFinishedListener(IabHelper iabHelper) {
        this.iabHelper = iabHelper;
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
    }
}
