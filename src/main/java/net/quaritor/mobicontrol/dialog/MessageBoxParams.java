/*
 * Holds what a message box shows (message, icon, type) and how it closes (auto-close timeout and
 * the result code used on timeout), built by chaining the with* setters. createIntent puts the
 * object into an intent for the dialog activity, and on the other side CREATOR rebuilds it through
 * the private Parcel constructor. The writer and the reader handle the fields in one fixed order,
 * so the two must be changed together.
 */
package net.quaritor.mobicontrol.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import net.quaritor.mobicontrol.ui.MessageBoxDialogActivity;

/**
 * What a message box shows and how it closes. Travels to {@link MessageBoxDialogActivity} as the
 * "params" extra of {@link #createIntent(Context)}.
 */
public class MessageBoxParams implements Parcelable {

    public static final String EXTRA_PARAMS = "params";

    private String title;
    private String message;
    private int autocloseTimeout;
    /**
     * Result code the dialog reports when it closes by timeout; it defaults to cancelled, and no
     * with* method changes it.
     */
    private int timeoutResultCode = Activity.RESULT_CANCELED;
    private int type;
    private MessageBoxIcon iconType = MessageBoxIcon.INFORMATION;

    public MessageBoxParams() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; any mismatch would shift
     * every value after it.
     */
    private MessageBoxParams(final Parcel in) {
        title = in.readString();
        message = in.readString();
        autocloseTimeout = in.readInt();
        timeoutResultCode = in.readInt();
        type = in.readInt();
        // The icon travels as its enum ordinal, so reordering the MessageBoxIcon constants changes
        // which icon a parcel decodes to, and an out-of-range ordinal throws
        // ArrayIndexOutOfBoundsException.
        iconType = MessageBoxIcon.values()[in.readInt()];
    }

    public MessageBoxParams withMessage(final String message) {
        this.message = message;
        return this;
    }

    /**
     * @param timeout seconds until the box closes by itself; 0 keeps it open until a button is pressed.
     */
    public MessageBoxParams withTimeOut(final int timeout) {
        this.autocloseTimeout = timeout;
        return this;
    }

    public MessageBoxParams withIconType(final MessageBoxIcon iconType) {
        this.iconType = iconType;
        return this;
    }

    public MessageBoxParams withType(final int type) {
        this.type = type;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getAutocloseTimeout() {
        return autocloseTimeout;
    }

    public int getTimeoutResultCode() {
        return timeoutResultCode;
    }

    public int getType() {
        return type;
    }

    public MessageBoxIcon getIconType() {
        return iconType;
    }

    public Intent createIntent(final Context context) {
        final Intent intent = new Intent(context, MessageBoxDialogActivity.class);
        // The context may be the application or a service, which can only start a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The whole object goes in as a Parcelable under EXTRA_PARAMS, and the activity reads it
        // back through CREATOR.
        intent.putExtra(EXTRA_PARAMS, this);
        return intent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(title);
        out.writeString(message);
        out.writeInt(autocloseTimeout);
        out.writeInt(timeoutResultCode);
        out.writeInt(type);
        out.writeInt(iconType.ordinal());
    }

    /**
     * Parcelable requires this public static field, which the framework looks up by name to
     * rebuild instances from a parcel.
     */
    public static final Creator<MessageBoxParams> CREATOR = new Creator<MessageBoxParams>() {
        @Override
        public MessageBoxParams createFromParcel(final Parcel in) {
            return new MessageBoxParams(in);
        }

        @Override
        public MessageBoxParams[] newArray(final int size) {
            return new MessageBoxParams[size];
        }
    };

    @Override
    public String toString() {
        return "MessageBoxParams{title=" + title + ", message=" + message + ", timeout=" + autocloseTimeout
                + ", type=" + type + ", icon=" + iconType + "}";
    }
}
