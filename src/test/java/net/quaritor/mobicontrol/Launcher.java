/*
 * Starts a DeploymentServerStub on a free port, stores its address as the Enrolment server, then
 * launches the activity named by the package's launch intent. If that screen starts another
 * activity, it builds that one instead, following at most one such forward. After the main looper
 * idles, it prints the text of every visible, non-empty TextView in the window and renders the
 * decor view into a 480×800 bitmap saved as PNG. It asserts nothing; its output is meant to be
 * looked at.
 */
package net.quaritor.mobicontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Injector;

import java.io.File;
import java.io.FileOutputStream;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.stub.server.DeploymentServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start on Robolectric, as Android does it: the manifest's Application is created
 * before this runs, then the launcher activity starts and the screen it opens is shown. Prints the
 * screen's text and saves it as target/screen.png. Run: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        final Injector injector = BaseApplication.getInjector();
        final DeploymentServerStub server = new DeploymentServerStub(injector.getInstance(Logger.class));
        // Port 0 lets the operating system pick a free port; getAddress then reports the one
        // actually bound, which is stored below.
        server.start(0);
        injector.getInstance(SettingsStorage.class).setValue(StorageKey.forSectionAndKey("Enrolment", "ServerName"),
                StorageValue.fromString(server.getAddress()));

        // The first activity is taken from the manifest's launch intent rather than a fixed class,
        // so it follows whatever the manifest declares.
        final Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main)
                .setup().get();
        final Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only one forward is followed: if the launched screen starts another activity, that one
        // is built, but a further start from it is ignored.
        if (next != null) {
            final Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        // Runs queued main-thread work so the screen reaches its settled state before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        final View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getName());
        printText(root);
        // The decor view is measured with EXACTLY specs and laid out at 0,0,480,800 before
        // drawing; without these steps it has no size and the bitmap stays blank.
        final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, the project root when run
        // through mvn, so the target directory must already exist.
        final File png = new File("target/screen.png");
        final FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved " + png.getAbsolutePath());
        server.stop();
    }

    /**
     * Depth-first walk that prints a TextView's text when the view itself is visible and
     * non-empty, then visits the children in index order; a parent's visibility is not checked.
     */
    private static void printText(final View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
