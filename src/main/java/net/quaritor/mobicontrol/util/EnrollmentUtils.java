package net.quaritor.mobicontrol.util;

import java.util.regex.Pattern;

/**
 * Checks of the enrollment screen input. An enrollment id is letters and digits; written with the
 * debug marker in front ("#ABCD1234") it asks for enrollment against the debug server.
 */
public final class EnrollmentUtils {

    public static final String DEBUG_MARKER = "#";

    private static final Pattern ENROLLMENT_ID = Pattern.compile("[A-Za-z0-9]{4,32}");

    private EnrollmentUtils() {
    }

    public static boolean isDebugModeRequired(final String rawEnrollmentId) {
        return rawEnrollmentId != null && rawEnrollmentId.trim().startsWith(DEBUG_MARKER);
    }

    /**
     * @return the trimmed id without the debug marker (null stays null)
     */
    public static String extractDebugEnrollmentId(final String rawEnrollmentId) {
        if (rawEnrollmentId == null) {
            return null;
        }
        final String trimmed = rawEnrollmentId.trim();
        return trimmed.startsWith(DEBUG_MARKER) ? trimmed.substring(DEBUG_MARKER.length()).trim() : trimmed;
    }

    public static boolean isEnrollmentIdValid(final String enrollmentId) {
        return enrollmentId != null && ENROLLMENT_ID.matcher(enrollmentId).matches();
    }

    /**
     * Like isEnrollmentIdValid, but also takes an id written with the debug marker.
     */
    public static boolean isEnrollmentIdValidEx(final String text) {
        return isEnrollmentIdValid(extractDebugEnrollmentId(text));
    }

    public static boolean isSiteNameValid(final String siteName) {
        return siteName != null && siteName.trim().length() > 0;
    }

    public static boolean isDeviceClassValid(final String deviceClass) {
        return deviceClass != null && deviceClass.trim().length() > 0;
    }
}
