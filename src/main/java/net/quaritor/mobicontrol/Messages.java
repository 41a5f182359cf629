/*
 * Holds the fixed strings that label messages passed between parts of the agent: short action
 * words in Actions and dotted destination names in Destinations. Neither the outer class nor the
 * two nested holders can be created, because each has only a private constructor, so callers read
 * the static fields directly. Every field is a static final String set from a literal, which makes
 * it a compile-time constant that Java copies into each class that uses it. As a result, changing
 * a value here reaches other classes only after they are recompiled.
 */
package net.quaritor.mobicontrol;

/**
 * Message for all consumers.
 */
public final class Messages {
    /**
     * The private, empty constructor leaves this class as a namespace, so the only way to use it
     * is through the nested classes.
     */
    private Messages() {
    }

    /**
     * Action to be used in message.
     */
    public static final class Actions {
        /**
         * Action values are lower case, with underscores between words, and String.equals is
         * case-sensitive. A received "Start" would therefore not match START.
         */
        public static final String START = "start";
        /**
         * The name says STOP but the value is "finish". END is a separate value, "end", so a
         * receiver comparing against STOP matches only "finish" and never "end".
         */
        public static final String STOP = "finish";
        public static final String END = "end";
        @Deprecated
        public static final String ACTIVATE = "activate";
        @Deprecated
        public static final String SUSPEND = "suspend";
        /**
         * RESUME carries no deprecation, unlike its counterpart SUSPEND above, so uses of it
         * compile without warnings.
         */
        public static final String RESUME = "resume";
        public static final String APPLY = "apply";
        /**
         * APPLY_CONFIG holds the full "apply_configuration" and is a different value from APPLY's
         * "apply". An equality test on one never matches the other.
         */
        public static final String APPLY_CONFIG = "apply_configuration";
        public static final String CANCEL_CONFIG = "cancel_configuration";
        public static final String ROLLBACK = "rollback";
        public static final String OFF = "off";
        public static final String ON = "on";
        /**
         * These three are outcome words rather than requests. They share the same string space as
         * the commands above, so one field's value is all that tells them apart.
         */
        public static final String CANCELLED = "cancelled";
        public static final String FAILED = "failed";
        public static final String SUCCESS = "success";
        public static final String WAIT_FOR_ADMIN = "wait_for_admin";

        /**
         * The private constructor means no Actions instance can exist; only the static fields are
         * used.
         */
        private Actions() {
        }
    }

    /**
     * Destination to be used in message.
     */
    public static final class Destinations {

        /**
         * Unlike the entries that follow, this value does not use the
         * "net.quaritor.mobicontrol.policy.messagebus.pending." prefix. Code that matches pending
         * actions by that prefix will not catch it.
         */
        public static final String PENDING_ACTION_NOTIFICATION = "net.quaritor.mobicontrol.messagebus.PENDING_ACTION";
        /**
         * Each value from here to MALWARE_RESTORE starts with the pending prefix and ends in an
         * upper-case tag. A startsWith check on that prefix therefore matches all ten.
         */
        public static final String PENDING_ACTION_PASSWORD = "net.quaritor.mobicontrol.policy.messagebus.pending.PASSWORD";
        public static final String PENDING_ACTION_EMAIL = "net.quaritor.mobicontrol.policy.messagebus.pending.EMAIL";
        public static final String PENDING_ACTION_STORAGE_ENCRYPTION = "net.quaritor.mobicontrol.policy.messagebus.pending.ENCRYPTION";
        public static final String PENDING_ACTION_EAS = "net.quaritor.mobicontrol.policy.messagebus.pending.EAS";
        public static final String PENDING_ACTION_VPN = "net.quaritor.mobicontrol.policy.messagebus.pending.VPN";
        public static final String PENDING_ACTION_TC = "net.quaritor.mobicontrol.policy.messagebus.pending.TC";
        /**
         * The tag here is "DEVICEADMIN" with no underscore, while DS_AUTH below keeps its
         * underscore. Matching needs the exact spelling.
         */
        public static final String PENDING_ACTION_DEVICE_ADMIN = "net.quaritor.mobicontrol.policy.messagebus.pending.DEVICEADMIN";
        public static final String PENDING_ACTION_DS_AUTH = "net.quaritor.mobicontrol.policy.messagebus.pending.DS_AUTH";
        public static final String PENDING_ACTION_MALWARE_QUARANTINE = "net.quaritor.mobicontrol.policy.messagebus.pending.MALWARE_QUARANTINE";
        public static final String PENDING_ACTION_MALWARE_RESTORE = "net.quaritor.mobicontrol.policy.messagebus.pending.MALWARE_RESTORE";
        /**
         * These three sit under ".eas." or ".email." directly beneath the root, not under the
         * policy message-bus path, so pending-prefix checks do not match them.
         */
        public static final String EAS_CONFIG_COMPLETE = "net.quaritor.mobicontrol.eas.COMPLETE";
        public static final String EMAIL_SETTINGS_PROCESSOR = "net.quaritor.mobicontrol.email.Processor";
        public static final String ENTERPRISE_EXCHANGE_PROCESSOR = "net.quaritor.mobicontrol.eas.Processor";
        /**
         * The value contains "pending" but begins "policy.messagebus.refresh.", not
         * "policy.messagebus.pending.". A prefix test for pending actions skips it.
         */
        public static final String REFRESH_ACTIVITY = "net.quaritor.mobicontrol.policy.messagebus.refresh.pending.list";
        public static final String SERVICE_COMMAND = "net.quaritor.mobicontrol.service.Control";
        public static final String SERVICE_INITIALIZATION = "net.quaritor.mobicontrol.service.startup";
        /**
         * This value starts with "net.sotimobicontrol.ui." rather than
         * "net.quaritor.mobicontrol.", so a startsWith check on the usual root does not match it.
         */
        public static final String AGENT_CLOSE_UI = "net.sotimobicontrol.ui.RESTART";
        public static final String AGENT_UPGRADE = "net.quaritor.mobicontrol.AGENT_UPGRADE";
        public static final String AGENT_WIPE = "net.quaritor.mobicontrol.agentWipe";
        /**
         * FAILED and MISMATCHED are under ".comm.", but COMMMGR_ENROLLMENT_OK at the next-but-one
         * line has no ".comm." segment. Grouping by that segment would separate the three
         * enrollment results.
         */
        public static final String COMMMGR_ENROLLMENT_FAILED = "net.quaritor.mobicontrol.comm.COMMMGR_ENROLLMENT_FAILED";
        public static final String COMMMGR_ENROLLMENT_MISMATCHED = "net.quaritor.mobicontrol.comm.COMMMGR_ENROLLMENT_MISMATCHED";
        public static final String COMMMGR_ENROLLMENT_OK = "net.quaritor.mobicontrol.COMMMGR_ENROLLMENT_OK";
        public static final String DEVICE_ADMINISTRATOR_PASSWORD_SET = "net.quaritor.mobicontrol.DEVICE_ADMINISTRATOR_PASSWORD_SET";
        public static final String DISABLE_DEVICE_ADMIN = "net.quaritor.mobicontrol.DISABLE_ADMIN";
        public static final String DS_NOTIFICATION_ALERT = "net.quaritor.mobicontrol.dsNotification.alert";
        public static final String DS_NOTIFICATION_EVENT_LOG = "net.quaritor.mobicontrol.dsNotification.event_log";
        public static final String DS_NOTIFICATION_KEYSTRING = "net.quaritor.mobicontrol.dsNotification.keystring";
        public static final String ENABLE_DEVICE_ADMIN = "net.quaritor.mobicontrol.ENABLE_ADMIN";
        /**
         * ENABLE_ADMIN_SILENT is under ".admin." and differs from ENABLE_DEVICE_ADMIN's
         * "ENABLE_ADMIN" at the root, so the two never compare equal.
         */
        public static final String ENABLE_ADMIN_SILENT = "net.quaritor.mobicontrol.admin.ENABLE_SILENT";
        public static final String FILE_BLOCK_TRANSFERED = "net.quaritor.mobicontrol.block_transfered";
        public static final String FILE_SYNC = "net.quaritor.mobicontrol.FILE_SYNC";
        public static final String CONTENT_SYNC = "net.quaritor.mobicontrol.CONTENT_SYNC";
        public static final String CONTENT_UPDATE_INFO = "net.quaritor.mobicontrol.CONTENT_UPDATE_INFO";
        public static final String DEVICE_ADMINISTRATOR_ON_ENABLED = "net.quaritor.mobicontrol.admin.onEnabled";
        public static final String DEVICE_ADMINISTRATOR_ON_ENABLE_CANCELED = "net.quaritor.mobicontrol.admin.onEnableCanceled";
        public static final String INSTALL_CERTIFICATE = "net.quaritor.mobicontrol.cert.INSTALL_CERTIFICATE";
        public static final String CREDENTIALS_STORAGE_PASSWORD_SET = "net.quaritor.mobicontrol.cert.CREDENTIAL_PASSWORD_SET";
        public static final String REQUEST_CREDENTIALS_STORAGE_PASSWORD = "net.quaritor.mobicontrol.cert.GetCredentialStoragePassword";
        public static final String IN_ROAMING = "net.quaritor.mobicontrol.in.roaming";
        public static final String INSTALLER_CONNECTED_TO_DS = "net.quaritor.mobicontrol.INSTALLER_CONNECTED_TO_DS";
        public static final String RESUME_INSTALLER = "net.quaritor.mobicontrol.RESUME_INSTALLER";
        public static final String START_INSTALLER_ENROLLMENT = "net.quaritor.mobicontrol.START_ENROLLMENT";
        /**
         * The progress-bar pair shares the ".installer." segment. The other installer destinations
         * above sit directly under the root in upper case.
         */
        public static final String INTENT_INSTALLER_PROGRESS_BAR_START = "net.quaritor.mobicontrol.installer.progress_bar_start";
        public static final String INTENT_INSTALLER_PROGRESS_BAR_STOP = "net.quaritor.mobicontrol.installer.progress_bar_stop";
        /**
         * There are six lifecycle destinations: pre, plain and post, each for startup and
         * shutdown. They share the "net.quaritor.mobicontrol.lifecycle." prefix. Their names imply an
         * order, but this class does not enforce it.
         */
        public static final String LIFECYCLE_POST_SHUTDOWN = "net.quaritor.mobicontrol.lifecycle.post_shutdown";
        public static final String LIFECYCLE_POST_STARTUP = "net.quaritor.mobicontrol.lifecycle.post_startup";
        public static final String LIFECYCLE_PRE_SHUTDOWN = "net.quaritor.mobicontrol.lifecycle.pre_shutdown";
        public static final String LIFECYCLE_PRE_STARTUP = "net.quaritor.mobicontrol.lifecycle.pre_startup";
        public static final String LIFECYCLE_SHUTDOWN = "net.quaritor.mobicontrol.lifecycle.shutdown";
        public static final String LIFECYCLE_STARTUP = "net.quaritor.mobicontrol.lifecycle.startup";
        /**
         * LOCKDOWN's value is itself the prefix of the next two values. For example,
         * "net.quaritor.mobicontrol.lockdown.autolaunch" starts with it, so startsWith(LOCKDOWN)
         * matches all three.
         */
        public static final String LOCKDOWN = "net.quaritor.mobicontrol.lockdown";
        public static final String LOCKDOWN_AUTOLAUNCH = "net.quaritor.mobicontrol.lockdown.autolaunch";
        public static final String LOCKDOWN_MENU_REFRESH = "net.quaritor.mobicontrol.lockdown.menu.refresh";
        public static final String PACKAGE_INSTALLED = "net.quaritor.mobicontrol.PACKAGE_INSTALLED";
        /**
         * REBOOT_DONE and REBOOT_MODE_STARTED share the ".service." segment with SERVICE_COMMAND
         * and SERVICE_INITIALIZATION.
         */
        public static final String REBOOT_DONE = "net.quaritor.mobicontrol.service.reboot_done";
        /**
         * Request to reboot device has been accepted.
         */
        public static final String REBOOT_MODE_STARTED = "net.quaritor.mobicontrol.service.reboot_mode_started";
        public static final String TOAST = "net.quaritor.mobicontrol.TOAST";
        public static final String USER_PRESENT = "net.quaritor.mobicontrol.USER_PRESENT";
        public static final String SHOW_DIALOG = "net.quaritor.mobicontrol.auth.dialog";
        public static final String AUTH_DIALOG_COMPLETION = "net.quaritor.mobicontrol.AUTH_DIALOG_COMPLETED";
        /**
         * This value nests one level deeper than the other comm destinations, under
         * ".comm.MCCommMgr.".
         */
        public static final String COMMMGR_CONFIG_DEVICE_READY = "net.quaritor.mobicontrol.comm.MCCommMgr.COMMMGR_CONFIG_DEVICE_READY";
        public static final String MOBICONTROL_SERVICE_NO_NETWORK_CONNECTION = "net.quaritor.mobicontrol.SERVICE_NO_NETWORK_CONNECTION";
        public static final String TC_ACCEPTED = "net.quaritor.mobicontrol.tnc.ACCEPTED";
        /**
         * Both registration destinations share ".service.gcm.", and their suffixes differ only by
         * the leading "un".
         */
        public static final String GCM_REGISTERED = "net.quaritor.mobicontrol.service.gcm.registered";
        public static final String GCM_UNREGISTERED = "net.quaritor.mobicontrol.service.gcm.unregistered";
        public static final String ERROR_MESSAGE_RECEIVED = "net.quaritor.mobicontrol.ERROR_MESSAGE_RECEIVED";

        /**
         * TOUCHDOWN_READ has a lower-case suffix and UNREAD_NUMBER_CHANGED an upper-case one.
         * Exact matching requires the case as written.
         */
        public static final String TOUCHDOWN_READ = "net.quaritor.mobicontrol.touchdown.read";
        public static final String UNREAD_NUMBER_CHANGED = "net.quaritor.mobicontrol.UNREAD_NUMBER_CHANGED";
        public static final String FEATURE = "net.quaritor.mobicontrol.feature";
        public static final String APP_CATALOG_SCREEN_SHOTS_DOWNLOADED = "net.quaritor.mobicontrol.ui.APP_CATALOG_SCREEN_SHOTS_DOWNLOADED";

        /**
         * The private constructor keeps Destinations from being created; callers use only its
         * constants.
         */
        private Destinations() {
        }
    }
}
