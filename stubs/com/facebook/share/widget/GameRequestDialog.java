/*
 * Stand-in for the Facebook SDK's GameRequestDialog: keeps what it was shown; its outcome (a request
 * sent, a cancel, an error) comes only from a test's call to the registered callback.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog {

    public static class Result {

        private final String requestId;

        public Result(String requestId) {
            this.requestId = requestId;
        }

        public String getRequestId() {
            return requestId;
        }
    }

    private static GameRequestDialog lastShown;

    private FacebookCallback<Result> callback;
    private GameRequestContent content;

    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(GameRequestContent content) {
        this.content = content;
        lastShown = this;
    }

    public static GameRequestDialog getLastShown() {
        return lastShown;
    }

    public GameRequestContent getContent() {
        return content;
    }

    public FacebookCallback<Result> getCallback() {
        return callback;
    }
}
