/*
 * Immutable value describing one status-bar notification: its text, an optional tap intent, an id,
 * and two flags that NotificationMessageManager reads when publishing. Instances come only from
 * the nested Builder, whose id starts at DEFAULT_ID and whose flags start false. build copies the
 * builder's values once, so later builder calls do not change a message already built.
 */
package net.quaritor.mobicontrol.notification;

import android.content.Intent;

/**
 * A status-bar notification to publish through {@link NotificationMessageManager}; made with
 * {@link #builder()}.
 */
public final class NotificationMessage {

    /**
     * The id of the agent's general notification; publishing with it replaces the last one shown.
     */
    public static final int DEFAULT_ID = 1000;

    private final String message;
    private final Intent intent;
    private final int id;
    /**
     * When true, the manager cancels any notification with the same id before posting this one.
     */
    private final boolean cancelPrevious;
    /**
     * Passed to Notification.Builder.setAutoCancel, so the notification is removed when the user
     * taps it.
     */
    private final boolean autoCancel;

    private NotificationMessage(Builder builder) {
        this.message = builder.message;
        this.intent = builder.intent;
        this.id = builder.id;
        this.cancelPrevious = builder.cancelPrevious;
        this.autoCancel = builder.autoCancel;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getMessage() {
        return message;
    }

    public Intent getIntent() {
        return intent;
    }

    public int getId() {
        return id;
    }

    public boolean isCancelPrevious() {
        return cancelPrevious;
    }

    public boolean isAutoCancel() {
        return autoCancel;
    }

    @Override
    public String toString() {
        return String.format("NotificationMessage{id=%d, message=%s, intent=%s}", id, message, intent);
    }

    public static final class Builder {
        private String message;
        private Intent intent;
        /**
         * Starts at DEFAULT_ID, so a builder without withId posts over the general notification.
         */
        private int id = DEFAULT_ID;
        private boolean cancelPrevious;
        private boolean autoCancel;

        private Builder() {
        }

        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * The activity opened when the user taps the notification.
         */
        public Builder withIntent(Intent intent) {
            this.intent = intent;
            return this;
        }

        /**
         * Undoes an earlier withId call on the same builder.
         */
        public Builder withDefaultId() {
            this.id = DEFAULT_ID;
            return this;
        }

        public Builder withId(int id) {
            this.id = id;
            return this;
        }

        public Builder shouldCancelPrevious() {
            this.cancelPrevious = true;
            return this;
        }

        public Builder shouldAutoCancel() {
            this.autoCancel = true;
            return this;
        }

        /**
         * Can be called repeatedly; each call takes a snapshot of the builder's current values
         * into a new message, with message and intent possibly still null.
         */
        public NotificationMessage build() {
            return new NotificationMessage(this);
        }
    }
}
