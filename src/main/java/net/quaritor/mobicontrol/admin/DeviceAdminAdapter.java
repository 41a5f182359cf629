/*
 * The system creates this receiver without injection, so each broadcast first injects members from
 * the application injector and then hands the call to the receiver bound with the Admin qualifier.
 */
package net.quaritor.mobicontrol.admin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.google.inject.Injector;

import net.quaritor.mobicontrol.BaseApplication;

public class DeviceAdminAdapter extends BroadcastReceiver {

    @Inject
    @Admin
    private BroadcastReceiver adaptee;

    @Override
    public void onReceive(Context context, Intent intent) {
        Injector injector = BaseApplication.getInjector();
        injector.injectMembers(this);

        adaptee.onReceive(context, intent);
    }

}
