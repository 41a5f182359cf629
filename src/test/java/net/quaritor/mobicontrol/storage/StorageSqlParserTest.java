/*
 * Checks that SqlParser.forScript splits a script only on semicolons that end a statement.
 * Semicolons in a line comment, a quoted string, a trigger body and a block comment must not
 * split. Empty pieces are skipped, and the two real statements must come back with their trailing
 * semicolons removed.
 */
package net.quaritor.mobicontrol.storage;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StorageSqlParserTest {

    @Test
    public void splitsOnSemicolonsOutsideQuotesCommentsAndTriggerBodies() {
        final SqlParser parser = SqlParser.forScript("-- a; comment\nINSERT INTO t VALUES ('a;b');\n"
                + "CREATE TRIGGER x AFTER DELETE ON t BEGIN DELETE FROM u; END;\n/* c; */");
        final List<String> statements = new ArrayList<String>();
        // Pieces that are empty after trim are skipped, since text such as the trailing block
        // comment does not count as a statement.
        while (parser.hasMoreTokens()) {
            final String sql = parser.nextStatement().trim();
            if (sql.length() > 0) {
                statements.add(sql);
            }
        }
        assertEquals(2, statements.size());
        assertEquals("INSERT INTO t VALUES ('a;b')", statements.get(0));
        // The semicolon after DELETE FROM u stays inside the trigger, which ends only at END.
        assertEquals("CREATE TRIGGER x AFTER DELETE ON t BEGIN DELETE FROM u; END", statements.get(1));
    }
}
