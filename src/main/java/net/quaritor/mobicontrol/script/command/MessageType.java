/*
 * Maps script message type codes to message box types. Each constant pairs a dialog id, a
 * script-side code from 1 to 5, and an icon.
 */
package net.quaritor.mobicontrol.script.command;

import net.quaritor.mobicontrol.dialog.MessageBoxIcon;

public enum MessageType {
    MB_OK(0, 1, MessageBoxIcon.INFORMATION),
    MB_YES_NO(4, 2, MessageBoxIcon.QUESTION),
    MB_ICON_EXCLAMATION(48, 3, MessageBoxIcon.EXCLAMATION),
    MB_ICON_QUESTION(32, 4, MessageBoxIcon.QUESTION),
    MB_ICON_ERROR(16, 5, MessageBoxIcon.ERROR);

    private final int id;
    private final int dsMessageId;
    private final MessageBoxIcon iconType;

    MessageType(final int id, final int dsMessageId, final MessageBoxIcon iconType) {
        this.id = id;
        this.dsMessageId = dsMessageId;
        this.iconType = iconType;
    }

    /**
     * Parses the raw code and returns the first constant whose script code matches. For example,
     * "3" gives MB_ICON_EXCLAMATION with id 48. An unknown number such as "7" gives MB_OK. So does
     * text that is not a number, including null or padded input like " 3", because it makes
     * parseInt throw.
     */
    public static MessageType getMessageType(final String dsMessageIdRaw) {
        try {
            final int dsMessageId = Integer.parseInt(dsMessageIdRaw);
            for (MessageType messageType : MessageType.values()) {
                if (messageType.getDsMessageId() == dsMessageId) {
                    return messageType;
                }
            }
            return MB_OK;
        } catch (NumberFormatException e) {
            return MB_OK;
        }
    }

    public static MessageType getDefaultMessageType() {
        return MB_OK;
    }

    public int getId() {
        return id;
    }

    public int getDsMessageId() {
        return dsMessageId;
    }

    public MessageBoxIcon getIconType() {
        return iconType;
    }
}
