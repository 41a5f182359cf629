/*
 * Lists each kind of pending action with four fixed traits, given in constructor order: priority,
 * whether it blocks, whether it needs a UI popup, and whether it starts automatically. TC_TYPE,
 * DS_AUTH and APPLICATION_UNINSTALL set all three flags, while EMAIL, EAS, PASSWORD_EXPIRED, VPN,
 * MALWARE_QUARANTINE and MALWARE_RESTORE set none.
 */
package net.quaritor.mobicontrol.pendingaction;

/**
 * Pending actions that require user input. 
 */
public enum PendingActionType {

    TC_TYPE(0, true, true, true),
    DS_AUTH(0, true, true, true),
    DEVICE_ADMIN(5, false, true, true),
    PASSWORD_POLICY(10, true, true, false),
    EMAIL(20, false, false, false),
    EAS(20, false, false, false),
    ENCRYPTION(20, false, true, false),
    PASSWORD_EXPIRED(20, false, false, false),
    VPN(20, false, false, false),
    CREDENTIAL_STORAGE_UNLOCK(17, true, true, false),
	INSTALL_CERTIFICATE(20, false, true, false),
	MALWARE_QUARANTINE(20, false, false, false),
    APPLICATION_UNINSTALL(20, true, true, true),
    MALWARE_RESTORE(20, false, false, false),;

    private final int priority;
    private final boolean blockingFlag;
    private final boolean requireUiPopup;
    private final boolean autoStart;

    /**
     * Argument order matches the constant lists above; swapping two booleans in a constant
     * silently changes how that action behaves.
     */
    PendingActionType(int priority, boolean blockingFlag, boolean requireUiPopup, boolean autoStart) {
        this.priority = priority;
        this.blockingFlag = blockingFlag;
        this.requireUiPopup = requireUiPopup;
        this.autoStart = autoStart;
    }

    public int getPriority() {
        return priority;
    }
    
    public boolean isBlocking() {
        return blockingFlag;
    }

    public boolean isUiPopupRequired() {
        return requireUiPopup;
    }

    public boolean isAutoStart() {
        return autoStart;
    }
}
