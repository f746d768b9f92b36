/*
 * Creates a SQLite database on first open with two tables, each filled in array order with integer
 * strings, and reads a table's values back in that order. onCreate runs only when the database
 * file does not exist yet. Later opens return whatever rows are stored. getRepeatIntervals and
 * getTalktimeIntervals both read through getValues.
 */
package com.ralvovo.call.id.number.prank.changer.generator.dialer.unlimited;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the choices of the settings lists: repeat intervals in minutes and talk times in
 * seconds, both stored as integer strings because the settings screen parses the picked one.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "fakecall.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_REPEAT = "repeat_interval";
    private static final String TABLE_TALKTIME = "talktime";
    private static final String COLUMN_VALUE = "value";
    /**
     * These arrays are written only by onCreate, so editing them changes nothing in a database
     * file that already exists.
     */
    private static final String[] REPEAT_INTERVALS = {"1", "2", "5", "10", "15", "30"};
    private static final String[] TALKTIMES = {"10", "15", "20", "30", "45"};

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each seed call creates its table and then inserts its rows, so both tables exist before
        // getValues can query them.
        seed(db, TABLE_REPEAT, REPEAT_INTERVALS);
        seed(db, TABLE_TALKTIME, TALKTIMES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void seed(SQLiteDatabase db, String table, String[] values) {
        // The autoincrementing _id records insertion order, which getValues sorts by.
        db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_VALUE + " TEXT NOT NULL)");
        for (String value : values) {
            ContentValues row = new ContentValues();
            row.put(COLUMN_VALUE, value);
            db.insert(table, null, row);
        }
    }

    public List<String> getRepeatIntervals() {
        return getValues(TABLE_REPEAT);
    }

    public List<String> getTalktimeIntervals() {
        return getValues(TABLE_TALKTIME);
    }

    private List<String> getValues(String table) {
        List<String> values = new ArrayList<String>();
        // Sorting by _id returns rows in the order of the seed array, for example "1", "2", "5"
        // first for repeat intervals. An empty table gives an empty list.
        Cursor cursor = getReadableDatabase().query(table, new String[]{COLUMN_VALUE},
                null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        } finally {
            // The finally block closes the cursor even when reading a row throws.
            cursor.close();
        }
        return values;
    }
}
