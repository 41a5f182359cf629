/*
 * Robolectric tests of the app catalog on the Main screen, fetched from a local HTTP catalog
 * server stub. setUp stores a PNG icon and three apps on the server, two Market and one
 * Enterprise, starts it, and points the full catalog URL setting at the "DEV1" catalog, so Main
 * fetches from it on start. The list fills asynchronously, so tests poll it with waitForList
 * before checking rows, search filtering, tabs, price formatting and the version that opening an
 * app stores.
 */
package net.quaritor.mobicontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.ui.models.AppCatalogStorage;
import net.quaritor.stub.catalog.AppCatalogServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiAppCatalogTest {
    /**
     * One server per test instance, and tearDown stops it after every test.
     */
    private final AppCatalogServerStub server = new AppCatalogServerStub();
    private SettingsStorage settings;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG is encoded, so the icon request returns decodable image data.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.putFile("/icons/app.png", png.toByteArray());
        server.start();
        // Each app JSON below is left open and is finished by this suffix, which adds the icon URL
        // and the closing brace.
        String icon = ",\"IconURL\":\"" + server.getBaseUrl() + "/icons/app.png\"}";
        server.addApp("{\"Name\":\"Maps\",\"AppID\":\"com.example.maps\",\"Type\":\"Market\",\"Version\":\"2.0\","
                + "\"Vendor\":\"Example\",\"Price\":\"0\",\"Description\":\"<b>Find places</b>\"" + icon);
        server.addApp("{\"Name\":\"Notes\",\"AppID\":\"com.example.notes\",\"Type\":\"Market\",\"Version\":\"1.1\","
                + "\"Vendor\":\"Example\",\"Price\":\"1.99\",\"InstallState\":\"Installed\"" + icon);
        // Price is a JSON number here but a string in the other entries, so the catalog parser
        // must take both forms.
        server.addApp("{\"Name\":\"Expenses\",\"AppID\":\"com.corp.expenses\",\"Type\":\"Enterprise\",\"Version\":\"5\","
                + "\"Vendor\":\"Corp\",\"Price\":0" + icon);
        settings = BaseApplication.getInjector().getInstance(SettingsStorage.class);
        settings.setValue(AppCatalogStorage.FULL_APP_CATALOG_URL, StorageValue.fromString(server.getCatalogUrl("DEV1")));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about 5 seconds, idling the main looper each time
     * so results posted by the fetch reach the adapter. It returns the list even if the count
     * never matches and leaves the failure to the caller's assertions.
     */
    private ListView waitForList(Main main, int expected) throws InterruptedException {
        ListView list = (ListView) main.findViewById(R.id.app_catalog_list);
        for (int i = 0; i < 100 && list.getAdapter().getCount() != expected; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    /**
     * Builds a row view from the adapter for that position instead of reading a laid-out child,
     * since the list is never measured.
     */
    private String name(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.app_catalog_entry_name))
                .getText().toString();
    }

    @Test
    public void mainListsTheCatalogAppsByTabAndFilter() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        // Only the two Market apps are expected, in server order, so the Market tab is the one
        // shown first.
        ListView list = waitForList(main, 2);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Maps", name(list, 0));
        assertEquals("Notes", name(list, 1));
        assertTrue(server.getRequests().contains("/appcatalog/json/DEV1"));
        // The icon is fetched separately from the list, so the request log is polled for it.
        for (int i = 0; i < 100 && !server.getRequests().contains("/icons/app.png"); i++) {
            Thread.sleep(50);
        }
        assertTrue(server.getRequests().contains("/icons/app.png"));

        ((EditText) main.findViewById(R.id.app_catalog_search)).setText("not");
        // No idle is needed after setText, so filtering is applied at once; "not" keeps only
        // "Notes", which shows the match ignores case.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Notes", name(list, 0));

        ((EditText) main.findViewById(R.id.app_catalog_search)).setText("");
        // With the search cleared, the Enterprise tab holds only Expenses.
        main.findViewById(R.id.app_catalog_tab_enterprise).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Expenses", name(list, 0));
    }

    @Test
    public void catalogPriceIsShownToTheCent() throws Exception {
        // 1.15 * 100 is 114.999... in binary floating point
        server.addApp("{\"Name\":\"Tolls\",\"AppID\":\"com.example.tolls\",\"Type\":\"Market\",\"Version\":\"1\","
                + "\"Vendor\":\"Example\",\"Price\":\"1.15\"}");
        // Added before Main starts, so it is part of the first fetch; it has no icon URL.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Three Market apps are now expected: Maps, Notes and Tolls.
        ListView list = waitForList(main, 3);

        assertEquals("Tolls", name(list, 2));
        String details = ((TextView) list.getAdapter().getView(2, null, list)
                .findViewById(R.id.app_catalog_entry_details)).getText().toString();
        // Cutting 1.15 * 100 down to a whole number would give 114 cents and show 1.14, so the
        // details must end in " 1.15".
        assertTrue(details, details.endsWith(" 1.15"));
    }

    @Test
    public void openingAnAppMarksItsVersionViewed() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ListView list = waitForList(main, 2);

        // Position 0 is Maps, version 2.0, and idling runs the work the click posts.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The version is stored under the AppID with its dots removed, in the app catalog section.
        assertEquals("2.0", settings.getValue(StorageKey.forSectionAndKey(AppCatalogStorage.SECTION_APP_CATALOG,
                "comexamplemaps")).getString(null));
    }
}
