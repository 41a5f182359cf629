package net.quaritor.mobicontrol.ui.wifi;

/**
 * Told by a security details view whether its input is currently valid.
 */
public interface ModificationListener {

    void onModification(boolean isValid);
}
