/*
 * Checks that KeyValueString values survive serialize followed by deserialize, including a nested
 * store saved as one piped value and a value that contains quotes. It also checks that a string
 * parsed with a quote character keeps the separators inside quotes, and that missing keys give
 * null or the caller's default.
 */
package net.quaritor.mobicontrol.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StorageKeyValueStringTest {

    @Test
    public void serializedPairsReadBackUnchanged() {
        final KeyValueString info = new KeyValueString();
        info.addInt("Method", 95);
        info.addString("Comm.ConnMode", "1");
        final KeyValueString snapshot = new KeyValueString();
        snapshot.addString("Info", info.asPipedString());
        snapshot.addString("Name", "say \"hi\"");
        snapshot.addInt("SecurityStatus", 2);

        final KeyValueString read = new KeyValueString();
        read.deserialize(snapshot.serialize());

        assertEquals(3, read.size());
        assertEquals("say \"hi\"", read.getString("Name"));
        assertEquals(2, read.getInt("SecurityStatus", 0));
        final KeyValueString readInfo = new KeyValueString();
        readInfo.deserialize(read.getString("Info"));
        assertEquals(95, readInfo.getInt("Method", 0));
        assertEquals("1", readInfo.getString("Comm.ConnMode"));
    }

    @Test
    public void quotedValuesKeepTheirSeparators() {
        final KeyValueString pkg = new KeyValueString("Pck1=\"a|b\"|Cmd=install|Time=x", '"');
        assertEquals("a|b", pkg.getString("Pck1"));
        assertEquals("install", pkg.getString("Cmd"));
        // Time holds x, which is not a number, so the test expects the given default of 5.
        assertEquals(5L, pkg.getLong("Time", 5L));
        assertNull(pkg.getString("PkgId"));
    }
}
