/*
 * Runs a single command once the agent's service is bound and records whether the binding is live.
 * When Android reports the connection, the raw binder is wrapped as IMDMClientService and passed
 * to the command's execute. The answer is only logged, not handed back, and any failure of the
 * call is caught and logged so it never leaves the callback. isConnected reflects the latest
 * connect or disconnect callback.
 */
package com.garravel.android.aidl;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Binds the e-mail agent's service and runs one command on it when connected.
 */
public class MDMAgentServiceConnection implements ServiceConnection {

    private final CommandBase command;
    /**
     * volatile so a thread that polls isConnected sees the value written by the connection
     * callbacks without further locking.
     */
    private volatile boolean connected;

    public MDMAgentServiceConnection(CommandBase command) {
        this.command = command;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Set before the command runs, so isConnected is already true even if the command below
        // throws.
        connected = true;
        try {
            // Stub.asInterface turns the binder into the typed interface; the command then issues
            // its single remote call on it.
            ServiceResponse response = command.execute(IMDMClientService.Stub.asInterface(service));
            Log.d("soti", "Agent answered: " + response);
        } catch (Exception e) {
            Log.e("soti", "Command to the agent failed", e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
