/*
 * Serializes the device Snapshot and reads back its header and item string. setUp stores the site,
 * class and device name before the Snapshot is obtained, then clears it with true, after which the
 * first id read is 0. next() serializes once and checks two ints, the sequence id and whether the
 * snapshot is full, then parses the rest as key/value items. The first serialization is full;
 * later ones are partial until clear(false) makes the next one full again.
 */
package net.quaritor.mobicontrol.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.inject.Injector;

import net.quaritor.comm.Constants;
import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.KeyValueString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnapshotContentTest {
    private Snapshot snapshot;

    @Before
    public void setUp() {
        final Injector injector = BaseApplication.getInjector();
        final SettingsStorage settings = injector.getInstance(SettingsStorage.class);
        settings.setValue(Constants.FULL_SITE_NAME, StorageValue.fromString("Site A"));
        settings.setValue(Constants.FULL_DEVICE_CLASS, StorageValue.fromString("Phones"));
        settings.setValue(Constants.FULL_DEVICE_NAME, StorageValue.fromString("Device 1"));
        snapshot = injector.getInstance(Snapshot.class);
        // clear(true) makes the first serialization a full one with id 0, as next(0, 1) expects.
        snapshot.clear(true);
    }

    private KeyValueString next(final int expectedId, final int expectedFull) throws Exception {
        final SotiDataBuffer buffer = new SotiDataBuffer();
        snapshot.serialize(buffer);
        // The buffer is rewound to 0 so the reads start at the id that serialize wrote first.
        buffer.setPosition(0);
        assertEquals(expectedId, buffer.readInt());
        assertEquals(expectedFull, buffer.readInt());
        final KeyValueString items = new KeyValueString();
        items.deserialize(buffer.readString());
        return items;
    }

    @Test
    public void fullSnapshotHoldsTheInstallerItems() throws Exception {
        final KeyValueString items = next(0, 1);

        // Build, Version, OSType and SecurityStatus are fixed values in the full snapshot.
        assertEquals("9452", items.getString("Build"));
        assertEquals("10.0", items.getString("Version"));
        assertEquals("800", items.getString("OSType"));
        assertEquals("2", items.getString("SecurityStatus"));
        assertEquals("Phones", items.getString("Class"));
        assertEquals("Device 1", items.getString("DeviceName"));
        // Name repeats the device name that was stored as DeviceName.
        assertEquals("Device 1", items.getString("Name"));
        // Info is a single string that must contain both Method=95 and the stored site name.
        assertTrue(items.getString("Info").contains("Method=95"));
        assertTrue(items.getString("Info").contains("SiteName=Site A"));
    }

    @Test
    public void laterSnapshotIsPartialUntilCleared() throws Exception {
        next(0, 1);
        // The second serialization has id 1 and full flag 0; it leaves out Build but still carries
        // SecurityStatus.
        final KeyValueString partial = next(1, 0);
        assertNull(partial.getString("Build"));
        assertEquals("2", partial.getString("SecurityStatus"));

        snapshot.clear(false);
        // clear(false) makes the next snapshot full again while the id keeps counting, here to 2.
        assertEquals("9452", next(2, 1).getString("Build"));
    }
}
