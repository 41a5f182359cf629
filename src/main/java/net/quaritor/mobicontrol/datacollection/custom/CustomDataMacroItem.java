/*
 * Scans the command with a regex and rebuilds it piece by piece. Each custom data token is
 * replaced by the value that CollectedDataStorage last stored for that item id.
 */
package net.quaritor.mobicontrol.datacollection.custom;

import com.google.inject.Inject;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quaritor.mobicontrol.datacollection.CollectedDataStorage;
import net.quaritor.mobicontrol.datacollection.items.CollectedItem;
import net.quaritor.mobicontrol.macro.MacroItem;

/**
 * Replaces %CustomData:&lt;item id&gt;% with the latest collected value (UTF-8 text) of that custom
 * data item. A macro without a collected value stays as it is.
 */
public class CustomDataMacroItem implements MacroItem {
    private static final Pattern CUSTOM_DATA_PATTERN = Pattern.compile("%CustomData:(\\d+)%");

    private final CollectedDataStorage storage;

    @Inject
    public CustomDataMacroItem(final CollectedDataStorage storage) {
        this.storage = storage;
    }

    @Override
    public String replace(final String command) {
        final Matcher matcher = CUSTOM_DATA_PATTERN.matcher(command);
        final StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // The item is looked up with rule id 0. CollectedItem equality compares both id and
            // rule id, so samples stored under a non-zero rule id are not found. A digit run
            // beyond int range makes parseInt throw NumberFormatException.
            final byte[] value = storage.getLatestValue(new CollectedItem(Integer.parseInt(matcher.group(1)), 0));
            // quoteReplacement keeps any $ and backslash in the value literal. For example, "Level
            // %CustomData:5%", with item 5 holding the bytes of "42", becomes "Level 42".
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? matcher.group() : toText(value)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static String toText(final byte[] value) {
        return new String(value, Charset.forName("UTF-8"));
    }
}
