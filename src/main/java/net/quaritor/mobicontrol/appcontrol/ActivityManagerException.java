package net.quaritor.mobicontrol.appcontrol;

/**
 * Failure while reading running applications.
 */
public class ActivityManagerException extends Exception {

    public ActivityManagerException(final Exception cause) {
        super(cause);
    }
}
