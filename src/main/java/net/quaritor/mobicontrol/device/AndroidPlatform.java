/*
 * Wraps an Android SDK level. Named constants hold the levels of older releases, and the
 * injectable constructor reads the running device's level from Build.VERSION.SDK_INT.
 */
package net.quaritor.mobicontrol.device;

import android.os.Build;

import com.google.inject.Inject;

/**
 * An Android platform level; the injected instance is the running device's.
 */
public class AndroidPlatform {
    public static final AndroidPlatform FROYO = new AndroidPlatform(8);
    public static final AndroidPlatform GINGERBREAD = new AndroidPlatform(9);
    public static final AndroidPlatform GINGERBREAD_MR1 = new AndroidPlatform(10);
    public static final AndroidPlatform HONEYCOMB = new AndroidPlatform(11);
    /**
     * Level 12 has no constant here; HONEYCOMB_MR2 is level 13.
     */
    public static final AndroidPlatform HONEYCOMB_MR2 = new AndroidPlatform(13);
    public static final AndroidPlatform ICE_CREAM_SANDWICH = new AndroidPlatform(14);
    public static final AndroidPlatform ICE_CREAM_SANDWICH_MR1 = new AndroidPlatform(15);
    public static final AndroidPlatform JELLY_BEAN = new AndroidPlatform(16);

    private final int sdkVersion;

    @Inject
    public AndroidPlatform() {
        this(Build.VERSION.SDK_INT);
    }

    /**
     * The constructor is private, so instances come only from the named constants or the running
     * device.
     */
    private AndroidPlatform(final int sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public int getSdkVersion() {
        return sdkVersion;
    }
}
