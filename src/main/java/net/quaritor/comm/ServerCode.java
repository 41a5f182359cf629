/*
 * Maps the numeric result codes the server sends to enum constants. Each constant carries a log
 * text, a user-facing string resource and whether the agent should disconnect. A code travels
 * between components as a bare int, or inside a Bundle under the key "ServerCode" (the class's
 * simple name). fromBundle and getErrorFromCode turn either form back into a constant and fall
 * back to UNSUPPORTED for any number not listed.
 */
package net.quaritor.comm;

import android.content.Context;
import android.os.Bundle;

import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Error codes (errors from server)
 */
public enum ServerCode {

    /**
     * Placeholder for an unknown error code.
     */
    UNKNOWN(-1, "<unknown>", R.string.str_server_err_dummy, true),

    /**
     * Server replied "ok".
     */
    SYNC_RESULT_OK(0, "ok", R.string.str_server_err_ok, false),

    /**
     * Server replied "unsupported". Also used for codes that are not listed here.
     */
    UNSUPPORTED(1, "unsupported", R.string.str_server_err_dummy, true),

    /**
     * Codes in the 100s are sync-level errors, and the numbers jump from 109 to 114. Only
     * SYNC_RESULT_OK, SYNC_RESULT_BAD_SNAPSHOT and SYNC_ENROLLMENT_SNAPSHOT_ERROR are built with
     * disconnect false. Every other constant, SYNC_ENROLLMENT_OK included, makes shouldDisconnect
     * return true.
     */
    SYNC_RESULT_ERROR_BAD_RESPONSE(100, "bad response", R.string.str_server_err_dummy, true),
    SYNC_RESULT_ERROR_DUPLICATE_ID(101, "duplicate id", R.string.str_server_err_dublicate_id, true),
    SYNC_RESULT_ERROR_UNKNOWN_CLASS(102, "unknown class", R.string.str_server_err_dummy, true),
    SYNC_RESULT_ERROR_INVALID_VERSION(103, "invalid version", R.string.str_server_err_invalid_version, true),
    SYNC_RESULT_ERROR_INVALID_MESSAGE(104, "invalid message", R.string.str_server_err_dummy, true),
    SYNC_RESULT_ERROR_DB(105, "server database error", R.string.str_server_err_dummy, true),
    SYNC_RESULT_ERROR_NONACTIVE(106, "device disabled", R.string.str_server_err_device_disabled, true),
    SYNC_RESULT_ERROR_LICENCE(107, "license required", R.string.str_server_err_license_error, true),
    SYNC_RESULT_ERROR_WRONG_SITE(108, "wrong site", R.string.str_server_err_wrong_site, true),
    SYNC_RESULT_BAD_SNAPSHOT(109, "bad snapshot", R.string.str_server_err_dummy, false),
    SYNC_RESULT_ERROR_INVALID_ANDROID_PLATFORM_SIGNATURE(114, null, R.string.str_server_err_upgrade_agent_not_found, true),

    /**
     * Codes in the 300s are authentication results. SYNC_RESULT_AUTH_SIMPLE_REQUIRED and
     * SYNC_RESULT_AUTH_REQUIRED share one message resource.
     */
    SYNC_RESULT_AUTH_FAIL(300, "auth failed", R.string.str_server_err_auth_failed, true),
    SYNC_RESULT_AUTH_PASSWORD_EXPIRED(301, "pass expired", R.string.str_server_err_dummy, true),
    SYNC_RESULT_AUTH_CANT_CHANGE_PASSWORD(302, "can't change password", R.string.str_server_err_dummy, true),
    SYNC_RESULT_AUTH_BAD_PASSWORD(303, "bad password", R.string.str_server_err_dummy, true),
    SYNC_RESULT_AUTH_REFUSED(304, "auth refused", R.string.str_server_err_dummy, true),
    SYNC_RESULT_AUTH_DEFERRED(305, "auth deferred", R.string.str_server_err_dummy, true),
    SYNC_RESULT_AUTH_SIMPLE_FAIL(306, "simple auth failed", R.string.str_server_err_auth_simple_failed, true),
    SYNC_RESULT_AUTH_SIMPLE_REQUIRED(307, "simple auth required", R.string.str_server_err_auth_required, true),
    SYNC_RESULT_AUTH_REQUIRED(308, null, R.string.str_server_err_auth_required, true),

    /**
     * Codes in the 400s are enrollment results. 400, 402 and 403 all show the
     * enrollment_id_not_found string, and of the three only 402 keeps the connection.
     */
    SYNC_ENROLLMENT_ID_NOT_FOUND(400, "enrollment failed", R.string.enrollment_id_not_found, true),
    SYNC_ENROLLMENT_OK(401, "enrollment passed", R.string.str_server_err_enrollment_passed, true),
    SYNC_ENROLLMENT_SNAPSHOT_ERROR(402, null, R.string.enrollment_id_not_found, false),
    SYNC_ENROLLMENT_VERSION_ERROR(403, null, R.string.enrollment_id_not_found, true),
    SYNC_ENROLLMENT_METHOD_MISMATCH(404, null, R.string.enrollment_method_mismatch, true);

    /**
     * This is the numeric code as sent by the server. getErrorFromCode returns the first match in
     * declaration order, so each value must be unique to map back to its own constant.
     */
    private final int error;
    private final String meaning;
    private final int messageResourceId;
    private final boolean disconnect;

    private static final String CODE_BUNDLE_KEY = ServerCode.class.getSimpleName();

    ServerCode(final int error, final String meaning, final int messageResourceId, boolean disconnect) {
        this.error = error;
        this.meaning = meaning;
        this.messageResourceId = messageResourceId;
        this.disconnect = disconnect;
    }

    /**
     * Returns whether agent should disconnect from server.
     */
    public boolean shouldDisconnect() {
        return disconnect;
    }

    /**
     * Returns the error code
     *
     * @return the error code
     */
    public int getError() {
        return error;
    }

    /**
     * Returns the meaning.
     *
     * @return the meaning, or the constant name if no meaning is set
     */
    public String getMeaning() {
        // Enum toString is not overridden here, so it yields the constant's name.
        // SYNC_RESULT_AUTH_REQUIRED, whose meaning is null, returns "SYNC_RESULT_AUTH_REQUIRED",
        // while SYNC_RESULT_OK returns "ok".
        return null == meaning ? toString() : meaning;
    }

    public String getMessage(Context context) {
        // The text is resolved against the given Context, so that Context must not be null. Many
        // codes share str_server_err_dummy, so different codes can yield identical text.
        return context.getString(messageResourceId);
    }

    /**
     * Only the numeric code is stored, not the constant, so the receiver rebuilds it with
     * fromBundle. Each call returns a new Bundle.
     */
    public Bundle toBundle() {
        final Bundle bundle = new Bundle();
        bundle.putInt(CODE_BUNDLE_KEY, error);
        return bundle;
    }

    /**
     * Finds a ServerCode in a bundle.
     *
     * @param bundle bundle where to find
     * @return found error. If none ServerCode.UNSUPPORTED will be returned.
     */
    static public ServerCode fromBundle(final Bundle bundle) {
        Assert.notNull(bundle, "bundle parameter can't be null.");

        // Bundle.getInt returns 0 when the key is absent, and 0 maps to SYNC_RESULT_OK, so a
        // bundle without the key yields SYNC_RESULT_OK rather than UNSUPPORTED.
        int serverCodeRaw = bundle.getInt(CODE_BUNDLE_KEY);

        return getErrorFromCode(serverCodeRaw);
    }

    public static ServerCode getErrorFromCode( int serverCodeRaw) {
        // The lookup is a linear scan over all constants. For example, 107 returns
        // SYNC_RESULT_ERROR_LICENCE, -1 returns UNKNOWN, and 200 matches nothing and falls through
        // to UNSUPPORTED.
        for (ServerCode code : ServerCode.values()) {
            if (code.getError() == serverCodeRaw) {
                return code;
            }
        }
        return UNSUPPORTED;
    }

}
