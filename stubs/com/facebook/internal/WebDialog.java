/*
 * Stand-in for the Facebook SDK's WebDialog: a plain Dialog that keeps its action and params. There is
 * no web page: its outcome comes only from a test's call to complete().
 */
package com.facebook.internal;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;

public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class Builder {

        private final Context context;
        private final String action;
        private final Bundle params;
        private OnCompleteListener listener;

        /**
         * The SDK's builder throws FacebookException when there is neither a current access token
         * nor a default app id; this one accepts any arguments and loads no page.
         */
        public Builder(Context context, String action, Bundle params) {
            this.context = context;
            this.action = action;
            this.params = params;
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(this);
        }
    }

    private final String action;
    private final Bundle params;
    private final OnCompleteListener listener;

    private WebDialog(Builder builder) {
        super(builder.context);
        action = builder.action;
        params = builder.params;
        listener = builder.listener;
    }

    public String getAction() {
        return action;
    }

    public Bundle getParams() {
        return params;
    }

    public void complete(Bundle values, FacebookException error) {
        dismiss();
        listener.onComplete(values, error);
    }
}
