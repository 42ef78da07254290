/*
 * Connects Facebook SDK login and friend-list fetching to native game code. Login results arrive
 * through a callback registered on AppActivity.callbackManager. On success the user's profile is
 * fetched and handed to AppActivity; otherwise onFacebookLogin(false) is reported. Friend lists
 * are fetched as a batch of up to two Graph requests. Each response is normalised by createFBData
 * into a JSON array and passed as a string to native methods on the GL thread, with an empty array
 * sent on the handled failure paths.
 */
package org.cocos2dx.cpp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdkNotInitializedException;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookInterface {

  private static final String TAG = "Cocos2dxFacebookInterface";

  /**
   * Called on the GL thread to tell native code whether a Facebook request is still running.
   */
  public static native void nativeSetRequestInProgress(boolean result);

  public static void registerLoginCallback() {
    LoginManager.getInstance().registerCallback(AppActivity.callbackManager, new FacebookCallback<LoginResult>() {
      @Override
      public void onSuccess(LoginResult loginResult) {
        Log.d(TAG, "Android FB Login got access token");

        // The completion callback reads the current token again to pass its token string on,
        // rather than using the one from loginResult.
        GraphRequest request = GraphRequest.newMeRequest(
            AccessToken.getCurrentAccessToken(),
            new GraphRequest.GraphJSONObjectCallback() {
              @Override
              public void onCompleted(JSONObject object, GraphResponse response) {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                // A missing profile object, or no current token by the time the response arrives,
                // is reported to the game as a failed login.
                if (object != null && accessToken != null) {
                  Log.d(TAG, "Android FB Login successfull");
                  String snuid = object.optString("id");
                  String first_name = object.optString("first_name");
                  String last_name = object.optString("last_name");
                  String email = "";
                  String perms = "";

                  if (object.optString("email") != null)
                    email = object.optString("email");
                  Log.e("Harmon",snuid + " " + first_name + " " + email);
                  // The profile id is passed in two argument positions, and the permissions as an
                  // empty string.
                  AppActivity.GetActivity().setPersonalizedFBData(false, 1, accessToken.getToken(), first_name, last_name, snuid,
                      snuid, email, perms);
                } else {
                  AppActivity.GetActivity().onFacebookLogin(false);
                }
              }
            });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name,link,gender,birthday,email");
        request.setParameters(parameters);
        request.executeAsync();

        // The in-progress flag is cleared as soon as the profile request is queued, not when it
        // completes, so native code can see it cleared before setPersonalizedFBData runs.
        AppActivity.GetActivity().runOnGLThread(new Runnable() {
          @Override
          public void run() {
            nativeSetRequestInProgress(false);
          }
        });
      }

      @Override
      public void onCancel() {
        Log.d(TAG, "Android FB Login cancelled");
        AppActivity.GetActivity().onFacebookLogin(false);
      }

      @Override
      public void onError(FacebookException exception) {
        Log.d(TAG, "Android FB Login error " + exception.toString());
        AppActivity.GetActivity().onFacebookLogin(false);
      }
    });
  }


  /**
   * Both native receivers take the string form of a JSON array of entries built by createFBData.
   */
  static private native void nativeSetAppFriends(String friendsJson);
  static private native void nativeSetInvitableFriends(String friendsJson);


  /**
   * When a list cannot be requested (no token or no user_friends permission), its getter has
   * already sent an empty array. The batch therefore runs only if at least one request was
   * created.
   */
  public static void getFbFriends() {
    Log.d(TAG, "getFbFriends -> ");
    final AppActivity instance = AppActivity.GetActivity();
    if (instance != null) {
      instance.runOnUiThread(new Runnable() {
        @Override
        public void run() {

          GraphRequestBatch requestBatch = new GraphRequestBatch();
          boolean useRequestBatch = false;

          GraphRequest req = getAppFriends();
          if (req != null) {
            Log.d(TAG, "getFbFriends -> getAppFriends is not null");
            requestBatch.add(req);
            useRequestBatch = true;
          }

          req = getInvitableFriends();
          if (req != null) {
            Log.d(TAG, "getFbFriends -> getInvitableFriends is not null");
            requestBatch.add(req);
            useRequestBatch = true;
          }


          if (useRequestBatch) {
            Log.d(TAG, "getFbFriends -> will execute batch");
            requestBatch.executeAsync();
          }

        }
      });
    } else {
      Log.e(TAG, "AppActivity instance not initialized");
    }
  }

  /**
   * Returns null after sending an empty list when the token is missing or lacks user_friends;
   * otherwise returns an unexecuted request for batching.
   */
  private static GraphRequest getInvitableFriends() {
    Log.d(TAG, "getInvitableFriends -> ");
    GraphRequest invitableFriendsRequest = null;
    final JSONArray targetArray = new JSONArray();
    AccessToken accessToken = AccessToken.getCurrentAccessToken();

    if (accessToken != null && accessToken.getPermissions().contains("user_friends")) {
      Log.d(TAG, "getInvitableFriends -> valid accessToken");
      String url = "/me/invitable_friends";
      invitableFriendsRequest = paginateInvitableFriends(url, accessToken, targetArray, false);
    }else{
      Log.e(TAG, "getInvitableFriends -> accessToken invalid or no permissions");
      setInvitableFriendsData(targetArray);
    }

    return invitableFriendsRequest;
  }


  /**
   * With executeRequest true the request runs at once with no parameters. With false it gets its
   * fields and a 2000-entry limit, and is returned unexecuted so the caller can add it to a batch.
   */
  private static GraphRequest paginateInvitableFriends(String url, final AccessToken accessToken, final JSONArray targetArray, boolean executeRequest) {
    GraphRequest invitableFriendsRequest = GraphRequest.newGraphPathRequest(accessToken, url, new GraphRequest.Callback() {
      @Override
      public void onCompleted(GraphResponse response) {
        if (response != null) {
          Log.d(TAG, "paginateInvitableFriends -> got response");
          FacebookRequestError error = response.getError();
          if (error != null) {
            Log.e(TAG, "Facebook paginateInvitableFriends: -> " + error.toString());
            setInvitableFriendsData(targetArray);
          } else if (accessToken == AccessToken.getCurrentAccessToken()) {
            // Only use the result if the session did not change meanwhile
            Log.d(TAG, "paginateInvitableFriends -> accessToken match");
            JSONObject jsonObject = response.getJSONObject();
            if (jsonObject.optJSONArray("data") != null) {
              JSONArray dataArray = jsonObject.optJSONArray("data");
              // For this list, entries with the same first and last name are also collapsed.
              createFBData(dataArray, targetArray, true);
            } else {
              Log.e(TAG, "Facebook paginateInvitableFriends -> no data found ->" + jsonObject.toString());
            }
            setInvitableFriendsData(targetArray);
          } else {
            Log.e(TAG, "Facebook getInvitableFriends -> access token mismatch");
            setInvitableFriendsData(targetArray);
          }
        } else {
          Log.e(TAG, "Facebook getInvitableFriends -> response is null");
          setInvitableFriendsData(targetArray);
        }
      }
    });


    if (executeRequest)
      invitableFriendsRequest.executeAsync();
    else {
      Bundle invitableParams = new Bundle();
      invitableParams.putString("fields", "id,first_name,last_name,picture,user_birthday");
      invitableParams.putString("limit", "2000");
      invitableFriendsRequest.setParameters(invitableParams);
    }

    return invitableFriendsRequest;
  }


  /**
   * The request is built only when the token carries user_friends. Its callback follows the same
   * outcome rules as the invitable list, but does not collapse entries by name.
   */
  private static GraphRequest getAppFriends() {
    final AccessToken accessToken = AccessToken.getCurrentAccessToken();
    GraphRequest myFriendsRequest = null;
    final JSONArray targetArray = new JSONArray();
    Log.d(TAG, "getAppFriends ->");
    if (accessToken != null && accessToken.getPermissions().contains("user_friends")) {
      Log.d(TAG, "getAppFriends -> valid accessToken");
      myFriendsRequest = GraphRequest.newMyFriendsRequest(accessToken, new GraphRequest.GraphJSONArrayCallback() {
        @Override
        public void onCompleted(JSONArray dataArray, GraphResponse response) {
          Log.d(TAG, "getAppFriends -> completed request");
          if (response != null) {
            FacebookRequestError error = response.getError();
            if (error != null) {
              Log.e(TAG, "Facebook getAppFriends -> error -> " + error.toString());
              setAppFriendsData(targetArray);
            } else if (accessToken == AccessToken.getCurrentAccessToken()) {
              response.getJSONObject();
              if (dataArray != null) {
                Log.d(TAG, "getAppFriends -> dataArray is not null");
                createFBData(dataArray, targetArray, false);
              }
              setAppFriendsData(targetArray);


            } else {
              Log.e(TAG, "Facebook getInvitableFriends -> access token mismatch");
              setAppFriendsData(targetArray);
            }
          } else {
            Log.e(TAG, "Facebook getInvitableFriends ->  null response");
            setAppFriendsData(targetArray);
          }
        }
      });
      // A single page of up to 2000 entries is requested.
      Bundle appFriendsParams = new Bundle();
      appFriendsParams.putString("limit", "2000");
      myFriendsRequest.setParameters(appFriendsParams);
    } else {
      Log.e(TAG, "Facebook getAppFriends-> accessToken is null or user_friends permission not set");
      setAppFriendsData(targetArray);
    }

    return myFriendsRequest;
  }

  /**
   * Runs a Graph path request immediately, with no parameters, and handles its outcome the same
   * way as the app-friends callback. The path is whatever URL the caller supplies.
   */
  private static void paginateAppFriends(String url, final AccessToken accessToken, final JSONArray targetArray) {

    GraphRequest friendsRequest = GraphRequest.newGraphPathRequest(accessToken, url, new GraphRequest.Callback() {
      @Override
      public void onCompleted(GraphResponse response) {
        if (response != null) {
          Log.d(TAG, "paginateAppFriends -> got response");
          FacebookRequestError error = response.getError();
          if (error != null) {
            Log.e(TAG, "Facebook paginateAppFriends: -> " + error.toString());
            setAppFriendsData(targetArray);
          } else if (accessToken == AccessToken.getCurrentAccessToken()) {
            Log.d(TAG, "paginateAppFriends -> accessToken match");
            JSONObject jsonObject = response.getJSONObject();
            if (jsonObject.optJSONArray("data") != null) {
              JSONArray dataArray = jsonObject.optJSONArray("data");
              createFBData(dataArray, targetArray, false);
            } else {
              Log.e(TAG, "Facebook paginateAppFriends -> no data found ->" + jsonObject.toString());
            }
            setAppFriendsData(targetArray);

          } else {
            Log.e(TAG, "Facebook getInvitableFriends -> access token mismatch");
            setAppFriendsData(targetArray);
          }
        } else {
          Log.e(TAG, "paginateAppFriends -> response is null");
          setAppFriendsData(targetArray);
        }
      }
    });
    friendsRequest.executeAsync();

  }

  /**
   * Appends normalised entries to targetArray. Entries are skipped when the id is empty, when the
   * id was already seen, or, if checkNameDuplicates is set, when first_name+last_name was already
   * seen. For example, ids 1 and 2 both named Ann Lee keep only id 1 when names are checked, and
   * both otherwise. The seen maps are local, so entries already in targetArray are not checked.
   */
  public static void createFBData(JSONArray dataArray, JSONArray targetArray, boolean checkNameDuplicates) {
    HashMap<String, Boolean> map = new HashMap<String, Boolean>();
    HashMap<String, Boolean> nameMap = new HashMap<String, Boolean>();
    for (int i = 0; i < dataArray.length(); i++) {
      JSONObject person = dataArray.optJSONObject(i);
      if (person != null) {
        String name = person.optString("first_name") + person.optString("last_name");
        String id = person.optString("id");
        if (id.equals("") || (map.containsKey(id) == true)
            || (checkNameDuplicates == true && nameMap.containsKey(name) == true))
          continue;
        JSONObject friend = new JSONObject();
        try {
          // first_name falls back to the "name" field, and last_name is left out when empty.
          if (!person.optString("first_name").equals(""))
            friend.putOpt("first_name", person.optString("first_name"));
          else if (!person.optString("name").equals("")) {
            friend.putOpt("first_name", person.optString("name"));
          }
          if (!person.optString("last_name").equals("")) {
            friend.putOpt("last_name", person.optString("last_name"));
          }
          friend.putOpt("id", id);
          // The URL at picture.data.url becomes image_path; entries without that nesting get no
          // image_path key.
          JSONObject pictureObject = person.optJSONObject("picture");
          if (pictureObject != null) {
            JSONObject dataObject = pictureObject.optJSONObject("data");
            if (dataObject != null) {
              String imagePath = dataObject.optString("url");

              friend.putOpt("image_path", imagePath);
            }
          }
          // Ids and names are marked seen only after the entry is fully built, so an entry that
          // threw a JSONException does not block a later one with the same id.
          map.put(id, true);
          nameMap.put(name, true);

          targetArray.put(friend);
        } catch (JSONException e) {
          e.printStackTrace();
          Log.e(TAG, "FacebookInterface.createFBData -> error -> " + e.getMessage());
        }
      }
    }

  }

  /**
   * The array is serialised inside the runnable on the GL thread. If no activity exists, the data
   * is dropped with only a log line; invitable friends are handled the same way below.
   */
  private static void setAppFriendsData(final JSONArray targetArray) {
    AppActivity instance = AppActivity.GetActivity();
    if (instance != null) {
      instance.runOnGLThread(new Runnable() {
        public void run() {
          nativeSetAppFriends(targetArray.toString());
        }
      });
    } else {
      Log.e(TAG, "AppActivity instance not initialized");
    }
  }

  private static void setInvitableFriendsData(final JSONArray targetArray) {
    AppActivity instance = AppActivity.GetActivity();
    if (instance != null) {
      instance.runOnGLThread(new Runnable() {
        public void run() {
          nativeSetInvitableFriends(targetArray.toString());
        }
      });
    } else {
      Log.e(TAG, "AppActivity instance not initialized");
    }
  }

  /**
   * Logs out through the SDK only when a token exists, then clears the current token in every
   * case.
   */
  public static void fbCloseActiveSession() {
    Log.e("Harmon","Harmon pid logout happening");
	if (AccessToken.getCurrentAccessToken() != null)
        LoginManager.getInstance().logOut();

    AccessToken.setCurrentAccessToken(null);
  }

  /**
   * Without a token, it starts a read-permission login on the UI thread, and the outcome arrives
   * later through the registered login callback. With a token, it reports success at once. It
   * returns true in both cases.
   */
  public static boolean fbOpenActiveSession(boolean guestPlay) {
    if (AccessToken.getCurrentAccessToken() == null) {
      Log.d("Lowell","fbOpenActiveSession inside");
      AppActivity.GetActivity().runOnUiThread(new Runnable() {
        public void run() {
          try {
            LoginManager.getInstance().logInWithReadPermissions(AppActivity.GetActivity(), Arrays.asList
                ("public_profile", "user_friends", "email"));
          } catch (FacebookSdkNotInitializedException e) {

          }
        }
      });
    } else {
      Log.e("Lowell","fbOpenActiveSession outside");
      AppActivity.GetActivity().onFacebookLogin(true);
    }

    return true;

  }


  /**
   * Returns the name of the first account of that type found by AccountManager, or an empty string
   * when there is none.
   */
  public static String getFacebookId() {

    String accountName = "";
    Account[] accounts = AccountManager.get(AppActivity.GetActivity().getApplicationContext()).getAccountsByType("com.facebook.auth.login");

    if (0 < accounts.length) {
      accountName = accounts[0].name;
    }

    return accountName;

  }


}
