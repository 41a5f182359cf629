package net.quaritor.mobicontrol.featurecontrol.policies;

/**
 * A wireless radio policy: its id (4 Bluetooth, 5 Wi-Fi) and whether the radio is kept off.
 */
public class PolicyParam {
    private final int id;
    private boolean radioDisabled;

    public PolicyParam(final int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public synchronized boolean isRadioDisabled() {
        return radioDisabled;
    }

    public synchronized void setRadioDisabled(final boolean radioDisabled) {
        this.radioDisabled = radioDisabled;
    }
}
