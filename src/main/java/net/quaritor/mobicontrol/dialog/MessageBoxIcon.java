package net.quaritor.mobicontrol.dialog;

import net.quaritor.mobicontrol.common.R;

/**
 * The icon a message box shows, by the kind of message.
 */
public enum MessageBoxIcon {
    INFORMATION(R.drawable.mb_information),
    QUESTION(R.drawable.mb_question),
    EXCLAMATION(R.drawable.mb_exclamation),
    ERROR(R.drawable.mb_error);

    private final int resourceId;

    MessageBoxIcon(final int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
