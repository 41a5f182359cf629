/*
 * Carries the result of a call on the agent service across the process boundary as a Parcelable.
 * writeToParcel puts the int code and then the message string in the parcel, and the private
 * Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package com.garravel.android.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The answer to a call of {@link IMDMClientService}: a result code (0 for success) and a message.
 */
public class ServiceResponse implements Parcelable {

    public int resultCode;
    public String message;

    public ServiceResponse(int resultCode, String message) {
        this.resultCode = resultCode;
        this.message = message;
    }

    /**
     * Reads in exactly the order writeToParcel writes, int then string; swapping either side would
     * misread every field.
     */
    private ServiceResponse(Parcel in) {
        resultCode = in.readInt();
        message = in.readString();
    }

    /**
     * Returns 0 because the parcel holds only an int and a string, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        dest.writeString(message);
    }

    @Override
    public String toString() {
        return "ServiceResponse{" + resultCode + ", " + message + "}";
    }

    /**
     * Android looks up this public static CREATOR field to rebuild the object on the receiving
     * side; newArray only sizes an array of nulls.
     */
    public static final Creator<ServiceResponse> CREATOR = new Creator<ServiceResponse>() {
        @Override
        public ServiceResponse createFromParcel(Parcel in) {
            return new ServiceResponse(in);
        }

        @Override
        public ServiceResponse[] newArray(int size) {
            return new ServiceResponse[size];
        }
    };
}
