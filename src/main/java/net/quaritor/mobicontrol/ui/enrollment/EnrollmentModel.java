/*
 * Holds the three raw enrollment inputs and, once validate is called, their cleaned values plus
 * flags saying whether the ID is an enrollment ID, a server address or an IPv4 address and whether
 * site name and device class pass their checks. Before validate, every getter returns null or
 * false.
 */
package net.quaritor.mobicontrol.ui.enrollment;

import net.quaritor.mobicontrol.util.EnrollmentUtils;
import net.quaritor.mobicontrol.util.NetworkUtils;

public class EnrollmentModel {

    private String enrollmentId;
    private String siteName;
    private String deviceClass;
    // variables used for initialization
    private String rawEnrollmentId;
    private String rawSiteName;
    private String rawDeviceClass;
    // flags
    private boolean isIpAddressValid;
    private boolean isHostNameValid;
    private boolean isEnrollmentIdValid;
    private boolean isDeviceClassValid;
    private boolean isSiteNameValid;
    private boolean isDebugModeRequired;

    public EnrollmentModel( final String rawEnrollmentId, String rawSiteName, String rawDeviceClass ) {
        this.rawEnrollmentId = rawEnrollmentId;
        this.rawSiteName = rawSiteName;
        this.rawDeviceClass = rawDeviceClass;
    }

    @Override
    public String toString() {
        return "EnrollmentModel{" +
                "enrollmentId=" + enrollmentId +
                ", siteName=" + siteName +
                ", deviceClass=" + deviceClass +
                ", isEnrollmentId=" + isEnrollmentIdValid +
                ", isIpAddress=" + isIpAddressValid +
                ", isHostName=" + isHostNameValid +
                '}';
    }

    public void validate() {
        // The debug flag is computed from the raw text, before extractDebugEnrollmentId transforms
        // it; the three ID checks then run on the extracted value, so more than one can be true at
        // once.
        isDebugModeRequired = EnrollmentUtils.isDebugModeRequired(rawEnrollmentId);
        enrollmentId = EnrollmentUtils.extractDebugEnrollmentId(rawEnrollmentId);

        isEnrollmentIdValid = EnrollmentUtils.isEnrollmentIdValid(enrollmentId);
        isHostNameValid = NetworkUtils.isServerAddress(enrollmentId);
        isIpAddressValid = NetworkUtils.isIpV4AddressValid(enrollmentId);

        // A null raw value leaves the cleaned field null, and the validators below then receive
        // null.
        if ( rawSiteName != null ) { siteName = rawSiteName.trim(); }
        if ( rawDeviceClass != null ) { deviceClass = rawDeviceClass.trim(); }

        isSiteNameValid = EnrollmentUtils.isSiteNameValid(siteName);
        isDeviceClassValid = EnrollmentUtils.isDeviceClassValid(deviceClass);
    }

    public boolean isDebugMode() {
        return isDebugModeRequired;
    }

    public boolean isIpAddress() {
        return isIpAddressValid;
    }

    public boolean isHostName() {
        return isHostNameValid;
    }

    public boolean isEnrollmentId() {
        return isEnrollmentIdValid;
    }

    public boolean isDeviceClassValid() {
        return isDeviceClassValid;
    }

    public boolean isSiteNameValid() {
        return isSiteNameValid;
    }

    public String getEnrollmentId() {
        return enrollmentId;
    }

    public String getDeviceClass() {
        return deviceClass;
    }

    public String getSiteName() {
        return siteName;
    }
}
