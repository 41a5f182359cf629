/*
 * Persists message-center entries in the SQLite messages table from DatabaseHelper, one row per
 * entry keyed by a string id. store writes rows, delete and deleteAll remove them, and getItem and
 * getAllMessages read them back through one shared query that orders rows newest first.
 */
package net.quaritor.mobicontrol.messagecenter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.storage.DatabaseHelper;
import net.quaritor.mobicontrol.ui.views.MessageEntryItem;
import net.quaritor.mobicontrol.util.Assert;

import org.jetbrains.annotations.Nullable;

public class MessageStorage {
    @VisibleForTesting
    static final String TABLE = "messages";

    @VisibleForTesting
    static final String FIELD_TEXT = "text";
    @VisibleForTesting
    static final String FIELD_DATE = "date";
    @VisibleForTesting
    static final String FIELD_READ = "read";
    @VisibleForTesting
    static final String FIELD_ID = "_id";

    private final DatabaseHelper databaseHelper;

    @Inject
    public MessageStorage(DatabaseHelper databaseHelper) {
        Assert.notNull(databaseHelper, "databaseHelper parameter can't be null.");

        this.databaseHelper = databaseHelper;
    }

    public void store(MessageEntryItem message) {
        ContentValues cv = new ContentValues();
        cv.put(FIELD_TEXT, message.getText());
        cv.put(FIELD_DATE, message.getDate().getTime());
        cv.put(FIELD_READ, message.isRead() ? 1 : 0);
        // A null or empty id gets a random UUID, written back onto the passed item so the caller
        // holds the key that was used.
        if (TextUtils.isEmpty(message.getId())) {
            message.setId(UUID.randomUUID().toString());
        }

        cv.put(FIELD_ID, message.getId());

        SQLiteDatabase db = databaseHelper.getDatabase();
        // replace runs SQLite INSERT OR REPLACE, so a row clashing with a unique constraint, such
        // as an existing id if the table declares one, is overwritten instead of duplicated.
        db.replace(TABLE, "", cv);
    }

    public void delete(String id) {
        SQLiteDatabase db = databaseHelper.getDatabase();
        // The id is bound as a parameter, and a null id becomes the literal text null rather than
        // SQL NULL.
        db.delete(TABLE, FIELD_ID + " = ?", new String[]{String.valueOf(id)});
    }

    public void deleteAll() {
        SQLiteDatabase db = databaseHelper.getDatabase();
        // A null where clause removes every row in the table.
        db.delete(TABLE, null, null);
    }

    public List<MessageEntryItem> getAllMessages() {
        return getItems(null, null);
    }

    private static MessageEntryItem createFromCursor(Cursor cursor) {
        String text = cursor.getString(cursor.getColumnIndex(FIELD_TEXT));
        Date date = new Date(cursor.getLong(cursor.getColumnIndex(FIELD_DATE)));
        // The read flag is stored as 1 or 0, and any value other than 1 reads back as unread.
        boolean read = cursor.getInt(cursor.getColumnIndex(FIELD_READ)) == 1;
        MessageEntryItem message = new MessageEntryItem(text, date, read);
        message.setId(cursor.getString(cursor.getColumnIndex(FIELD_ID)));
        return message;
    }

    @Nullable
    public MessageEntryItem getItem(String id) {
        // Only the first row of the result is used, and an empty result gives null.
        List<MessageEntryItem> result = getItems(FIELD_ID + " = ?", new String[]{String.valueOf(id)});
        return result.isEmpty() ? null : result.get(0);
    }

    private List<MessageEntryItem> getItems(@Nullable String selection, @Nullable String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getDatabase();
        List<MessageEntryItem> result = new ArrayList<MessageEntryItem>();
        // Null columns select every column, and null selection and args select every row; rows are
        // sorted by date descending so the newest entry comes first.
        Cursor cursor = db.query(TABLE, null, selection, selectionArgs, null, null, FIELD_DATE + " DESC");
        // The finally block closes the cursor even if building an entry throws partway through.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    result.add(createFromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }
}
