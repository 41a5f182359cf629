/*
 * Base receiver that fills its @Inject fields from the application's injector before handing each
 * broadcast to onProcess. Broadcasts that arrive while no injector exists are silently dropped.
 * Any exception from onProcess is logged and swallowed, so it never reaches the framework.
 */
package net.quaritor.mobicontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Injector;

import net.quaritor.mobicontrol.logging.Logger;

public abstract class CUiBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "soti";

    @Inject
    private Logger logger;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (attachToApplication() == true) {
            try {
                onProcess(context, intent);
            } catch (Exception e) {
                Log.e(TAG, "CUiBroadcastReceiver.onReceive failed: " + e);
            }
        }

    }

    /**
     * Uses peekInjector, so it never forces an injector to be created. When that returns null,
     * fields such as logger stay null and onReceive skips onProcess.
     */
    protected boolean attachToApplication() {

        boolean success = false;

        Injector injector = BaseApplication.peekInjector();

        if (injector != null) {
            injector.injectMembers(this);
            success = true;
        }

        return success;
    }

    public abstract void onProcess(Context context, Intent intent) throws Exception;
}
