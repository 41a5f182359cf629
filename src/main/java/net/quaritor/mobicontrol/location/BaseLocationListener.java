package net.quaritor.mobicontrol.location;

import android.location.LocationListener;
import android.os.Bundle;

/**
 * Location listener that ignores provider status changes.
 */
public abstract class BaseLocationListener implements LocationListener {

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
    }
}
