/*
 * Drives AppActivity's billing flow end to end under Robolectric. launchWithPlayStore makes the
 * Play billing bind intent resolve to the play object, so IabHelper's setup at launch finds a
 * service, and tests then start purchases, consumes and the purchases-updated broadcast. Results
 * are read from lines logged under NativeLog.TAG, taken as the record of calls into the game.
 * Background replies are waited for with await, and ShadowLog is cleared between phases so each
 * check sees only new lines.
 */
package com.renmelio.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.InAppBillingStandIn;
import com.renmelio.billing.util.IabBroadcastReceiver;
import com.renmelio.billing.util.IabHelper;
import com.renmelio.billing.util.IabResult;
import com.renmelio.billing.util.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.natives.NativeLog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Purchase JSON as the billing service returns it; the tests expect these exact strings inside
     * the native-call lines, so they are compared verbatim.
     */
    private static final String GEMS = purchaseJson("gems_100", "GPA.1", "tok-1");
    private static final String COINS = purchaseJson("coins_500", "GPA.2", "tok-2");

    private final Application app = RuntimeEnvironment.getApplication();
    private InAppBillingStandIn play;
    private AppActivity activity;

    private static String purchaseJson(String sku, String orderId, String token) {
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku
                + "\",\"developerPayload\":\"\",\"purchaseToken\":\"" + token + "\"}";
    }

    // Makes the Play billing stand-in reachable, as the Play store is on a device, then starts the app.
    private void launchWithPlayStore() {
        // Both registrations are needed: the resolve info lets the package manager find a billing
        // service for the intent, and the bind mapping makes bindService hand play to the
        // connection.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        play = new InAppBillingStandIn(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), play);
        // Built last because setup runs at launch: the first test shows that a launch without
        // these registrations logs a setup failure.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * Tries up to 500 times, sleeping 10 ms and idling the main looper between checks so posted
     * callbacks can run; after about 5 s the final assertTrue fails.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static List<String> natives() {
        return logs(NativeLog.TAG);
    }

    @Test
    public void setupFailsWithoutPlayStoreAndSucceedsWithIt() {
        // No billing service resolves here, so exactly one failure line is expected before the log
        // is cleared for the second launch.
        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals(List.of("Corwin-- Failed to initialize IabHelper"), logs("IabSetupFinishedListener"));
        ShadowLog.clear();
        launchWithPlayStore();
        assertTrue(logs("IabSetupFinishedListener").contains("Corwin-- IabHelper successfully initialized"));
    }

    private void answerPurchaseScreen(int resultCode, Intent data) {
        // Uses the request code of the last intent sender the activity started, so purchaseProduct
        // must have run first.
        activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, data);
    }

    @Test
    public void purchaseReachesTheGame() {
        launchWithPlayStore();
        AppActivity.purchaseProduct("gems_100");
        // RESPONSE_CODE 0 with data and signature is a completed purchase; the game gets sku,
        // JSON, signature, an empty field and the order id.
        answerPurchaseScreen(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", GEMS).putExtra("INAPP_DATA_SIGNATURE", "sig-1"));
        assertEquals(List.of("nativeOnPurchaseFinished[gems_100, " + GEMS + ", sig-1, , GPA.1]"), natives());
    }

    @Test
    public void cancelledOrOwnedPurchaseFails() throws Exception {
        launchWithPlayStore();
        AppActivity.purchaseProduct("gems_100");
        // A cancelled screen with no data reaches the game as a failure with no arguments.
        answerPurchaseScreen(Activity.RESULT_CANCELED, null);
        assertEquals(List.of("nativeOnPurchaseFailure[]"), natives());

        ShadowLog.clear();
        // Once gems_100 is owned, buying it again reports an error with two message keys straight
        // from purchaseProduct, with no screen to answer.
        play.own(GEMS, "sig-1");
        AppActivity.purchaseProduct("gems_100");
        assertEquals(List.of("nativeOnPaymentErrorMessage[#PAYMENT_FAIL_ONLINE_HEADER, #TRANSACTION_FAILURE_TIP]"), natives());
    }

    @Test
    public void pendingPurchasesGoToTheGameForVerification() throws Exception {
        launchWithPlayStore();
        play.own(GEMS, "sig-1");
        play.own(COINS, "sig-2");
        app.sendBroadcast(new Intent(IabBroadcastReceiver.ACTION));
        await(() -> !natives().isEmpty());
        // Each field is joined with '|' across purchases, in the order they were owned: GEMS then
        // COINS gives gems_100|coins_500.
        assertEquals(List.of("nativeVerifyPurchases[gems_100|coins_500, " + GEMS + "|" + COINS + ", sig-1|sig-2, |, GPA.1|GPA.2]"),
                natives());
    }

    @Test
    public void noPendingPurchasesReachNothing() throws Exception {
        launchWithPlayStore();
        app.sendBroadcast(new Intent(IabBroadcastReceiver.ACTION));
        // With nothing owned, the end of the query shows only in its log line, and no native call
        // may follow.
        await(() -> logs("IabQueryInventoryFinishedListener").contains("Corwin-- No pending purchases found after querying inventory."));
        assertTrue(natives().isEmpty());
    }

    @Test
    public void consumedPurchaseLeavesTheInventory() throws Exception {
        launchWithPlayStore();
        play.own(GEMS, "sig-1");
        AppActivity.consumePurchase(GEMS, "sig-1");
        // The consume finishes off the test thread, so this asks the service directly (API version
        // 3, type inapp, no continuation token) until its list is empty.
        await(() -> play.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
        app.sendBroadcast(new Intent(IabBroadcastReceiver.ACTION));
        await(() -> logs("IabQueryInventoryFinishedListener").contains("Corwin-- No pending purchases found after querying inventory."));
        assertTrue(natives().isEmpty());
    }

    @Test
    public void consumingAPurchaseNotOwnedFails() throws Exception {
        launchWithPlayStore();
        IabHelper helper = new IabHelper(app);
        helper.startSetup(result -> { });
        shadowOf(Looper.getMainLooper()).idle();
        IabResult[] consumed = new IabResult[1];
        // COINS was never owned here, so a plain failure is expected, not item-already-owned; the
        // one-slot array lets the lambda hand the result out.
        helper.consumeAsync(new Purchase(COINS, "sig-2"), (purchase, result) -> consumed[0] = result);
        await(() -> consumed[0] != null);
        assertTrue(consumed[0].isFailure());
        assertFalse(consumed[0].isItemAlreadyOwned());
    }
}
