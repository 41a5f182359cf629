/*
 * Holds a call restriction policy: separate number lists and modes for incoming and outgoing
 * calls, plus two notification flags. Callers ask whether a number is in a list and which mode
 * applies. Mode 1 means black list, 2 means white list, and any other value means neither. A list
 * entry matches a number as a whole-string regular expression, as a literal if the entry is not a
 * valid pattern, or by PhoneNumberUtils comparison. A null number matches only a list holding the
 * <unknown> marker, and equality and hashing cover all six fields.
 */
package net.quaritor.mobicontrol.phone;

import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;

import org.jetbrains.annotations.Nullable;

/**
 * Call restriction policy with incoming and outgoing number lists,
 * black/white list modes and notification flags.
 */
public class CallPolicy {
    private static final int BLACK_LIST = 1;

    @VisibleForTesting
    public static final String UNKNOWN = "<unknown>";

    private static final int WHITE_LIST = 2;

    private final List<String> incomingNumbers = new ArrayList<>();

    private final List<String> outgoingNumbers = new ArrayList<>();

    /**
     * Defaults to 0, which is neither BLACK_LIST nor WHITE_LIST, so both mode checks report false
     * until a mode is set.
     */
    private int incomingMode;

    private int outgoingMode;

    private boolean notifyServer;

    private boolean notifyUser;

    /**
     * Returns an instance with empty lists, mode 0 in both directions and both flags false.
     */
    public static CallPolicy empty() {
        return new CallPolicy();
    }

    public boolean isIncomingNumberEmpty() {
        return incomingNumbers.isEmpty();
    }

    public boolean isOutgoingNumberEmpty() {
        return outgoingNumbers.isEmpty();
    }

    public void setIncomingNumbers(List<String> incomingNumbers) {
        // Copies the entries into the owned list, so later changes to the caller's list don't
        // affect the policy; a null argument makes addAll throw NullPointerException after the
        // list has already been cleared.
        this.incomingNumbers.clear();
        this.incomingNumbers.addAll(incomingNumbers);
    }

    public void setOutgoingNumbers(List<String> outgoingNumbers) {
        this.outgoingNumbers.clear();
        this.outgoingNumbers.addAll(outgoingNumbers);
    }

    public boolean containsIncomingNumber(@Nullable String number) {
        // A null number can match only through the marker; containsNumber returns false for null,
        // so without the marker null matches nothing.
        return (null == number && containsIncomingUnknown()) || containsNumber(number, incomingNumbers);
    }

    public boolean containsOutgoingNumber(@Nullable String number) {
        return (null == number && containsOutgoingUnknown()) || containsNumber(number, outgoingNumbers);
    }

    private boolean containsIncomingUnknown() {
        return containsUnknown(incomingNumbers);
    }

    private boolean containsOutgoingUnknown() {
        return containsUnknown(outgoingNumbers);
    }

    private static boolean containsUnknown(List<String> numbers) {
        for (String currNumber : numbers) {
            if (UNKNOWN.equals(currNumber)) {
                return true;
            }
        }
        return false;
    }

    // Each entry matches either as a regular expression or as a phone number.
    private static boolean containsNumber(String callNumber, List<String> numbers) {
        if (callNumber != null) {
            for (String currNumber : numbers) {
                Matcher matcher;
                // An entry such as "+15551234" is not a valid pattern because it starts with +, so
                // it falls through to the quoted literal below.
                try {
                    // matches() needs the whole number to match: the entry "555.*" matches
                    // "5551234", but the entry "555" does not.
                    matcher = Pattern.compile(currNumber).matcher(callNumber);
                } catch (PatternSyntaxException e) {
                    // Entries that are not valid patterns match literally.
                    matcher = Pattern.compile(Pattern.quote(currNumber)).matcher(callNumber);
                }
                // PhoneNumberUtils.compare also lets the same number written differently, for
                // example with spaces or dashes, match an entry the pattern rejected.
                if (matcher.matches() || PhoneNumberUtils.compare(currNumber, callNumber)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isOutgoingModeBlackList() {
        return outgoingMode == BLACK_LIST;
    }

    public boolean isOutgoingModeWhiteList() {
        return outgoingMode == WHITE_LIST;
    }

    public void setOutgoingMode(int outgoingMode) {
        this.outgoingMode = outgoingMode;
    }

    public boolean isIncomingModeBlackList() {
        return incomingMode == BLACK_LIST;
    }

    public boolean isIncomingModeWhiteList() {
        return incomingMode == WHITE_LIST;
    }

    public void setIncomingMode(int incomingMode) {
        this.incomingMode = incomingMode;
    }

    public boolean isNotifyServer() {
        return notifyServer;
    }

    public void setNotifyServer(boolean notifyServer) {
        this.notifyServer = notifyServer;
    }

    public boolean isNotifyUser() {
        return notifyUser;
    }

    public void setNotifyUser(boolean notifyUser) {
        this.notifyUser = notifyUser;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CallPolicy");
        sb.append("{IncomingNumbers=").append(incomingNumbers);
        sb.append(", outgoingNumbers=").append(outgoingNumbers);
        sb.append(", incomingMode=").append(incomingMode);
        sb.append(", outgoingMode=").append(outgoingMode);
        sb.append(", notifyServer: ").append(notifyServer).append("; ");
        sb.append("notifyUser: ").append(notifyUser).append("; ");
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CallPolicy)) {
            return false;
        }

        CallPolicy that = (CallPolicy) o;

        // List equality depends on order, so the same numbers in another order make two policies
        // unequal.
        if (!incomingNumbers.equals(that.incomingNumbers)) {
            return false;
        }
        if (!outgoingNumbers.equals(that.outgoingNumbers)) {
            return false;
        }
        if (incomingMode != that.incomingMode) {
            return false;
        }
        if (outgoingMode != that.outgoingMode) {
            return false;
        }
        if (notifyServer != that.notifyServer) {
            return false;
        }
        if (notifyUser != that.notifyUser) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same six fields that equals compares, so equal policies get equal hashes.
        int result = incomingNumbers.hashCode();
        result = 31 * result + outgoingNumbers.hashCode();
        result = 31 * result + incomingMode;
        result = 31 * result + outgoingMode;
        result = 31 * result + (notifyServer ? 1 : 0);
        result = 31 * result + (notifyUser ? 1 : 0);
        return result;
    }
}
