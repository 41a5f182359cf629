/*
 * Opens the app's SQLite database and builds or migrates its schema from SQL scripts stored in the
 * assets. A new database runs the create script and then every step upgrade from version 1. An
 * existing older database runs the step scripts from its stored version. Both then run a fixtures
 * script. open must be called before getDatabase, and close clears the held instance.
 */
package net.quaritor.mobicontrol.storage;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.inject.Inject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.IOUtils;

public class DatabaseHelper extends SQLiteOpenHelper {

    private final Logger logger;

    private final Context context;

    private final String databaseName;

    private final Integer version;

    /**
     * Starts equal to version and is set only by onUpgrade, so isUpgrade stays false until an open
     * has upgraded an existing database.
     */
    private Integer oldVersion;

    private SQLiteDatabase db;

    @Inject
    public DatabaseHelper(final Context context,
                          final Logger logger,
                          @StorageName final String databaseName,
                          @StorageVersion final Integer version) {

        super(context, databaseName, null, version);

        Assert.notNull(logger, "logger parameter can't be null.");
        Assert.notNull(context, "context parameter can't be null.");
        Assert.notNull(databaseName, "databaseName parameter can't be null.");

        this.logger = logger;
        this.context = context;
        this.databaseName = databaseName;
        this.version = version;
        oldVersion = version;
    }

    public String getDatabasePath() {

        return context.getDatabasePath(databaseName).getAbsolutePath();
    }

    public boolean isUpgrade() {

        return !version.equals(oldVersion);
    }

    /**
     * Fails through Assert.state when open has not run or when close has cleared the instance.
     */
    public synchronized SQLiteDatabase getDatabase() {

        Assert.state(db != null, "Database should be opened before accessing db instance.");
        return db;
    }

    public synchronized void open() {

        // getWritableDatabase is where SQLiteOpenHelper calls onCreate or onUpgrade when they are
        // needed.
        db = getWritableDatabase();
    }

    @Override
    public synchronized void close() {

        super.close();
        db = null;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {

        logger.info("New Database has been created");

        executeMigrationScript(db, databaseName + "_create.sql");

        // With name settings and version 6, this runs settings_create.sql, then
        // settings_upgrade_1_2.sql through settings_upgrade_5_6.sql, then settings_fixtures.sql.
        // oldVersion is not touched here, so a new database does not count as an upgrade.
        handleUpgrade(db, 1, version);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

        this.oldVersion = oldVersion;

        handleUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Runs one script per version step from oldVersion to newVersion. A failing step throws out of
     * onCreate or onUpgrade, while a failing fixtures script is only logged. Equal versions run
     * nothing, not even the fixtures.
     */
    private void handleUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

        if (oldVersion != newVersion) {

            logger.info("update database old [%d] new [%d] ", oldVersion, newVersion);

            for (int i = oldVersion; i < newVersion; i++) {

                logger.info("Updating db from [%d] to [%d]", i, i + 1);

                executeMigrationScript(db, databaseName + "_upgrade_" + i + "_" + (i + 1) + ".sql");
            }

            logger.info("[DatabaseHelper][onUpgrade] Running fixtures");

            try {

                executeMigrationScript(db, databaseName + "_fixtures.sql");
            }
            catch (final Exception ex) {

                logger.info("[DatabaseHelper][onUpgrade] failed " + ex.getMessage());
            }
        }
    }

    private void executeMigrationScript(final SQLiteDatabase db, final String script) {

        final String scriptContents = readScriptContents(script);

        parseAndExecute(db, script, scriptContents);
    }

    private String readScriptContents(final String script) {

        final AssetManager mgr = context.getAssets();
        StringBuilder scriptContents = new StringBuilder();
        BufferedReader reader = null;
        try {

            reader = new BufferedReader(new InputStreamReader(mgr.open(script)));

            String line;
            while ((line = reader.readLine()) != null) {

               // readLine drops line endings, so each line is rejoined with a single newline.
               scriptContents.append(line).append('\n');
            }
        }
        catch (final IOException ex) {

            logger.error("Failed to execute script", ex);
            // A missing asset or a read error becomes a StorageRuntimeException.
            throw new StorageRuntimeException("Failed to load script " + script, ex);
        }
        finally {

            IOUtils.closeQuietly(reader);
        }
        return scriptContents.toString();
    }

    private void parseAndExecute(final SQLiteDatabase db, final String script, final String scriptContents) {

        final SqlParser parser = SqlParser.forScript(scriptContents);
        try {

            while (parser.hasMoreTokens()) {

                final String sql = parser.nextStatement();

                // Statements holding only spaces and line breaks are skipped; the unmodified text
                // is what gets executed.
                if (!TextUtils.isEmpty(removeWhitespace(sql))) {

                    db.execSQL(sql);
                }
            }
        }
        catch (final Exception ex) {

            logger.error("Failed to execute script", ex);
            throw new StorageRuntimeException("Failed to execute script " + script, ex);
        }
    }

    /**
     * Each newline and carriage return becomes a space before trimming, so a newline, a space and
     * a carriage return together give an empty string.
     */
    private static String removeWhitespace(final String inp) {

        return inp.replaceAll("\\n", " ").replaceAll("\\r", " ").trim();
    }

}
