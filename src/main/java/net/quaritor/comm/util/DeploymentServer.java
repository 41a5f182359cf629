/*
 * Immutable server entry built through newInstance, which trims the address. Host and port are
 * split at the last colon. Equality ignores the case of the address and also requires the same
 * priority and backup flag.
 */
package net.quaritor.comm.util;

/**
 * A deployment (or enrollment) server address "host:port" with its priority and whether it comes
 * from the backup list.
 */
public final class DeploymentServer {
    /**
     * Port used when the address contains no colon.
     */
    private static final int DEFAULT_PORT = 5494;

    private final String address;
    private final int priority;
    private final boolean backup;

    private DeploymentServer(String address, int priority, boolean backup) {
        this.address = address;
        this.priority = priority;
        this.backup = backup;
    }

    public static DeploymentServer newInstance(String address, int priority, boolean backup) {
        return new DeploymentServer(address.trim(), priority, backup);
    }

    public String getAddress() {
        return address;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isBackup() {
        return backup;
    }

    public String getHost() {
        final int pos = address.lastIndexOf(':');
        // Splits at the last colon: "srv:6000" gives host "srv" and port 6000, while "srv" alone
        // gives host "srv" and the default port 5494.
        return pos < 0 ? address : address.substring(0, pos);
    }

    /**
     * The port after the last ':'; without one the default deployment server port.
     */
    public int getPort() {
        final int pos = address.lastIndexOf(':');
        // The text after the colon is trimmed before parsing; a non-numeric port makes
        // Integer.parseInt throw NumberFormatException.
        return pos < 0 ? DEFAULT_PORT : Integer.parseInt(address.substring(pos + 1).trim());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeploymentServer)) {
            return false;
        }
        final DeploymentServer other = (DeploymentServer) o;
        return priority == other.priority && backup == other.backup && address.equalsIgnoreCase(other.address);
    }

    @Override
    public int hashCode() {
        // Lower-casing before hashing keeps the hash consistent with the case-insensitive equals;
        // leaving backup out only allows more collisions.
        return 31 * address.toLowerCase().hashCode() + priority;
    }

    @Override
    public String toString() {
        return "DeploymentServer{" + address + ", priority=" + priority + ", backup=" + backup + '}';
    }
}
