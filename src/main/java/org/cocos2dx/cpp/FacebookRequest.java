/*
 * Opens Facebook share and game-request dialogs for the native game code, and reports the outcome
 * of web "apprequests" dialogs back to it through the two native callbacks. initRequestFlow must
 * run before sendFacebookRequest, because only it creates the static requestDialog that
 * sendFacebookRequest shows. fbPostRequest hands its parameters to the AppActivity through its
 * dialogParams field, then builds and shows a WebDialog on the main looper. On completion, it
 * posts the result to the GL thread and clears the activity's dialog fields. In every builder, an
 * empty string means "leave unset", and a null argument throws NullPointerException at its equals
 * check.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.WebDialog;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookRequest
{
    /**
     * Tag for the log lines written by the request callback registered in initRequestFlow.
     */
    private static String TAG = "Cocos2dxFacebookRequest";
    /**
     * Stays null until initRequestFlow runs; sendFacebookRequest shows this shared instance.
     */
    private static GameRequestDialog requestDialog;

    /**
     * Binds the dialog to the given activity and registers its result callback with the
     * CallbackManager; success, cancel and error are only logged here and never reach native code.
     */
    public static void initRequestFlow(Activity cocos2dxRef,CallbackManager callbackRef)
    {
        requestDialog = new GameRequestDialog(cocos2dxRef);
        requestDialog.registerCallback(callbackRef, new FacebookCallback<GameRequestDialog.Result>() {
            public void onSuccess(GameRequestDialog.Result result) {
                String id = result.getRequestId();
                Log.d(TAG, "Got callback from request " + id);
            }

            public void onCancel() {
                Log.d(TAG, "Request cancelled");
            }

            public void onError(FacebookException error) {
                Log.d(TAG, "Got error " + error.toString());
            }
        });
    
    }
    /**
     * Sets only the non-empty fields on the link content: with title "" and a contentURL given,
     * only the content URL is set. If ShareDialog.canShow is false, the method returns without
     * showing anything or notifying anyone.
     */
    public static void openShareDialog(String title,String message,String imageURL,String contentURL)
    {    
        // Bound to the current AppActivity, not to a passed-in activity.
        ShareDialog shareDialog = new ShareDialog(AppActivity.GetActivity());

        if (ShareDialog.canShow(ShareLinkContent.class)) {
        ShareLinkContent.Builder linkContent =  new ShareLinkContent.Builder();
            if(!title.equals("")){
                linkContent.setContentTitle(title);
            }
            if(!message.equals(""))
                linkContent.setContentDescription(message);
            if(!imageURL.equals(""))
		    {
                linkContent.setImageUrl(Uri.parse(imageURL));
			    Log.d("FacebookRequest", "Sharing Image: "+imageURL);	
		    }
            if(!contentURL.equals(""))
		    {
                linkContent.setContentUrl(Uri.parse(contentURL));
			    Log.d("FacebookRequest", "Sharing link: "+contentURL);	
		    }

            ShareLinkContent content = linkContent.build();
        
            shareDialog.show(content);
            
        }
    }

    /**
     * Does nothing without a current access token, so native code then receives neither callback.
     */
    public static void fbPostRequest(final String titleToUse, final String msgToSend, final String toList)
    {
        // Place dialog code on the UI thread
        if (AccessToken.getCurrentAccessToken() != null) {
            Bundle params = new Bundle();
            params.putString("message", msgToSend);

            params.putString("title", titleToUse);

            //Don't pop up dialog if possible
            params.putString("frictionless", "1");

            params.putString("to", toList);

            // The data parameter is the JSON string of an object whose "vid" is empty; a
            // JSONException is printed and the object is sent as it stands.
            JSONObject obj = new JSONObject();
            try{
                obj.put("vid","");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            params.putString("data", obj.toString());
            final AppActivity sCurActivity               = AppActivity.GetActivity();
            // The runnable reads the params from the activity field rather than from the local,
            // and clears that field once the dialog is shown.
            sCurActivity.dialogParams                    = params;
            //show asynchronously on UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    sCurActivity.dialog = new WebDialog.Builder(sCurActivity,"apprequests", sCurActivity.dialogParams).
                            setOnCompleteListener(new WebDialog.OnCompleteListener() {
                                
                                public void onComplete(Bundle values,
                                                       FacebookException error) {
                                    //FAILED
                                    if (error != null && !(error instanceof FacebookOperationCanceledException)) {
                                        Log.e("Facebook fbPostRequest", error.toString());
                                        sCurActivity.runOnGLThread(new Runnable() {
                                            public void run()
                                            {
                                                nativeOnViralRequestCancel("");
                                            }
                                        });
                                    }else if(error != null && error instanceof FacebookOperationCanceledException){
                                        //CANCELLED
                                        sCurActivity.runOnGLThread(new Runnable() {
                                            public void run()
                                            {
                                                nativeOnViralRequestCancel("");
                                            }
                                        });

                                    }
                                    else if(error == null){
                                        // Success requires a "request" key holding a non-null
                                        // string; the request value itself is not forwarded, and
                                        // both callbacks receive "" as the request ID.
                                        Boolean successful = false;
                                        if(values.containsKey("request")){
                                            if(values.getString("request")==null){
                                                successful = false;
                                            }else{
                                                successful = true;
                                            }
                                        }
                                        String newToList = "";
                                        Boolean firstTime = true;
                                        if(values!=null) {
                                            // Joins, with commas, the values of every key
                                            // beginning with "to": keys "to[0]"="11" and
                                            // "to[1]"="22" give "11,22", in keySet order.
                                            for(String key: values.keySet()){
                                                if(key.indexOf("to")==0){
                                                    if (firstTime==false){newToList+=",";}
                                                    newToList += values.get(key).toString();
                                                    firstTime = false;
                                                }
                                            }
                                        }
                                        // Copied into finals so the GL-thread runnable can capture
                                        // them.
                                        final String sentToList = newToList;
                                        final boolean sent = successful;
                                        // Native callbacks are delivered on the GL thread, not on
                                        // this UI-thread listener.
                                        sCurActivity.runOnGLThread(new Runnable() {
                                            public void run()
                                            {
                                                if (sent) {
                                                    nativeOnViralRequestSuccess("",sentToList);
                                                } else {
                                                    nativeOnViralRequestCancel("");
                                                }
                                            }
                                        });



                                    }
                                    // Reached after every completion branch, so the activity no
                                    // longer holds a finished dialog.
                                    sCurActivity.dialog                     = null;
                                    sCurActivity.dialogAction               = null;
                                    sCurActivity.dialogParams               = null;


                                }
                            }).build();
                    // Requires build() above to have assigned sCurActivity.dialog; the window is
                    // then set to fullscreen before showing.
                    Window dialog_window = sCurActivity.dialog.getWindow();
                    dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    // Records which kind of web dialog the activity is currently showing.
                    sCurActivity.dialogAction           = "apprequests";
                    sCurActivity.dialog.show();
                    sCurActivity.dialogParams   = null;
                }
            });
        }
    }

    /**
     * Maps type 1 to ASKFOR, type 2 to TURN, and any other value to SEND, which is left as the
     * builder default rather than set. Empty strings skip their fields, the filter is always
     * APP_NON_USERS, and results go only to the logging callback from initRequestFlow.
     */
    public static void sendFacebookRequest(String title,String message,String toUsers, int type, String requestID,String data)
    {
        GameRequestContent.Builder builder =  new GameRequestContent.Builder();
        if(!title.equals(""))
        {
            builder.setTitle(title);    
        }

        if(!message.equals(""))      
            builder.setMessage(message);
        if(!toUsers.equals(""))
            builder.setTo(toUsers);

        GameRequestContent.ActionType actionType = GameRequestContent.ActionType.SEND; 
        if(type==1)
            actionType = GameRequestContent.ActionType.ASKFOR;
        else if(type==2)
        actionType = GameRequestContent.ActionType.TURN;
        if(actionType!=GameRequestContent.ActionType.SEND)
            builder.setActionType(actionType);

        if(!requestID.equals(""))
            builder.setObjectId(requestID);

        if(!data.equals(""))
            builder.setData(data);

        // Limits the recipients the dialog offers to people who are not yet app users.
        builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);

        GameRequestContent content = builder.build();
        
        requestDialog.show(content);    
        
    }

    /**
     * Implemented in native code and invoked on the GL thread with the comma-joined recipient
     * list.
     */
    public static native void nativeOnViralRequestSuccess(String requestID,String to);
    /**
     * Invoked on the GL thread for errors, cancellations and completions without a request value.
     */
    public static native void nativeOnViralRequestCancel(String requestID);
}
