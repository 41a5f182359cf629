package net.quaritor.comm.deploymentserver;

/**
 * Severity of an event log entry sent to the deployment server.
 */
public enum LogLevel {
    INFO(0),
    WARN(1),
    ERROR(2);

    private final int id;

    LogLevel(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
