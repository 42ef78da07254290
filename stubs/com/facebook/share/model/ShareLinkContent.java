/*
 * Stand-in for the Facebook SDK's ShareLinkContent.
 */
package com.facebook.share.model;

import android.net.Uri;

/**
 * Link share fields, filled in through Builder.
 */
public class ShareLinkContent {

    public static class Builder {

        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentTitle(String title) { content.title = title; return this; }
        public Builder setContentDescription(String description) { content.description = description; return this; }
        public Builder setImageUrl(Uri imageUrl) { content.imageUrl = imageUrl; return this; }
        public Builder setContentUrl(Uri contentUrl) { content.contentUrl = contentUrl; return this; }
        /**
         * Returns one shared object, unlike the SDK, which makes a new one per call.
         */
        public ShareLinkContent build() { return content; }
    }

    private String title;
    private String description;
    private Uri imageUrl;
    private Uri contentUrl;

    public String getContentTitle() { return title; }
    public String getContentDescription() { return description; }
    public Uri getImageUrl() { return imageUrl; }
    public Uri getContentUrl() { return contentUrl; }
}
