// Stand-in for the Facebook SDK: what a game request dialog shows, kept as the dialog's extras.
package com.facebook.share.model;

import android.os.Bundle;

public final class GameRequestContent {
    public enum ActionType { SEND, ASKFOR }

    public enum Filters { APP_USERS, APP_NON_USERS }

    private final Bundle extras;

    private GameRequestContent(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return new Bundle(extras);
    }

    public static class Builder {
        private final Bundle extras = new Bundle();

        public Builder setMessage(String message) {
            extras.putString("message", message);
            return this;
        }

        public Builder setTitle(String title) {
            extras.putString("title", title);
            return this;
        }

        public Builder setTo(String to) {
            extras.putString("to", to);
            return this;
        }

        public Builder setObjectId(String objectId) {
            extras.putString("object_id", objectId);
            return this;
        }

        /**
         * Here a null action type, like a null filter below, throws NullPointerException; the SDK
         * builder just stores it.
         */
        public Builder setActionType(ActionType actionType) {
            extras.putString("action_type", actionType.name());
            return this;
        }

        public Builder setFilters(Filters filters) {
            extras.putString("filters", filters.name());
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(new Bundle(extras));
        }
    }
}
