package net.quaritor.mobicontrol;

import android.content.Context;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.quaritor.mobicontrol.util.IOUtils;

/**
 * For tests that install packages: a sample APK, and Android's package installer watched the way an app
 * would.
 */
public final class InstallSessions {
    private InstallSessions() {
    }

    /**
     * @return a list that gets the success of each install session Android finishes from now on
     */
    public static List<Boolean> recordFinished(Context context) {
        final List<Boolean> finished = Collections.synchronizedList(new ArrayList<Boolean>());
        context.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int sessionId) { }
            @Override public void onBadgingChanged(int sessionId) { }
            @Override public void onActiveChanged(int sessionId, boolean active) { }
            @Override public void onProgressChanged(int sessionId, float progress) { }
            @Override public void onFinished(int sessionId, boolean success) {
                finished.add(success);
            }
        });
        return finished;
    }

    /**
     * @return the test resource /appcontrol/sample.apk copied into the app's files
     */
    public static File sampleApk(Context context) throws IOException {
        final File apk = new File(context.getFilesDir(), "sample.apk");
        try (InputStream in = InstallSessions.class.getResourceAsStream("/appcontrol/sample.apk");
             OutputStream out = new FileOutputStream(apk)) {
            IOUtils.copyStream(in, out);
        }
        return apk;
    }
}
