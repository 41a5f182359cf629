package net.quaritor.mobicontrol.ui.models;

/**
 * What the main screen shows about the device, and its enroll/unenroll action.
 */
public interface DeviceConfigurationModel {

    String getIpAddress();

    String getManufacturer();

    String getModel();

    String getOsVersion();

    String getDeviceName();

    long getInternalStorageTotal();

    long getInternalStorageFree();

    boolean isEnrolled();

    boolean isUnenrollBlocked();

    boolean isAdminActive();

    void switchEnrollmentStatus(boolean isEnrolled);

    String getMdmVersion();

    String getRcVersion();

    String getAgentVersion();
}
