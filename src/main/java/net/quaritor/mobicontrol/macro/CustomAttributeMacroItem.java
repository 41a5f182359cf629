/*
 * Replaces each %CustomAttr:name% token with that attribute's stored value. When the value is
 * missing or empty, the token is rebuilt unchanged.
 */
package net.quaritor.mobicontrol.macro;

import android.text.TextUtils;

import com.google.inject.Inject;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quaritor.mobicontrol.labels.CustomAttributeStorage;
import net.quaritor.mobicontrol.util.Assert;

import org.jetbrains.annotations.Nullable;

public class CustomAttributeMacroItem implements MacroItem {

    private final CustomAttributeStorage customAttributeStorage;

    /**
     * With %% as an escaped percent, the template gives %CustomAttr:key%. The pattern captures the
     * key as any run of non-percent characters.
     */
    private final String CUSTOM_ATTRIBUTE_TEMPLATE = "%%CustomAttr:%s%%";
    private final String CUSTOM_ATTRIBUTE_PATTERN = String.format(CUSTOM_ATTRIBUTE_TEMPLATE, "([^%]*)");
    private final Pattern replaceCustomAttributesPattern = Pattern.compile(CUSTOM_ATTRIBUTE_PATTERN);

    /**
     * Macro that would handle replacing macro variables in MobiControl messages.
     *
     * @param customAttributeStorage storage for custom attributes
     */
    @Inject
    public CustomAttributeMacroItem(final CustomAttributeStorage customAttributeStorage) {
        this.customAttributeStorage = customAttributeStorage;
    }

    @Override
    public String replace(@Nullable final String in) {
        // Fails fast on null even though the parameter is marked nullable.
        Assert.notNull(in, "Input value should not be null");

        final Map<String, String> map = customAttributeStorage.getCustomAttributes();
        final Matcher matcherCustomAttributes = replaceCustomAttributesPattern.matcher(in);
        final StringBuffer sb = new StringBuffer();
        while (matcherCustomAttributes.find()) {
            // The pattern has one group, so this loop runs once per match. Example: with {site:
            // A1}, "at %CustomAttr:site% %CustomAttr:x%" becomes "at A1 %CustomAttr:x%".
            for (int groupNumber = 0; groupNumber < matcherCustomAttributes.groupCount(); ++groupNumber) {
                final String key = matcherCustomAttributes.group(groupNumber + 1);
                String value = map.get(key);
                if (TextUtils.isEmpty(value)) {
                    value = String.format(CUSTOM_ATTRIBUTE_TEMPLATE, key);
                }
                // quoteReplacement keeps any $ or backslash in a value literal, instead of letting
                // them be read as group references.
                matcherCustomAttributes.appendReplacement(sb, Matcher.quoteReplacement(value));
            }
        }
        matcherCustomAttributes.appendTail(sb);
        return sb.toString();
    }
}
