/*
 * Parses an INI setup file line by line into one flat KeyValueString keyed Section.Key, tracking
 * the current section header as it goes. readIniFile works out the encoding and opens the file,
 * then hands the stream to the parser.
 */
package net.quaritor.mobicontrol.agent;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.quaritor.mobicontrol.util.FileUtils;
import net.quaritor.mobicontrol.util.IOUtils;
import net.quaritor.mobicontrol.util.KeyValueString;

/**
 * Reads an INI setup file into settings named {@code Section.Key}. Lines starting with ';' or '#'
 * are comments; keys before the first section header are skipped.
 */
public class IniFileSettingsReader {

    private static final char BYTE_ORDER_MARK = '\uFEFF';

    public static KeyValueString readIniFile(String fileName) throws IOException {
        String encoding = FileUtils.determineFileEncoding(fileName);
        // The encoding is found before the stream opens, so a failure there leaves nothing to
        // close.
        InputStream inputStream = new FileInputStream(fileName);
        try {
            return createKeyStringFromIniFile(encoding, inputStream);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    public static KeyValueString createKeyStringFromIniFile(String encoding, InputStream inputStream) throws IOException {
        KeyValueString settings = new KeyValueString();
        // The caller owns the stream; this method reads it to the end but never closes it.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, encoding));
        String section = null;
        String line;
        while ((line = reader.readLine()) != null) {
            // A byte order mark is stripped from any line that starts with one, not only the first
            // line.
            if (line.length() > 0 && line.charAt(0) == BYTE_ORDER_MARK) {
                line = line.substring(1);
            }
            line = line.trim();
            if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                // A header such as "[ Net ]" sets section Net, while "[]" sets an empty section
                // and gives keys like ".Host".
                section = line.substring(1, line.length() - 1).trim();
                continue;
            }
            int separator = line.indexOf('=');
            // A line with no '=', or one that starts with '=', is skipped. The first '=' splits
            // the line, so "Host = a=b" under Net adds Net.Host with value a=b.
            if (section != null && separator > 0) {
                String key = line.substring(0, separator).trim();
                String value = line.substring(separator + 1).trim();
                settings.addString(section + "." + key, value);
            }
        }
        return settings;
    }
}
