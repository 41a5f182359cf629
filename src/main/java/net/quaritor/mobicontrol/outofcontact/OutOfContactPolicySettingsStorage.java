package net.quaritor.mobicontrol.outofcontact;

/**
 * Source of the out-of-contact policy.
 */
public interface OutOfContactPolicySettingsStorage {

    OutOfContactPolicy getPolicy();
}
