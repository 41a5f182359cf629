package net.quaritor.mobicontrol.packager.pcg;

/**
 * State of a package. The command string is what the server sends in the package list ("Cmd")
 * and what is stored and reported back.
 */
public enum PackageState {
    Downloaded("Downloaded"),
    PendingInstall("PendingInstall"),
    PendingUninstall("PendingUninstall"),
    Installed("Installed"),
    InstalledReportPending("InstalledReportPending"),
    UninstalledReportPending("UninstalledReportPending");

    private final String command;

    PackageState(final String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public static PackageState fromCommandString(final String command) {
        for (PackageState state : values()) {
            if (state.command.equalsIgnoreCase(command)) {
                return state;
            }
        }
        throw new IllegalArgumentException("Unknown package command: " + command);
    }
}
