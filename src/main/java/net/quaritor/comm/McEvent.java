package net.quaritor.comm;

/**
 * Event kinds of the device event log kept by the deployment server.
 */
public enum McEvent {
    CUSTOM_MESSAGE(0),
    DEVICE_ERROR(1);

    private final int id;

    McEvent(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
