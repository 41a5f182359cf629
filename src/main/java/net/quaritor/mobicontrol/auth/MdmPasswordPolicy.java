/*
 * Extends the base password policy with three more settings: the minimum number of
 * non-alphanumeric characters, a maximum password age, and how many distinct passwords are needed
 * before one can be reused. It only holds values: each starts at zero until it is set, and
 * toString appends them after the base fields.
 */
package net.quaritor.mobicontrol.auth;

/**
 * Password policy with the extras of enterprise devices: symbols, password age (days) and history.
 */
public class MdmPasswordPolicy extends PasswordPolicy {

    private int minimumNonAlphanumericNumber;
    private long maximumPasswordAge;
    private int uniquePasswordsBeforeReuse;

    public MdmPasswordPolicy(PasswordQuality passwordQuality) {
        super(passwordQuality);
    }

    public int getMinimumNonAlphanumericNumber() {
        return minimumNonAlphanumericNumber;
    }

    public void setMinimumNonAlphanumericNumber(int minimumNonAlphanumericNumber) {
        this.minimumNonAlphanumericNumber = minimumNonAlphanumericNumber;
    }

    public long getMaximumPasswordAge() {
        return maximumPasswordAge;
    }

    public void setMaximumPasswordAge(long maximumPasswordAge) {
        this.maximumPasswordAge = maximumPasswordAge;
    }

    public int getUniquePasswordsBeforeReuse() {
        return uniquePasswordsBeforeReuse;
    }

    public void setUniquePasswordsBeforeReuse(int uniquePasswordsBeforeReuse) {
        this.uniquePasswordsBeforeReuse = uniquePasswordsBeforeReuse;
    }

    @Override
    public String toString() {
        // The base part prints the runtime class name, so the output reads
        // MdmPasswordPolicy{quality=...}{minimumNonAlphanumericNumber=..., ...}.
        return super.toString() + "{minimumNonAlphanumericNumber=" + minimumNonAlphanumericNumber
                + ", maximumPasswordAge=" + maximumPasswordAge
                + ", uniquePasswordsBeforeReuse=" + uniquePasswordsBeforeReuse + "}";
    }
}
