package net.quaritor.mobicontrol.ui.wifi;

import android.widget.LinearLayout;

import net.quaritor.mobicontrol.wifi.WifiSettings;

/**
 * An open network has no settings besides its name: always valid, and it clears any password.
 */
public class OpenDetailsView extends SecurityDetailsView {

    public OpenDetailsView(final LinearLayout panel, final ModificationListener listener) {
        super(panel, listener);
    }

    @Override
    protected boolean isValid() {
        return true;
    }

    @Override
    public void setWifiSettings(WifiSettings settings) {
    }

    @Override
    public void updateWifiSettings(WifiSettings.WifiSettingsBuilder builder) {
        builder.setPassword(null);
    }
}
