/*
 * Wraps a native screen-capture library, loaded once in a static block, and exposes its screen
 * width, height, bit depth and rotation to Java. The rotation reported by the display goes through
 * a per-device correction taken from a settings override or a built-in device table. The corrected
 * value is pushed to native code on start and whenever a configuration-change broadcast arrives.
 * Native code delivers frames back through the static OnData method, which forwards them to the
 * callback of the most recently constructed instance. All static geometry and correction state is
 * filled again when setSupportedRemoteControlMethods runs with a settings store, so a settings
 * override can then take effect.
 */
package net.quaritor.mobicontrol.remotecontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.CUiBroadcastReceiver;
import net.quaritor.mobicontrol.hardware.MemoryInfo;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.remotecontrol.SotiDisplay;

public class NativeScreenEngine {

    /**
     * Each row is manufacturer, model, direction, matched case-insensitively against the running
     * device in isRotationCorrectionRequired.
     */
    private static final String[][] ROTATION_EXCEPTIONS_LIST = new String[][] {{"HTC", "PG41200", "CCW"},
            {"samsung", "SCH-I800", "CW"}, {"PANASONIC", "FZ-A1B", "CW"}};

    public static final String DIRECTION_CLOCKWISE = "CW";
    public static final String DIRECTION_COUNTER_CLOCKWISE = "CCW";
    public static final String DIRECTION_UPSIDEDOWN = "UPSIDEDOWN";
    public static final String DIRECTION_COUNTER_NONE = "NONE";
    /**
     * Joins manufacturer and model into the settings key name, so manufacturer "A" with model "B"
     * is looked up as key "A_B" in section RcOrientationFix.
     */
    public static final String KEY_NAME_DELIMITER = "_";

    /**
     * Null until setSupportedRemoteControlMethods passes a store; while null, only the built-in
     * device table decides rotation correction.
     */
    public static SettingsStorage settingsStorageStatic = null;

    private static int width, height, bpp;
    /**
     * Written by start and the broadcast receiver, and read through getRotation and Display from
     * other threads, hence volatile.
     */
    private static volatile int rotation;
    private static boolean libraryLoaded = false;
    private static boolean rotationCorrectionRequired;
    private final OnScreenData callback;
    private BroadcastReceiver rotationChange;

    private static RotationCorrectionDirection rotationCorrectionDirection;

    /**
     * Last constructed instance; OnData depends on it being set before native code calls back.
     */
    private static NativeScreenEngine screenEngine;

    @Inject
    private Context context;
    @Inject
    private Logger logger;
    @Inject
    private MemoryInfo memoryInfo;
    @Inject
    private SettingsStorage settingsStorage;
    @Inject
    private LocalBroadcastManager localBroadcastManager;

    public static enum RotationCorrectionDirection {
        NOT_REQUIRED, REQUIRED_COUNTER_CLOCKWISE, REQUIRED_CLOCKWISE, REQUIRED_UPSIDEDOWN
    }

    static {
        try {
            // API 16 and later load a separate build of the library.
            if (Build.VERSION.SDK_INT >= 16) {
                System.loadLibrary("remote_control_jb");
            } else {
                System.loadLibrary("remote_control");
            }
            libraryLoaded = true;

            // Runs with no settings store yet, so this first correction decision comes only from
            // the device table.
            initializeStaticMembers(null);

        } catch (Throwable t) {
            Log.w("soti", "Failed to load remote_control library, RC is not supported");
        }
    }

    /**
     * Returns boolean indicating if the target device required rotation correction or not.
     */
    private static boolean isRotationCorrectionRequired() {
        final String targetManufacturer = Build.MANUFACTURER;
        final String targetModel = Build.MODEL;

        // A settings override is checked before the table and sets the direction itself when it
        // matches.
        if (isRotationCorrectionRequiredCustom(targetManufacturer, targetModel)) {
            return true;
        } else {
            for (String[] device : ROTATION_EXCEPTIONS_LIST) {
                if (device[0].equalsIgnoreCase(targetManufacturer) && device[1].equalsIgnoreCase(targetModel)) {
                    if (device[2].equalsIgnoreCase(DIRECTION_COUNTER_CLOCKWISE)) {
                        rotationCorrectionDirection = RotationCorrectionDirection.REQUIRED_COUNTER_CLOCKWISE;
                    } else if (device[2].equalsIgnoreCase(DIRECTION_CLOCKWISE)) {
                        rotationCorrectionDirection = RotationCorrectionDirection.REQUIRED_CLOCKWISE;
                    } else if (device[2].equalsIgnoreCase(DIRECTION_UPSIDEDOWN)) {
                        rotationCorrectionDirection = RotationCorrectionDirection.REQUIRED_UPSIDEDOWN;
                    }
                    return true;
                }
            }
        }

        // Reached only when neither the override nor any table row matches the device.
        rotationCorrectionDirection = RotationCorrectionDirection.NOT_REQUIRED;
        return false;
    }

    private static boolean isRotationCorrectionRequiredCustom(String manufacturer, String model) {
        boolean found = false;
        if (settingsStorageStatic != null) {
            final StorageKey key = StorageKey.forSectionAndKey("RcOrientationFix", manufacturer + KEY_NAME_DELIMITER + model);
            final StorageValue testValue = settingsStorageStatic.getValue(key);
            // An empty value means no override for this device; a present value that is none of
            // the three direction strings maps to NOT_REQUIRED but still counts as found, so the
            // table is not consulted.
            if (!testValue.isEmpty()) {
                rotationCorrectionDirection = stringToRotation(testValue.getString(DIRECTION_COUNTER_NONE));
                found = true;
            }

        }
        return found;
    }

    /**
     * Exact, case-sensitive comparison, unlike the table lookup, so "cw" yields NOT_REQUIRED.
     */
    private static RotationCorrectionDirection stringToRotation(String rotation) {
        if (rotation.equals(DIRECTION_CLOCKWISE)) {
            return RotationCorrectionDirection.REQUIRED_CLOCKWISE;
        } else if (rotation.equals(DIRECTION_COUNTER_CLOCKWISE)) {
            return RotationCorrectionDirection.REQUIRED_COUNTER_CLOCKWISE;
        } else if (rotation.equals(DIRECTION_UPSIDEDOWN)) {
            return RotationCorrectionDirection.REQUIRED_UPSIDEDOWN;
        } else {
            return RotationCorrectionDirection.NOT_REQUIRED;
        }

    }

    /**
     * Subtracts one quarter turn modulo 4, e.g. 0 becomes 3 and 2 becomes 1; values outside 0 to 3
     * are returned unchanged.
     */
    private static int applyCounterClockwiseRotationCorrection(final int rotation) {
        int correctedRotation = rotation;
        if (rotation == 0) {
            correctedRotation = 3;
        } else if (rotation == 1) {
            correctedRotation = 0;
        } else if (rotation == 2) {
            correctedRotation = 1;
        } else if (rotation == 3) {
            correctedRotation = 2;
        }
        return correctedRotation;
    }

    /**
     * Adds one quarter turn modulo 4, e.g. 3 wraps to 0; values outside 0 to 3 pass through.
     */
    private static int applyClockwiseRotationCorrection(final int rotation) {
        int correctedRotation = rotation;
        if (rotation == 0) {
            correctedRotation = 1;
        } else if (rotation == 1) {
            correctedRotation = 2;
        } else if (rotation == 2) {
            correctedRotation = 3;
        } else if (rotation == 3) {
            correctedRotation = 0;
        }
        return correctedRotation;
    }

    /**
     * Adds a half turn modulo 4, e.g. 1 becomes 3 and 3 becomes 1.
     */
    private static int applyUpsideDownRotationCorrection(final int rotation) {
        int correctedRotation = rotation;
        if (rotation == 0) {
            correctedRotation = 2;
        } else if (rotation == 1) {
            correctedRotation = 3;
        } else if (rotation == 2) {
            correctedRotation = 0;
        } else if (rotation == 3) {
            correctedRotation = 1;
        }
        return correctedRotation;
    }

    public OnScreenData getCallback() {
        return callback;
    }

    protected BroadcastReceiver getRotationChange() {
        return rotationChange;
    }

    protected void setRotationChange(BroadcastReceiver rotationChange) {
        this.rotationChange = rotationChange;
    }

    /**
     * Order matters: settingsStorageStatic must be assigned before isRotationCorrectionRequired
     * reads it, and the flag and direction must be set before getCorrectedRotation uses them.
     */
    private static void initializeStaticMembers(SettingsStorage settingsStorage) {
        width = nativeGetWidth();
        height = nativeGetHeight();
        bpp = nativeGetBpp();
        settingsStorageStatic = settingsStorage;
        rotationCorrectionRequired = isRotationCorrectionRequired();
        rotation = getCorrectedRotation(new SotiDisplay().getRotation());
    }

    public static NativeScreenEngine getNativeScreenEngine() {
        return screenEngine;
    }

    /**
     * Called from native code under the name and signature that start registers through
     * nativeInit, "([BII)V" being (byte[], int, int) returning void.
     */
    static void OnData(byte[] data, int length, int base) {
        screenEngine.getCallback().onData(data, length, base);
    }

    public NativeScreenEngine(final OnScreenData callback) {
        BaseApplication.getInjector().injectMembers(this);
        // Makes this instance the target of every later OnData call, replacing any earlier
        // instance.
        screenEngine = this;
        this.callback = callback;
    }

    public void start() {

        logger.debug("start ram[%d]", memoryInfo.getRamFree());
        // Registers the receiver only once; stop unregisters it and clears the field so a later
        // start registers again.
        if (getRotationChange() == null) {
            setRotationChange(new CUiBroadcastReceiver() {
                @Override
                public void onProcess(final Context context, final Intent intent) throws Exception {
                    // The raw rotation comes in the "params" extra, defaulting to 0, and is
                    // corrected before being stored and pushed to native code.
                    rotation = NativeScreenEngine.getCorrectedRotation(intent.getIntExtra("params", 0));
                    nativeChangeRotation(rotation);
                }
            });
            localBroadcastManager.registerReceiver(getRotationChange(), new IntentFilter(
                    "net.quaritor.mobicontrol.CONFIGURATION_CHANGES"));
        }
        // Registers the Java callback before nativeStart so that delivered frames have a target.
        nativeInit(NativeScreenEngine.class, "OnData", "([BII)V");
        // Re-reads the display rotation on every start, because no receiver listens while stopped.
        rotation = getCorrectedRotation(new SotiDisplay().getRotation());
        nativeChangeRotation(rotation);
        nativeStart();
    }

    public void stop() {
        // The receiver is removed before native shutdown so no rotation change is pushed to native
        // code during teardown.
        if (getRotationChange() != null) {
            localBroadcastManager.unregisterReceiver(getRotationChange());
            setRotationChange(null);
        }
        nativeStop();
        nativeDone();
        logger.info("stop Ram[%d]", memoryInfo.getRamFree());

    }

    public void pause() {
        nativePause();
    }

    public void resume() {
        nativeResume();
    }

    public int getRotation() {
        return rotation;
    }

    public void setColorReduction(int bpp) {
        if (libraryLoaded)
            nativeSetColorReduction(bpp);
    }

    public void setScale(int scale) {
        nativeSetScale(scale);
    }

    public void ackReceived() {
        nativeAck();
    }

    /**
     * After setting the methods, recomputes width, height, bpp and the rotation correction, now
     * with the given store so a RcOrientationFix entry can apply.
     */
    public static void setSupportedRemoteControlMethods(final int methods, SettingsStorage settingsStorage) {
        if (libraryLoaded) {
            nativeSetSupportedRemoteControlMethods(methods);
            initializeStaticMembers(settingsStorage);
        }
    }

    public static int getCurrentRemoteControlMethod() {
        return libraryLoaded ? nativeGetCurrentRemoteControlMethod() : 0;
    }

    public static int getSupportedRemoteControlMethods() {
        return libraryLoaded ? nativeGetSupportedRemoteControlMethods() : 0;
    }

    private static int getCorrectedRotation(final int rotation) {
        int correctedRotation = rotation;
        // With no correction required, the display value is returned as given.
        if (rotationCorrectionRequired) {
            if (rotationCorrectionDirection == RotationCorrectionDirection.REQUIRED_COUNTER_CLOCKWISE) {
                correctedRotation = applyCounterClockwiseRotationCorrection(rotation);
            } else if (rotationCorrectionDirection == RotationCorrectionDirection.REQUIRED_CLOCKWISE) {
                correctedRotation = applyClockwiseRotationCorrection(rotation);
            } else if (rotationCorrectionDirection == RotationCorrectionDirection.REQUIRED_UPSIDEDOWN) {
                correctedRotation = applyUpsideDownRotationCorrection(rotation);
            }
        }
        return correctedRotation;
    }

    /**
     * Swaps the native dimensions at 90 and 270 degrees, e.g. native 800 by 480 at rotation 1
     * gives width 480.
     */
    private static synchronized int getCorrectedWidth() {
        return (rotation == Display.ROTATION_0 || rotation == Display.ROTATION_180) ? width : height;
    }

    /**
     * Mirror of getCorrectedWidth, so rotation 1 with native 800 by 480 gives height 800.
     */
    private static synchronized int getCorrectedHeight() {
        return (rotation == Display.ROTATION_0 || rotation == Display.ROTATION_180) ? height : width;
    }

    native int nativeInit(final Class<?> clazz, final String name, final String signature);

    native int nativeDone();

    native int nativeStart();

    native int nativeStop();

    native int nativePause();

    native int nativeResume();

    native int nativeSetScale(final int scale);

    native int nativeChangeRotation(final int rotation);

    native int nativeSetColorReduction(final int bpp);

    native int nativeAck();

    static native int nativeGetWidth();

    static native int nativeGetHeight();

    static native int nativeGetBpp();

    static native int nativeSetSupportedRemoteControlMethods(final int methods);

    static native int nativeGetCurrentRemoteControlMethod();

    static native int nativeGetSupportedRemoteControlMethods();

    /**
     * Static view of the screen geometry for other code; width and height follow the current
     * corrected rotation, while bpp is the native value read at initialization.
     */
    public static class Display {

        public static final int ROTATION_0 = 0;
        public static final int ROTATION_90 = 1;
        public static final int ROTATION_180 = 2;
        public static final int ROTATION_270 = 3;

        public static int getWidth() {
            return NativeScreenEngine.getCorrectedWidth();
        }

        public static int getHeight() {
            return NativeScreenEngine.getCorrectedHeight();
        }

        public static int getBpp() {
            return bpp;
        }

        public static int getRotation() {
            return rotation;
        }
    }
}
