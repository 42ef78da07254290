/*
 * Handles the result of an inventory query. It stops if the helper is missing or the result
 * failed; otherwise it gathers every owned purchase and passes their fields to the running
 * activity for verification. The five lists are filled in one loop, so the same index in each list
 * refers to the same purchase.
 */
package com.renmelio.billing.listener;

import android.util.Log;

import com.renmelio.billing.util.IabHelper;
import com.renmelio.billing.util.IabResult;
import com.renmelio.billing.util.Inventory;
import com.renmelio.billing.util.Purchase;

import java.util.LinkedList;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;

public class IabQueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {

    private IabHelper iabHelper;
    private String TAG = "IabQueryInventoryFinishedListener";

    public IabQueryInventoryFinishedListener(IabHelper iabHelper) {
        this.iabHelper = iabHelper;
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        Log.e(TAG,"Corwin-- Query inventory finished.");
        // This is checked before the result is read, so a null helper ends the callback with only
        // the log line above.
        if(iabHelper==null)
            return;

        if (result.isFailure())
        {
            Log.d(TAG,"Corwin-- Failed to query inventory: " + result);
            return;
        }
        else
            Log.e(TAG, "Corwin-- Query inventory was successful. Processing pending purchases(if any)");

        List<Purchase>    pendingPurchases = inv.getAllPurchases();
        // An empty inventory returns early, so verifyPurchases is only called when each list holds
        // at least one entry.
        if(pendingPurchases.size() == 0)
        {
            Log.e(TAG,"Corwin-- No pending purchases found after querying inventory.");
            return;
        }
        final List<String> productIdList = new LinkedList<String>();
        final List<String> originalJsonList = new LinkedList<String>();
        final List<String> signatureList = new LinkedList<String>();
        final List<String> devPayloadList = new LinkedList<String>();
        final List<String> orderIdList = new LinkedList<String>();
        for(Purchase p : pendingPurchases)
        {
            productIdList.add(p.getSku());
            originalJsonList.add(p.getOriginalJson());
            signatureList.add(p.getSignature());
            devPayloadList.add(p.getDeveloperPayload());
            orderIdList.add(p.getOrderId());
        }

        Log.e(TAG,"Corwin-- IabQueryInventoryFinishedListener -- calling native verifyPurchases");
        // For example, three purchases give five lists of three strings each; the activity is
        // reached through a static accessor rather than through the helper.
        AppActivity.GetActivity().verifyPurchases(productIdList, originalJsonList, signatureList, devPayloadList, orderIdList);
    }
}
