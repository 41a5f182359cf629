/*
 * Holds the settings keys that several parts of the agent share; each key names a section and a
 * key inside it. Two keys share the name "RootCA" but are told apart by their sections, "Comm" and
 * "Device". The private constructor means the class is used only through its static fields.
 */
package net.quaritor.comm;

import net.quaritor.mobicontrol.settings.StorageKey;

/**
 * Settings shared by the connection, the enrollment screens, the snapshot and the macros.
 */
public final class Constants {
    /**
     * Section "Enrolment" and key "EnrollmentId" are spelled differently; lookups match the exact
     * strings given here.
     */
    public static final StorageKey FULL_ENROLMENT_ID = StorageKey.forSectionAndKey("Enrolment", "EnrollmentId");
    public static final StorageKey FULL_DEPLOYSVR1 = StorageKey.forSectionAndKey("Connection", "DeploySvr1");
    public static final StorageKey FULL_DEPLOYSVR2 = StorageKey.forSectionAndKey("Connection", "DeploySvr2");
    public static final StorageKey FULL_SITE_NAME = StorageKey.forSectionAndKey("Info", "SiteName");
    public static final StorageKey FULL_DEVICE_CLASS = StorageKey.forSectionAndKey("Device", "DeviceClass");
    public static final StorageKey FULL_DEVICE_ID = StorageKey.forSectionAndKey("Device", "DeviceId");
    public static final StorageKey FULL_DEVICE_NAME = StorageKey.forSectionAndKey("Device", "DeviceName");
    public static final StorageKey FULL_UUID = StorageKey.forSectionAndKey("Device", "UUID");
    public static final StorageKey FULL_DEV_LOCATION = StorageKey.forSectionAndKey("Device", "DevLocation");
    public static final StorageKey FULL_MSG_SERVICE_NAME = StorageKey.forSectionAndKey("GCM", "MsgServiceID");
    /**
     * Same key name as FULL_DEVICE_ROOT_CA_KEY, but the "Comm" section makes it a separate entry.
     */
    public static final StorageKey FULL_COMM_ROOT_CA_CERT = StorageKey.forSectionAndKey("Comm", "RootCA");
    public static final StorageKey FULL_DEVICE_ROOT_CA_KEY = StorageKey.forSectionAndKey("Device", "RootCA");
    public static final StorageKey FULL_LOCKDOWN_ORIENTATION = StorageKey.forSectionAndKey("Lockdown", "Orientation");

    /**
     * Private and empty so nobody can create an instance.
     */
    private Constants() {
    }
}
