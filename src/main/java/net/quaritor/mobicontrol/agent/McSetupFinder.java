/*
 * Finds and reads the branded setup file whose name comes from a string resource. readMcSetup
 * prefers a copy bundled in the app's assets and falls back to external storage, where
 * locateSetupSettings searches the external storage root and then the public Downloads directory.
 * Either path yields a KeyValueString parsed by IniFileSettingsReader; when neither source has the
 * file, the result is empty rather than null.
 */
package net.quaritor.mobicontrol.agent;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.FileUtils;
import net.quaritor.mobicontrol.util.IOUtils;
import net.quaritor.mobicontrol.util.KeyValueString;

import org.jetbrains.annotations.NotNull;

public class McSetupFinder {

    private final Context context;
    public String brandedMcSetupFile;

    @Inject
    public McSetupFinder(Context c, Logger logger) {
        this.context = c;
        this.brandedMcSetupFile = c.getResources().getString(R.string.setupfile);
        logger.debug("[McSetupFinder] branded file:"+ brandedMcSetupFile);
    }

    public boolean checkSdCard() {
        String location = locateSetupSettings(brandedMcSetupFile);
        return !TextUtils.isEmpty(location);
    }

    private InputStream openMcSetupFromAssets() throws IOException {
        if(null != context) {
            return context.getAssets().open(brandedMcSetupFile);
        } else {
            return null;
        }
    }

    private static String getEncodingForAssetsMcSetup(final Context context, String brandedMcSetupFile) throws IOException {
        return FileUtils.determineFileEncoding(context.getAssets().open(brandedMcSetupFile));
    }

    /**
     * Returns the first directory, in array order, that holds the branded file; once it is found,
     * the inner loop always returns, so later directories are not searched. Returns an empty
     * string when no directory has the file.
     */
    private static String locateSetupSettings(final String brandedMcSetupFile) {

        String fileName   = "";
        final File[] paths = { Environment.getExternalStorageDirectory(), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)};

        // First, find if the default file exists. If it does, look in the **same** directory for
        // numbered files (-<index>.ini) and use the last one found instead.
        for (File path : paths) {
            final StringBuilder buffer = new StringBuilder();
            buffer.append(path.toString());
            buffer.append('/');

            String setupFileName = buffer.toString() + brandedMcSetupFile;
            File setupFile = new File(setupFileName);
            boolean isFound = setupFile.exists() && setupFile.isFile();

            if (!isFound) {
                continue;
            }
            fileName = setupFileName;

            int index = 1;
            final StringBuilder filename = new StringBuilder();
            while (true) {
                // Names are built from the directory prefix alone, giving "<dir>/-1.ini",
                // "<dir>/-2.ini" and so on. Example: with the branded file, -1.ini and -2.ini
                // present but not -3.ini, the loop returns the -2.ini path; with no -1.ini it
                // returns the branded file's path.
                filename.append(buffer);
                filename.append('-');
                filename.append(String.valueOf(index));
                filename.append(".ini");
                File extensionFile = new File(filename.toString());
                boolean found = extensionFile.exists() && extensionFile.isFile();

                if (!found) {
                    return fileName; // no more, so we're done.
                }
                else { // use current file and look for the next one...
                    fileName = filename.toString();
                    // Clears the builder so the next iteration rebuilds the name from scratch
                    // instead of appending to the previous one.
                    filename.setLength(0);
                }
                ++index; // check the next one
            }
        }

        return fileName;
    }

    private KeyValueString readFromAssets(final Context context) {
        InputStream inputStream = null;
        try {
            inputStream = openMcSetupFromAssets();
            // The encoding is detected from a second stream opened on the same asset, since the
            // first one is handed to the parser. Any IOException yields an empty result instead of
            // an error.
            String encoding = getEncodingForAssetsMcSetup(context, brandedMcSetupFile);
            return IniFileSettingsReader.createKeyStringFromIniFile(encoding,inputStream);
        } catch (IOException e) {
            return new KeyValueString();
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Probes the asset by opening and closing it; only a successful open sets the stream, so a
     * missing asset gives false.
     */
    private boolean isMcSetupPresentInAssets(){
        InputStream is = null;
        if(null != context) {
            try {
                is = context.getAssets().open(brandedMcSetupFile);
                is.close();
            } catch (IOException ignored) {
            }
        }
        return is != null;
    }


    @NotNull
    public KeyValueString getKeyStringFromMcSetup() {
        KeyValueString list = new KeyValueString();
        try {
            String brandedSetupFileLocation = McSetupFinder.locateSetupSettings(brandedMcSetupFile);
            if(!TextUtils.isEmpty(brandedSetupFileLocation)) {
                return IniFileSettingsReader.readIniFile(brandedSetupFileLocation);
            }
            else {
                return list;
            }
        } catch (IOException e) {
            // Unlike the asset path, a read failure here is rethrown as an unchecked exception.
            throw new IllegalStateException("mcsetup.ini failed",e);
        }
    }

    public KeyValueString readMcSetup(){
        KeyValueString settings = new KeyValueString();

        if(isMcSetupPresentInAssets()){
            settings = readFromAssets(context);
        } else if(checkSdCard()){
            settings = getKeyStringFromMcSetup();
        }

        return settings;
    }

}
