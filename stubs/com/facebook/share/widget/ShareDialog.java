/*
 * Stand-in for the Facebook SDK's ShareDialog: keeps the content it was last shown, for a test to read.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    private static ShareLinkContent lastShown;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void show(ShareLinkContent content) {
        lastShown = content;
    }

    public static ShareLinkContent getLastShown() {
        return lastShown;
    }
}
