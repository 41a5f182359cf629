package net.quaritor.mobicontrol.settings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is container for the values that are stored in the database. Specific client code extracts
 * into the data types that it needs. The type specific methods come in 2 flavors - with and without
 * "default value" to return when the current value is null. In case there is no default value
 * specified and the current value is null relevant exception is thrown.
 */
public class StorageValue {
    /**
     * Returned by every call to empty(). Sharing one instance works because its only field is
     * final and holds null.
     */
    private static final StorageValue EMPTY_VALUE = new StorageValue((String) null);

    private final String value;

    /**
     * Constructs the {@link StorageValue} instance.
     *
     * @param theValue
     *            value of the current settings
     */
    StorageValue(@Nullable final String theValue) {
        value = theValue;
    }

    public static StorageValue empty() {
        return EMPTY_VALUE;
    }

    public static StorageValue fromString(@Nullable final String theValue) {
        return new StorageValue(theValue);
    }

    public static StorageValue fromBoolean(final boolean theValue) {
        // Booleans are stored as "1" or "0", and doGetBoolean reads them back with
        // Integer.parseInt, so any nonzero integer string reads as true.
        return fromInt(theValue ? 1 : 0);
    }

    public static StorageValue fromLong(final long theValue) {
        return new StorageValue(String.valueOf(theValue));
    }

    public static StorageValue fromInt(final int theValue) {
        return new StorageValue(String.valueOf(theValue));
    }

    /**
     * In case non empty value is required.
     *
     * @return string value
     */
    @NotNull
    public String getString() {
        // Only a null value counts as empty here. Any non-null string is returned as it is.
        if (isEmpty()) {
            throw new IllegalStateException("Current value is empty.");
        }

        return value;
    }

    /**
     * @param theDefaultValue
     *            the value to return in case the value is absent
     * @return string value for the setting
     */
    public String getString(@Nullable final String theDefaultValue) {
        return (value != null) ? value : theDefaultValue;
    }

    /**
     * Retrieves the current value as integer. exception is thrown when the current value is null
     *
     * @return integer value for the setting
     */
    public int getInteger() {
        return doGetInteger(null);
    }

    /**
     * @param theDefaultValue
     *            the value to return in case the value is absent
     * @return integer value for the setting
     */
    public int getInteger(final int theDefaultValue) {
        return doGetInteger(theDefaultValue);
    }

    /**
     * Unlike getInteger(), this returns null rather than throwing when there is no value.
     */
    public Boolean getBoolean() {
        return doGetBoolean(null);
    }

    public boolean getBoolean(final boolean theDefaultValue) {
        return doGetBoolean(theDefaultValue);
    }

    public long getLong(final long theDefaultValue) {
        return doGetLong(theDefaultValue);
    }

    public float getFloat(final float theDefaultValue) {
        return doGetFloat(theDefaultValue);
    }

    /**
     * @return true when the value is null, false otherwise.
     */
    public boolean isEmpty() {
        return value == null;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("StorageValue");
        sb.append("{value='").append(value).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Returns null when neither the value nor the default value is present.
     *
     * @param defaultValue
     *            value to return in case the value is null.
     * @return boolean value
     */
    private Boolean doGetBoolean(@Nullable final Boolean defaultValue) {
        // A boxed default tells "no default given" (null) apart from a supplied false.
        if (defaultValue == null && value == null) {
            return null;
        }

        // A stored value that is not an integer string, such as "true", throws
        // NumberFormatException. The default covers only a missing value, never an unparseable
        // one.
        return value == null ? defaultValue : Integer.parseInt(value) != 0;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = false;

        if (obj instanceof StorageValue) {
            final StorageValue settingsValue = (StorageValue) obj;
            // Two empty values are equal. This matches hashCode, which counts null as 0.
            result =
                    (value != null && value.equals(settingsValue.value)) || (value == null && settingsValue.value == null);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // An empty value hashes to 17 * 37 + 0 = 629.
        return 17 * 37 + (value == null ? 0 : value.hashCode());
    }

    /**
     * In case non empty value is required, exception is thrown when the value is not present.
     *
     * @param defaultValue
     *            value to return in case the value is null.
     * @return integer value
     */
    private int doGetInteger(@Nullable final Integer defaultValue) {
        // A null default means the caller used the overload without a default. For example,
        // getInteger() on an empty value throws, while getInteger(5) returns 5.
        if (defaultValue == null && value == null) {
            throw new IllegalStateException("Current value is empty.");
        }

        // When value is null, defaultValue is non-null here, so unboxing it cannot throw. Parse
        // errors propagate as NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    /**
     * In case non empty value is required, exception is thrown when the value is not present.
     *
     * @param defaultValue
     *            value to return in case the value is null.
     * @return long value
     */
    private long doGetLong(@Nullable final Long defaultValue) {
        if (defaultValue == null && value == null) {
            throw new IllegalStateException("Current value is empty.");
        }

        // Same rule as doGetInteger. Out-of-range or non-numeric strings throw
        // NumberFormatException.
        return value == null ? defaultValue : Long.parseLong(value);
    }

    /**
     * In case non empty value is required, exception is thrown when the value is not present.
     *
     * @param defaultValue
     *            value to return in case the value is null.
     * @return float value
     */
    private float doGetFloat(@Nullable final Float defaultValue) {
        if (defaultValue == null && value == null) {
            throw new IllegalStateException("Current value is empty.");
        }

        // Same rule as doGetInteger, using Float.parseFloat for the stored string.
        return value == null ? defaultValue : Float.parseFloat(value);
    }
}
