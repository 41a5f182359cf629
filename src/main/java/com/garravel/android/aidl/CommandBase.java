package com.garravel.android.aidl;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

/**
 * A call made on the e-mail agent's service once it is bound: sends the configuration xml.
 */
public class CommandBase {

    protected final Context context;
    protected final String xml;

    public CommandBase(Context context, String xml) {
        this.context = context;
        this.xml = xml;
    }

    public ServiceResponse execute(IMDMClientService service) throws RemoteException {
        Log.d("soti", "Sending command to the agent");
        return service.doCommand(xml);
    }
}
