package net.quaritor.mobicontrol.ui.wifi;

import android.view.View;
import android.widget.LinearLayout;

import net.quaritor.mobicontrol.wifi.WifiSettings;

/**
 * The part of the access point dialog that holds the settings of one security mode, kept in a
 * panel that is shown only while that mode is selected.
 */
public abstract class SecurityDetailsView {
    private final LinearLayout panel;
    private final ModificationListener listener;

    protected SecurityDetailsView(final LinearLayout panel, final ModificationListener listener) {
        this.panel = panel;
        this.listener = listener;
    }

    public void show() {
        panel.setVisibility(View.VISIBLE);
        listener.onModification(isValid());
    }

    public void hide() {
        panel.setVisibility(View.GONE);
    }

    protected LinearLayout getPanel() {
        return panel;
    }

    protected ModificationListener getListener() {
        return listener;
    }

    protected abstract boolean isValid();

    public abstract void setWifiSettings(WifiSettings settings);

    public abstract void updateWifiSettings(WifiSettings.WifiSettingsBuilder builder);
}
