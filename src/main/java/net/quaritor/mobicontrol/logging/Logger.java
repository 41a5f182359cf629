/*
 * Each public level method builds its text and hands it to log. log prints the text to the Android
 * log and then appends a timestamped line to a file in the app's files folder. The varargs
 * overloads format with String.format, and the Throwable overloads append the stack trace. File
 * appends are synchronized on the Logger, and the file is opened and closed once per line.
 */
package net.quaritor.mobicontrol.logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Agent logger: writes to android.util.Log under the tag and appends each line to the log file
 * in the application's files folder.
 */
public class Logger {
    private final String tag;
    /**
     * Resolved once against the context's files folder. If logFilename holds subfolders,
     * writeToFile creates them.
     */
    private final File logFile;

    public Logger(Context context, String logFilename, String tag) {
        this.tag = tag;
        this.logFile = new File(context.getFilesDir(), logFilename);
    }

    public void debug(String message, Object... args) {
        log(Log.DEBUG, format(message, args), null);
    }

    public void debug(String message, Throwable t) {
        log(Log.DEBUG, message, t);
    }

    public void info(String message, Object... args) {
        log(Log.INFO, format(message, args), null);
    }

    public void info(String message, Throwable t) {
        log(Log.INFO, message, t);
    }

    public void warn(String message, Object... args) {
        log(Log.WARN, format(message, args), null);
    }

    public void warn(String message, Throwable t) {
        log(Log.WARN, message, t);
    }

    public void error(String message, Object... args) {
        log(Log.ERROR, format(message, args), null);
    }

    public void error(String message, Throwable t) {
        log(Log.ERROR, message, t);
    }

    /**
     * The fatal methods log at ASSERT priority, which levelName maps to "F" through its default
     * branch.
     */
    public void fatal(String message, Object... args) {
        log(Log.ASSERT, format(message, args), null);
    }

    public void fatal(String message, Throwable t) {
        log(Log.ASSERT, message, t);
    }

    private static String format(String message, Object... args) {
        // With no arguments the message is returned as is, so a literal percent sign is not read
        // as a format specifier. For example, info("100% done") logs unchanged, while info("%d%%",
        // 5) gives "5%".
        if (args == null || args.length == 0) {
            return message;
        }
        return String.format(message, args);
    }

    private void log(int level, String message, Throwable t) {
        // String.valueOf turns a null message into "null". With a throwable, the stack trace
        // starts on the line after the message.
        String text = t == null ? String.valueOf(message) : message + '\n' + Log.getStackTraceString(t);
        Log.println(level, tag, text);
        writeToFile(level, text);
    }

    /**
     * Being synchronized keeps appends from different threads on this Logger from interleaving
     * within the file.
     */
    private synchronized void writeToFile(int level, String text) {
        Writer writer = null;
        try {
            File parent = logFile.getParentFile();
            // The result of mkdirs is not checked. If the folder cannot be made, the failure shows
            // up as an IOException from FileWriter below.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // The true argument opens the file in append mode, so earlier lines are kept.
            writer = new FileWriter(logFile, true);
            // A new formatter is made for each line, so no SimpleDateFormat instance is shared
            // between threads. Locale.US fixes the digit style. The line reads: time, level
            // letter, slash, tag, colon, text.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + ' ' + levelName(level) + '/' + tag + ": " + text + '\n');
        } catch (IOException e) {
            // IO failures are reported only to the Android log and are not rethrown to the caller.
            Log.w(tag, "Unable to write to log file " + logFile, e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                    // nothing more to do
                }
            }
        }
    }

    /**
     * Maps Android priorities to one-letter codes. Any priority not listed, including ASSERT and
     * VERBOSE, becomes "F".
     */
    private static String levelName(int level) {
        switch (level) {
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            default:
                return "F";
        }
    }
}
