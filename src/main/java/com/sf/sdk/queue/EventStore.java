/*
 * Keeps event JSON in one SQLite table per Table constant, each row tagged with the token of its
 * config. The dispatcher's cycle is: insert to queue an event and learn the backlog, fetch to get
 * a batch and the id of its last row, then, after a successful send, removeEvents with that id.
 * clear and expire drop rows by token or by age. Every method catches its own exceptions, logs
 * them, and answers -1 or null.
 */
package com.sf.sdk.queue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sf.sdk.common.log.Logger;
import com.sf.sdk.device.ServerClock;

import org.json.JSONObject;

/**
 * Persistent event queue of the pipeline: a SQLite database in the app's data folder, so stored
 * events outlive a restart until a successful send removes them. EventDispatcher locks on the
 * instance around every call.
 */
public class EventStore {

    private static final String DATABASE_NAME = "sf_analytics.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * The tables of the store; each holds rows of (token, data, created_at).
     */
    public enum Table {
        /**
         * The enum's name goes straight into SQL text, so it must stay a plain table identifier.
         */
        EVENTS("events");

        private final String name;

        Table(String name) {
            this.name = name;
        }
    }

    private static EventStore instance;

    private final SQLiteOpenHelper helper;
    private final int databaseLimit;

    /**
     * Synchronized so two first calls cannot build two helpers on the same file; the application
     * context keeps no activity alive.
     */
    public static synchronized EventStore getInstance(Context context) {
        if (instance == null) {
            instance = new EventStore(context.getApplicationContext());
        }
        return instance;
    }

    EventStore(Context context) {
        // The limit is read once here, so a later change in ServerClock does not reach this
        // instance.
        databaseLimit = ServerClock.getInstance(context).getDatabaseLimit();
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Table table : Table.values()) {
                    // AUTOINCREMENT keeps _id growing and never reuses a deleted id, which the
                    // fetch and removeEvents pair relies on.
                    db.execSQL("CREATE TABLE " + table.name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + " token TEXT NOT NULL, data TEXT NOT NULL, created_at INTEGER NOT NULL)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Returns the number of events now stored for the token, or -1 when the insert failed. At the
     * database limit the oldest rows of the table make room.
     */
    public int insert(JSONObject event, Table table, String token) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            // Counts every row of the table across all tokens and frees one slot below the limit;
            // e.g. with limit 1000 and 1000 rows, overflow is 1, the oldest row goes, and the
            // table holds 1000 again after the insert.
            long overflow = DatabaseUtils.queryNumEntries(db, table.name) - databaseLimit + 1;
            if (overflow > 0) {
                db.execSQL("DELETE FROM " + table.name + " WHERE _id IN (SELECT _id FROM " + table.name
                        + " ORDER BY _id LIMIT ?)", new Object[]{overflow});
            }
            ContentValues values = new ContentValues();
            values.put("token", token);
            values.put("data", event.toString());
            values.put("created_at", System.currentTimeMillis());
            if (db.insert(table.name, null, values) == -1) {
                return -1;
            }
            // The backlog returned counts only this token's rows, while the limit above applies to
            // the whole table.
            return count(db, table, token);
        } catch (Exception e) {
            Logger.e("SFSDK", "Analytics ==> Failed to store event: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Drops everything stored for the token.
     */
    public void clear(Table table, String token) {
        try {
            helper.getWritableDatabase().delete(table.name, "token = ?", new String[]{token});
        } catch (Exception e) {
            Logger.e("SFSDK", "Analytics ==> Failed to clear events: " + e.getMessage());
        }
    }

    /**
     * Deletes the events stored before cutoffMillis.
     */
    public void expire(long cutoffMillis, Table table) {
        try {
            // created_at holds the device time at insert, so the cutoff must come from the same
            // clock.
            helper.getWritableDatabase().delete(table.name, "created_at < ?",
                    new String[]{String.valueOf(cutoffMillis)});
        } catch (Exception e) {
            Logger.e("SFSDK", "Analytics ==> Failed to expire events: " + e.getMessage());
        }
    }

    /**
     * Returns null when nothing is stored for the token, else {id of the last event, JSON array
     * text of up to limit events, oldest first}.
     */
    public String[] fetch(Table table, String token, int limit) {
        // Ordering by _id with the row limit gives the oldest events first; try-with-resources
        // closes the cursor on every path.
        try (Cursor cursor = helper.getReadableDatabase().query(table.name, new String[]{"_id", "data"},
                "token = ?", new String[]{token}, null, null, "_id", String.valueOf(limit))) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            StringBuilder data = new StringBuilder("[");
            do {
                if (data.length() > 1) {
                    data.append(',');
                }
                // Stored texts are joined as they are, without parsing; e.g. rows 3 {"a":1} and 4
                // {"b":2} give {"4", "[{"a":1},{"b":2}]"}.
                data.append(cursor.getString(1));
            } while (cursor.moveToNext());
            // The last row of the batch has the largest id fetched; rows inserted after the fetch
            // get larger ids and survive the removeEvents that follows.
            cursor.moveToLast();
            return new String[]{cursor.getString(0), data.append(']').toString()};
        } catch (Exception e) {
            Logger.e("SFSDK", "Analytics ==> Failed to read events: " + e.getMessage());
            return null;
        }
    }

    /**
     * Deletes the token's events up to and including lastId and returns how many remain, or -1
     * on failure.
     */
    public int removeEvents(String lastId, Table table, String token) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            // Restricting to the token leaves in place other configs' rows, even those with
            // smaller ids.
            db.delete(table.name, "_id <= ? AND token = ?", new String[]{lastId, token});
            return count(db, table, token);
        } catch (Exception e) {
            Logger.e("SFSDK", "Analytics ==> Failed to remove events: " + e.getMessage());
            return -1;
        }
    }

    private static int count(SQLiteDatabase db, Table table, String token) {
        return (int) DatabaseUtils.queryNumEntries(db, table.name, "token = ?", new String[]{token});
    }
}
