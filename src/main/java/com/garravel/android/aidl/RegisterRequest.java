package com.garravel.android.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A registration between an e-mail agent and the MDM client: who registers, the service to bind
 * to answer it, and whether this is the answer ({@code isResponse} 1) or the request (0).
 */
public class RegisterRequest implements Parcelable {

    public String clientName;
    public String agentPackageName;
    public String agentServiceClassName;
    public int isResponse;

    public RegisterRequest() {
    }

    private RegisterRequest(Parcel in) {
        clientName = in.readString();
        agentPackageName = in.readString();
        agentServiceClassName = in.readString();
        isResponse = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(clientName);
        dest.writeString(agentPackageName);
        dest.writeString(agentServiceClassName);
        dest.writeInt(isResponse);
    }

    @Override
    public String toString() {
        return "RegisterRequest{" + clientName + ", " + agentPackageName + "/" + agentServiceClassName + ", isResponse=" + isResponse + "}";
    }

    public static final Creator<RegisterRequest> CREATOR = new Creator<RegisterRequest>() {
        @Override
        public RegisterRequest createFromParcel(Parcel in) {
            return new RegisterRequest(in);
        }

        @Override
        public RegisterRequest[] newArray(int size) {
            return new RegisterRequest[size];
        }
    };
}
