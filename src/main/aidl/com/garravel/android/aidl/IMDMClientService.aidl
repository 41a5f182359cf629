package com.garravel.android.aidl;

import com.garravel.android.aidl.RegisterRequest;
import com.garravel.android.aidl.ServiceResponse;

interface IMDMClientService {
    ServiceResponse doRegister(in RegisterRequest reg);
    ServiceResponse doCommand(String message);
    ServiceResponse configComplete(String message);
    ServiceResponse requestConfig();
}
