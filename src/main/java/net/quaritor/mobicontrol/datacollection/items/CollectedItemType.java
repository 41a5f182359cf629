package net.quaritor.mobicontrol.datacollection.items;

/**
 * Physical type of the values of a collected item, as reported to the server.
 */
public enum CollectedItemType {
    COLLECTION_TYPE_BYTE(1),
    COLLECTION_TYPE_INT(2),
    COLLECTION_TYPE_BIGINT(3),
    COLLECTION_TYPE_STRING(4),
    COLLECTION_TYPE_LOCATION(5),
    COLLECTION_TYPE_NET_TRAFFIC(6),
    COLLECTION_TYPE_CALL_LOG(7);

    private final int id;

    CollectedItemType(final int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }
}
