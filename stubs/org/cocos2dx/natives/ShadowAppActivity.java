/*
 * Stand-in for the game's native library: AppActivity's native methods, each logged with its arguments
 * through NativeLog.
 */
package org.cocos2dx.natives;

import org.cocos2dx.cpp.AppActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {

    @Implementation
    protected void nativeOnPaymentErrorMessage(String header, String message) {
        NativeLog.call("nativeOnPaymentErrorMessage", header, message);
    }

    @Implementation
    protected void nativeOnPurchaseFailure() {
        NativeLog.call("nativeOnPurchaseFailure");
    }

    @Implementation
    protected void nativeOnPurchaseFinished(String sku, String originalJson, String signature,
                                            String developerPayload, String orderId) {
        NativeLog.call("nativeOnPurchaseFinished", sku, originalJson, signature, developerPayload, orderId);
    }

    @Implementation
    protected void nativeVerifyPurchases(String productIds, String originalJsons, String signatures,
                                         String devPayloads, String orderIds) {
        NativeLog.call("nativeVerifyPurchases", productIds, originalJsons, signatures, devPayloads, orderIds);
    }

    @Implementation
    protected void nativeSetPersonalizedFBData(boolean guestPlay, int network, String accessToken,
                                               String firstName, String lastName, String snuid,
                                               String facebookId, String email, String permissions) {
        NativeLog.call("nativeSetPersonalizedFBData", guestPlay, network, accessToken, firstName, lastName, snuid,
                facebookId, email, permissions);
    }

    @Implementation
    protected void nativeOnFacebookLogin(boolean success) {
        NativeLog.call("nativeOnFacebookLogin", success);
    }
}
