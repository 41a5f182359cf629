package net.quaritor.mobicontrol.android.mdm.facade;

/**
 * An application and one usage value (for example CPU percent).
 */
public interface AppInfo {

    String getPackageName();

    double getUsage();
}
