package net.quaritor.mobicontrol.lockdown;

/**
 * Puts the device in lockdown (the kiosk screen only) and takes it out again.
 */
public interface LockdownManager {

    void switchProfile(LockdownProfile profile) throws LockDownException;

    boolean isLockdownEnabled();

    void startLockdown() throws LockDownException;

    void stopLockdown() throws LockDownException;

    void rollbackLockdownPolicy(boolean force);

    void clearHistoryAndStartKiosk();

    void startPrevention() throws LockDownException;

    void stopPrevention();

    void enableLaunchers();

    void disableLaunchers();

    void enableSystemUi();

    void disableSystemUi();
}
