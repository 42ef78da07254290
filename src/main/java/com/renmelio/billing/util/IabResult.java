package com.renmelio.billing.util;

/**
 * The outcome of a billing operation: the billing service's response code (or one of IabHelper's own
 * negative codes) and a message.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public boolean isItemAlreadyOwned() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
