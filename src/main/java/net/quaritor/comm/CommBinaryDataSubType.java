package net.quaritor.comm;

/**
 * Kinds of payload a {@link CommBinaryDataMsg} carries.
 */
public enum CommBinaryDataSubType {
    BT_ROOT_CERT(1),
    BT_DEVICE_STATS(2),
    TEM_DEVICE_STATS(3);

    private final int id;

    CommBinaryDataSubType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
