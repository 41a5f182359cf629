package net.quaritor.mobicontrol.feature;

/**
 * A device feature restriction that handles the commands "apply" and "wipe".
 */
public interface Feature {

    void handle(String command) throws FeatureException;

    String getName();
}
