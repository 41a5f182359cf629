/*
 * Robolectric tests of the utility screens: event log, settings database viewer, Main, the
 * enrollment menu and the debug screen. Each test seeds state through the injector's singletons,
 * builds the activity and checks list rows, text, or the activity it starts next. Three helpers
 * read a row as its adapter item's toString, click buttons found by label among the window's
 * touchables, and name the next started activity's class.
 */
package net.quaritor.mobicontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.inject.Injector;

import java.io.File;

import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.MobiControlService;
import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.RcApi;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.ui.enrollment.EnrollmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class UiScreensTest {
    private Injector injector;

    @Before
    public void setUp() {
        injector = BaseApplication.getInjector();
    }

    /**
     * Rows are the adapter items' toString, not their views.
     */
    private static String row(ListView list, int position) {
        return list.getAdapter().getItem(position).toString();
    }

    /**
     * Matches by label because the debug buttons are addressed by text, and clicks every touchable
     * button with that text.
     */
    private static void press(Activity screen, int text) {
        for (View view : screen.getWindow().getDecorView().getTouchables()) {
            if (view instanceof Button && screen.getString(text).equals(((Button) view).getText().toString())) {
                view.performClick();
            }
        }
    }

    private static String nextScreen(Activity screen) {
        // Fails with a NullPointerException if the screen started nothing.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void eventLogListsJournalEvents() {
        injector.getInstance(EventJournal.class).warningEvent("Battery low");
        EventLogActivity log = Robolectric.buildActivity(EventLogActivity.class).setup().get();

        ListView list = log.getListView();
        // Only the end of the row is checked; what precedes the message is not.
        assertTrue(row(list, 0).endsWith("Battery low"));
    }

    @Test
    public void databaseViewerListsSettings() {
        injector.getInstance(SettingsStorage.class).setValue(StorageKey.forSectionAndKey("UiTest", "Colour"),
                StorageValue.fromString("green"));
        DatabaseActivity viewer = Robolectric.buildActivity(DatabaseActivity.class).setup().get();

        ListView list = viewer.getListView();
        boolean found = false;
        // The viewer shows each setting as "section.key=value", and other settings are listed too,
        // so the whole list is scanned.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            found |= "UiTest.Colour=green".equals(row(list, i));
        }
        assertTrue(found);
    }

    @Test
    public void mainShowsDeviceDetailsAndUnenrollReturnsToEnrollment() {
        ConnectionSettings connectionSettings = injector.getInstance(ConnectionSettings.class);
        connectionSettings.setEnrolled(true);
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        String details = ((TextView) main.findViewById(R.id.main_device_details)).getText().toString();
        assertTrue(details, details.contains("Enrolled: yes"));
        // Unenrolling returns to enrollment and finishes Main.
        main.findViewById(R.id.main_unenroll_button).performClick();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EnrollmentActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void unenrollByTheServiceClosesMainForEnrollment() throws Exception {
        injector.getInstance(ConnectionSettings.class).setEnrolled(true);
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        // The command reaches the service as a start intent, which the test runs by hand with a
        // new service instance.
        injector.getInstance(MessageBus.class).sendMessage(ServiceCommand.SEND_DEVICE_INFO_AND_UNENROLL.asMessage());
        Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(MobiControlService.class, command).create().startCommand(0, 1);
        // Main closes from the service's work, so the looper is idled up to 100 times, 50 ms
        // apart.
        for (int i = 0; i < 100 && !main.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(main.isFinishing());
        assertEquals(EnrollmentActivity.class.getName(), nextScreen(main));
    }

    @Test
    public void enrollmentMenuOpensTheEventLog() {
        EnrollmentActivity screen = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
        // The activity fills a plain RoboMenu, and its items are then picked by id.
        Menu menu = new RoboMenu(screen);
        assertTrue(screen.onCreateOptionsMenu(menu));

        screen.onOptionsItemSelected(menu.findItem(R.id.menu_event_log));
        assertEquals(EventLogActivity.class.getName(), nextScreen(screen));
    }

    @Test
    public void debugScreenListsSdCardsClearsTheDatabaseOpensTheViewerAndEnforcesTheChosenMdm() {
        SettingsStorage settings = injector.getInstance(SettingsStorage.class);
        StorageKey site = StorageKey.forSectionAndKey("Info", "SiteName");
        settings.setValue(site, StorageValue.fromString("Site A"));
        // The storage manager shadow supplies the volumes the debug screen lists.
        ShadowStorageManager volumes = shadowOf((StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE));
        volumes.addStorageVolume(new StorageVolumeBuilder("sd", new File("/storage/sdcard1"), "SD", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        // Each entry is the volume path and its state.
        assertEquals("/storage/sdcard1 : SD_CARD_MOUNTED", ((Spinner) debug.findViewById(R.id.spinnerSDCard)).getSelectedItem());
        // the card is taken out and another put in
        volumes.resetStorageVolumeList();
        volumes.addStorageVolume(new StorageVolumeBuilder("sd2", new File("/storage/sdcard2"), "SD", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        // After the removal broadcast a newly built debug screen lists the old card as removed
        // first and the new card second, so the removed card stays listed.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(new File("/storage/sdcard1"))));
        shadowOf(Looper.getMainLooper()).idle();
        Spinner cards = (Spinner) Robolectric.buildActivity(DebugActivity.class).setup().get().findViewById(R.id.spinnerSDCard);
        assertEquals("/storage/sdcard1 : SD_CARD_REMOVED", cards.getItemAtPosition(0));
        assertEquals("/storage/sdcard2 : SD_CARD_MOUNTED", cards.getItemAtPosition(1));

        // Clearing the database empties settings, so the site name reads null.
        press(debug, R.string.debug_clear_database);
        assertNull(settings.getValue(site).getString(null));
        press(debug, R.string.debug_database);
        assertEquals(DatabaseActivity.class.getName(), nextScreen(debug));

        // The MDM and RC API selected in the spinners are what Switch enforces.
        ApiConfiguration mdm = (ApiConfiguration) ((Spinner) debug.findViewById(R.id.mdm_spinner)).getSelectedItem();
        RcApi rc = (RcApi) ((Spinner) debug.findViewById(R.id.rc_spinner)).getSelectedItem();
        debug.findViewById(R.id.btnSwitch).performClick();
        // Switching builds a new injector, so the one from setUp is no longer current.
        assertNotSame(injector, BaseApplication.getInjector());
        // The enforced choice lands in the "app" shared preferences under "mdm" and "rc".
        SharedPreferences enforced = RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE);
        assertEquals(mdm.getMdm().name(), enforced.getString("mdm", null));
        assertEquals(rc.name(), enforced.getString("rc", null));
    }
}
