/*
 * Answers an e-mail agent's registration on the agent's own bound service, sending the stored
 * RegisterRequest through doRegister in place of the configuration xml that the base command
 * sends.
 */
package com.garravel.android.aidl;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

/**
 * Answers the e-mail agent's registration on the agent's own service.
 */
public class CommandRegister extends CommandBase {

    private final RegisterRequest registerRequest;

    public CommandRegister(Context context, RegisterRequest registerRequest) {
        // The inherited xml is set to null because the overriding execute below never reads it;
        // only registerRequest goes to the agent.
        super(context, null);
        this.registerRequest = registerRequest;
    }

    @Override
    public ServiceResponse execute(IMDMClientService service) throws RemoteException {
        Log.d("soti", "Sending registration to the agent: " + registerRequest);
        // The request is logged through its toString before the call, so the log shows client,
        // package/service class and the isResponse value actually sent.
        return service.doRegister(registerRequest);
    }
}
