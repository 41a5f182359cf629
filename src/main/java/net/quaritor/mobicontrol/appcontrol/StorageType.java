/*
 * Install location choice; GenericApplicationManager asks for external storage only when isSdCard
 * is true.
 */
package net.quaritor.mobicontrol.appcontrol;

/**
 * Where an application is installed.
 */
public enum StorageType {
    INTERNAL_MEMORY(false),
    SD_CARD(true);

    private final boolean sdCard;

    StorageType(final boolean sdCard) {
        this.sdCard = sdCard;
    }

    public boolean isSdCard() {
        return sdCard;
    }
}
