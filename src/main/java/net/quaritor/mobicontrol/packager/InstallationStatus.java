package net.quaritor.mobicontrol.packager;

/**
 * Outcome of a package installation or uninstallation, with the code reported to the server.
 */
public enum InstallationStatus {
    OK(0),
    ABORTED(1),
    TERMINATED(2),
    INCOMPATIBILITY(3),
    FILE_FAILED(4),
    INVALID_PACKAGE(5),
    EXCEPTION(6),
    DEFFERED(7);

    private final int protocolErrorCode;

    InstallationStatus(final int protocolErrorCode) {
        this.protocolErrorCode = protocolErrorCode;
    }

    public int getProtocolErrorCode() {
        return protocolErrorCode;
    }
}
