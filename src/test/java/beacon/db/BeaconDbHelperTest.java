/*
 * Builds the beacon database with BeaconDbHelper at version 2 and checks that both the ibeacon and
 * inout tables exist. It then runs onUpgrade from version 1 on a database whose inout table holds
 * a row, and expects both tables back and empty.
 */
package beacon.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconDbHelperTest {

    private static String tables(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        // The table names are query parameters, and ORDER BY name fixes the output as "ibeacon
        // inout".
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type=? AND name IN (?,?) ORDER BY name", new String[]{"table", "ibeacon", "inout"})) {
            while (c.moveToNext()) sb.append(c.getString(0)).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void createsBothTablesAtVersion2AndRebuildsThemFromVersion1() {
        BeaconDbHelper helper = new BeaconDbHelper(RuntimeEnvironment.getApplication(), "ibeacon.db", null, 2);
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(2, db.getVersion());
        assertEquals("ibeacon inout", tables(db));

        // One inout row goes in first so that the count of zero after the upgrade shows the table
        // was rebuilt, not just kept.
        db.execSQL("INSERT INTO inout (inout_year, inout_month, inout_day, inout_hour, inout_minute, inout_door_name, inout_is_pass) VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{2026, 12, 16, 9, 30, "A", 1});
        // onUpgrade is called directly on the open version-2 database instead of through a version
        // change.
        helper.onUpgrade(db, 1, 2);
        assertEquals("ibeacon inout", tables(db));
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM inout", null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
        helper.close();
    }
}
