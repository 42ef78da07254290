/*
 * Exercises AppActivity's Facebook bridge under Robolectric, calling FacebookInterface and
 * FacebookRequest as the game would. Graph replies are preset with GraphRequest.answer. signIn
 * installs a token with chosen permissions to reach paths gated on login or user_friends. The
 * lines logged under NativeLog.TAG show which game callbacks fired and with which arguments. logs
 * idles the main looper before reading so posted callbacks land, then clears ShadowLog, so each
 * call returns only the lines logged since the previous one.
 */
package com.renmelio.nova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.GraphRequest;
import com.facebook.internal.WebDialog;
import com.facebook.login.LoginManager;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.FacebookInterface;
import org.cocos2dx.cpp.FacebookRequest;
import org.cocos2dx.natives.NativeLog;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    private AppActivity activity;

    @Before
    public void launch() {
        // The current token is static state, so it is cleared before each launch to keep one
        // test's login from reaching the next.
        AccessToken.setCurrentAccessToken(null);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private static List<String> logs(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        ShadowLog.clear();
        return messages;
    }

    private static void signIn(String... permissions) {
        AccessToken.setCurrentAccessToken(new AccessToken("tok-1", List.of(permissions)));
    }

    // Opens the login screen and answers it as the user would.
    private void logIn(int resultCode, Intent answer) {
        // With no current token this call is expected to start the login activity, asking for
        // exactly these three permissions in this order.
        FacebookInterface.fbOpenActiveSession(false);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(List.of("public_profile", "user_friends", "email"),
                login.intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        // Returning the answer under the login's own request code is what completes the login.
        activity.onActivityResult(login.requestCode, resultCode, answer);
    }

    @Test
    public void loginSendsPersonalizedDataToTheGame() throws Exception {
        // Preset before logging in, because the profile request follows the login; the game is
        // expected to get the new token, both names, the id twice and the email.
        GraphRequest.answer("me", new JSONObject("{\"id\":\"42\",\"first_name\":\"Ada\",\"last_name\":\"Byron\",\"email\":\"ada@example.com\"}"));
        logIn(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_TOKEN, "tok-9"));
        assertEquals("tok-9", AccessToken.getCurrentAccessToken().getToken());
        assertEquals(List.of("nativeSetRequestInProgress[false]",
                "nativeSetPersonalizedFBData[false, 1, tok-9, Ada, Byron, 42, 42, ada@example.com, ]"), logs(NativeLog.TAG));
    }

    @Test
    public void loginBranches() {
        logIn(Activity.RESULT_CANCELED, null);
        assertEquals(List.of("nativeOnFacebookLogin[false]"), logs(NativeLog.TAG));

        // A null reply to the profile request makes an otherwise successful login report false
        // after clearing the in-progress flag.
        GraphRequest.answer("me", null);
        logIn(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_TOKEN, "tok-9"));
        assertEquals(List.of("nativeSetRequestInProgress[false]", "nativeOnFacebookLogin[false]"), logs(NativeLog.TAG));

        // tok-9 from the login above is still current, so true is reported at once and no login
        // screen is answered.
        FacebookInterface.fbOpenActiveSession(false);
        assertEquals(List.of("nativeOnFacebookLogin[true]"), logs(NativeLog.TAG));
    }

    @Test
    public void logoutClearsTheToken() {
        signIn("public_profile");
        FacebookInterface.fbCloseActiveSession();
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void friendsReachTheGameWithoutRepeats() throws Exception {
        signIn("user_friends");
        // Contains a repeated id 1 and an entry with no id; one entry is expected, with image_path
        // taken from picture.data.url and its slashes written as \/.
        GraphRequest.answer("me/friends", new JSONObject("{\"data\":["
                + "{\"id\":\"1\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"picture\":{\"data\":{\"url\":\"http://pic/1\"}}},"
                + "{\"id\":\"1\",\"first_name\":\"Ann\",\"last_name\":\"Lee\"},"
                + "{\"first_name\":\"Nobody\"}]}"));
        // Invitable friends are deduplicated by first and last name, so x2 is dropped, and x3's
        // name field comes out as first_name.
        GraphRequest.answer("/me/invitable_friends", new JSONObject("{\"data\":["
                + "{\"id\":\"x1\",\"first_name\":\"Sam\",\"last_name\":\"Kay\"},"
                + "{\"id\":\"x2\",\"first_name\":\"Sam\",\"last_name\":\"Kay\"},"
                + "{\"id\":\"x3\",\"name\":\"Jo\"}]}"));
        FacebookInterface.getFbFriends();
        assertEquals(List.of(
                "nativeSetAppFriends[[{\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"id\":\"1\",\"image_path\":\"http:\\/\\/pic\\/1\"}]]",
                "nativeSetInvitableFriends[[{\"first_name\":\"Sam\",\"last_name\":\"Kay\",\"id\":\"x1\"},{\"first_name\":\"Jo\",\"id\":\"x3\"}]]"),
                logs(NativeLog.TAG));
    }

    @Test
    public void friendsAreEmptyWithoutPermissionOrOnGraphError() {
        // Without user_friends, and again when both Graph replies are null, the game still gets
        // both calls, each with an empty array.
        signIn("public_profile");
        FacebookInterface.getFbFriends();
        assertEquals(List.of("nativeSetAppFriends[[]]", "nativeSetInvitableFriends[[]]"), logs(NativeLog.TAG));

        signIn("user_friends");
        GraphRequest.answer("me/friends", null);
        GraphRequest.answer("/me/invitable_friends", null);
        FacebookInterface.getFbFriends();
        assertEquals(List.of("nativeSetAppFriends[[]]", "nativeSetInvitableFriends[[]]"), logs(NativeLog.TAG));
    }

    @Test
    public void viralRequestReportsItsOutcomeAndClearsTheDialog() {
        // Without a token no viral request dialog is opened.
        FacebookRequest.fbPostRequest("Help", "Send fuel", "7,8");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.dialog);

        signIn("public_profile");
        FacebookRequest.fbPostRequest("Help", "Send fuel", "7,8");
        shadowOf(Looper.getMainLooper()).idle();
        // The activity keeps the open WebDialog and its action in fields; to and message pass
        // through as dialog params.
        WebDialog dialog = activity.dialog;
        assertEquals("apprequests", dialog.getAction());
        assertEquals("apprequests", activity.dialogAction);
        assertTrue(dialog.isShowing());
        assertEquals("7,8", dialog.getParams().getString("to"));
        assertEquals("Send fuel", dialog.getParams().getString("message"));
        Bundle sent = new Bundle();
        sent.putString("request", "req-1");
        sent.putString("to[0]", "7");
        // A bundle with no error counts as success: the game gets an empty first field and the
        // to[0] value, and all the dialog fields are cleared.
        dialog.complete(sent, null);
        assertEquals(List.of("nativeOnViralRequestSuccess[, 7]"), logs(NativeLog.TAG));
        assertNull(activity.dialog);
        assertNull(activity.dialogAction);
        assertNull(activity.dialogParams);

        FacebookRequest.fbPostRequest("Help", "Send fuel", "7,8");
        shadowOf(Looper.getMainLooper()).idle();
        // An operation-cancelled error reaches the game as a cancel and also clears the dialog.
        activity.dialog.complete(null, new FacebookOperationCanceledException("closed"));
        assertEquals(List.of("nativeOnViralRequestCancel[]"), logs(NativeLog.TAG));
        assertNull(activity.dialog);
    }

    @Test
    public void shareDialogShowsOnlyGivenFields() {
        // Empty strings leave fields null instead of empty; the third argument becomes the image
        // URL.
        FacebookRequest.openShareDialog("Nova", "", "http://img/ship.png", "");
        ShareLinkContent shown = ShareDialog.getLastShown();
        assertEquals("Nova", shown.getContentTitle());
        assertNull(shown.getContentDescription());
        assertEquals(Uri.parse("http://img/ship.png"), shown.getImageUrl());
        assertNull(shown.getContentUrl());
    }

    @Test
    public void gameRequestDialogShowsTheTypesAction() {
        // Type 1 gives ASKFOR with the APP_NON_USERS filter, type 2 gives TURN with the object id,
        // and type 0 sets no action type; the empty title stays null.
        FacebookRequest.sendFacebookRequest("", "Send me fuel", "7,8", 1, "", "");
        GameRequestDialog dialog = GameRequestDialog.getLastShown();
        GameRequestContent shown = dialog.getContent();
        assertNull(shown.getTitle());
        assertEquals("Send me fuel", shown.getMessage());
        assertEquals("7,8", shown.getTo());
        assertEquals(GameRequestContent.ActionType.ASKFOR, shown.getActionType());
        assertEquals(GameRequestContent.Filters.APP_NON_USERS, shown.getFilters());
        // Invokes the callback the dialog was given, as the SDK would on success; the request id
        // should appear under the Cocos2dxFacebookRequest tag.
        dialog.getCallback().onSuccess(new GameRequestDialog.Result("req-9"));
        assertTrue(logs("Cocos2dxFacebookRequest").contains("Got callback from request req-9"));

        FacebookRequest.sendFacebookRequest("Turn", "", "", 2, "obj-1", "d");
        shown = GameRequestDialog.getLastShown().getContent();
        assertEquals(GameRequestContent.ActionType.TURN, shown.getActionType());
        assertEquals("obj-1", shown.getObjectId());
        FacebookRequest.sendFacebookRequest("Gift", "", "", 0, "", "");
        assertNull(GameRequestDialog.getLastShown().getContent().getActionType());
    }

    @Test
    public void facebookIdIsTheFirstFacebookAccount() {
        // With no account of type com.facebook.auth.login the id is an empty string; after one is
        // added, its account name is returned.
        assertEquals("", FacebookInterface.getFacebookId());
        shadowOf(AccountManager.get(activity)).addAccount(new Account("ada.byron", "com.facebook.auth.login"));
        assertEquals("ada.byron", FacebookInterface.getFacebookId());
    }
}
