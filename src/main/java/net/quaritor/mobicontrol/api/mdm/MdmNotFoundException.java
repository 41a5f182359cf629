package net.quaritor.mobicontrol.api.mdm;

/**
 * Thrown by an {@link OemMdmDetector} when its vendor's MDM is not on the device.
 */
public class MdmNotFoundException extends Exception {
    public MdmNotFoundException() {
        super("MDM not found");
    }
}
