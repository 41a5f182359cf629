package net.quaritor.mobicontrol.device;

/**
 * Kinds of the "reset" script command, chosen by its switch ("/s", "/h", "/w", "/e").
 */
public enum ResetType {
    SoftReset("s"),
    HardReset("h"),
    WipeReset("w"),
    ExtendedWipe("e");

    private final String commandSwitch;

    ResetType(final String commandSwitch) {
        this.commandSwitch = commandSwitch;
    }

    /**
     * @param commandSwitch the switch without its leading "/", lower case; its first letter counts
     *                      (e.g. "wipe" is a wipe reset)
     * @return the reset type, or null when the switch names none
     */
    public static ResetType fromCommandSwitch(final String commandSwitch) {
        if (commandSwitch == null || commandSwitch.length() == 0) {
            return null;
        }
        final String first = commandSwitch.substring(0, 1);
        for (ResetType type : values()) {
            if (type.commandSwitch.equals(first)) {
                return type;
            }
        }
        return null;
    }
}
