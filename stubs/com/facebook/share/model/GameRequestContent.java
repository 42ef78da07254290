/*
 * Stand-in for the Facebook SDK's GameRequestContent.
 */
package com.facebook.share.model;

/**
 * Game request fields, filled in through Builder.
 */
public class GameRequestContent {

    public enum ActionType { SEND, ASKFOR, TURN }

    public enum Filters { APP_USERS, APP_NON_USERS }

    public static class Builder {

        private final GameRequestContent content = new GameRequestContent();

        public Builder setTitle(String title) { content.title = title; return this; }
        public Builder setMessage(String message) { content.message = message; return this; }
        public Builder setTo(String to) { content.to = to; return this; }
        public Builder setActionType(ActionType actionType) { content.actionType = actionType; return this; }
        public Builder setObjectId(String objectId) { content.objectId = objectId; return this; }
        public Builder setData(String data) { content.data = data; return this; }
        public Builder setFilters(Filters filters) { content.filters = filters; return this; }
        /**
         * Returns one shared object, so later setters change content already built; the SDK's
         * build makes a new one.
         */
        public GameRequestContent build() { return content; }
    }

    private String title;
    private String message;
    private String to;
    private ActionType actionType;
    private String objectId;
    private String data;
    private Filters filters;

    public String getTitle() { return title; }
    public String getMessage() { return message; }
    public String getTo() { return to; }
    public ActionType getActionType() { return actionType; }
    public String getObjectId() { return objectId; }
    public Filters getFilters() { return filters; }
}
