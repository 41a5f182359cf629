package net.quaritor.mobicontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Injector;

import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.ui.enrollment.EnrollmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiScreensTest {
    private Injector injector;

    @Before
    public void setUp() {
        injector = BaseApplication.getInjector();
    }

    private static String row(ListView list, int position) {
        return list.getAdapter().getItem(position).toString();
    }

    @Test
    public void eventLogListsJournalEvents() {
        injector.getInstance(EventJournal.class).warningEvent("Battery low");
        EventLogActivity log = Robolectric.buildActivity(EventLogActivity.class).setup().get();

        ListView list = log.getListView();
        assertTrue(row(list, 0).endsWith("Battery low"));
    }

    @Test
    public void databaseViewerListsSettings() {
        injector.getInstance(SettingsStorage.class).setValue(StorageKey.forSectionAndKey("UiTest", "Colour"),
                StorageValue.fromString("green"));
        DatabaseActivity viewer = Robolectric.buildActivity(DatabaseActivity.class).setup().get();

        ListView list = viewer.getListView();
        boolean found = false;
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
        main.findViewById(R.id.main_unenroll_button).performClick();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EnrollmentActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
