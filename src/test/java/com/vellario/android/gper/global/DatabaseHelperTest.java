/*
 * Checks, against the app's real SQLite database, how the three schema calls of DatabaseHelper
 * treat rows. truncatDB leaves empty tables that still take new inserts, and dropDB followed by
 * createDB leaves empty tables. One ContentValues row goes into two tables so that both can be
 * counted after the wipe.
 */
package com.vellario.android.gper.global;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(GperTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Counts a table's rows. COUNT(*) always yields exactly one row, so moveToFirst needs no
     * check, and try-with-resources closes the cursor.
     */
    private static int count(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Withdrawal empties every table but keeps them; sign-up drops and recreates the schema. */
    @Test
    public void truncateKeepsTablesAndDropCreateRebuildsThem() {
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("group_sn", 7);
        row.put("usn", 1001);
        row.put("latitude", 37.5);
        row.put("longitude", 127.0);
        db.insert("location", null, row);
        db.insert("message", null, row);
        assertEquals(1, count(db, "location"));

        DatabaseHelper.truncatDB(db);
        assertEquals(0, count(db, "location"));
        assertEquals(0, count(db, "message"));
        db.insert("location", null, row);
        assertEquals(1, count(db, "location"));

        DatabaseHelper.dropDB(db);
        DatabaseHelper.createDB(db);
        assertEquals(0, count(db, "location"));
        assertEquals(0, count(db, "geofence_list"));
    }
}
