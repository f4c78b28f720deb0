/*
 * Reads and writes the ibeacon and inout tables through the shared BeaconDbHelper.instance, which
 * must be set before any call or each method throws. Beacons are stored with an upper-cased UUID
 * and read back into Beacon objects, and in/out events are stored one row each. All methods are
 * static and synchronized on the class, so calls from different threads run one at a time.
 */
package beacon.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import java.util.ArrayList;

import kr.co.evnoto.smartonepass.bluetooth.Beacon;

public final class BeaconDao {

    public static BeaconDao instance;

    /**
     * Order matters: the readers fetch values by position, so index 1 is uuid, 2 major, 3 minor, 5
     * name, 6 ipaddr and 7 id; timestamp at 4 is fetched but not read.
     */
    public static final String[] BEACON_COLUMNS = {
            "_id",
            "uuid",
            "major",
            "minor",
            "timestamp",
            "name",
            "ipaddr",
            "id"
    };

    public static final String[] INOUT_COLUMNS = {
            "_id",
            "inout_year",
            "inout_month",
            "inout_day",
            "inout_hour",
            "inout_minute",
            "inout_door_name",
            "inout_is_pass"
    };


    public synchronized static ArrayList<Beacon> getAllBeacons() {
        final SQLiteDatabase db = BeaconDbHelper.instance.getReadableDatabase();

        final ArrayList<Beacon> beacons = new ArrayList<>();
        final Cursor cursor = db.query("ibeacon",
                BEACON_COLUMNS,
                null,
                null,
                null,
                null,
                null);
        // moveToFirst returns false on an empty table, which skips the loop and yields an empty
        // list.
        if (cursor.moveToFirst()) {
            do {
                // Upper-cased on read as on write, so each returned UUID is in the case that
                // findBeaconByUuid searches with.
                final String uuid = cursor.getString(1).toUpperCase();
                final int major = cursor.getInt(2);
                final int minor = cursor.getInt(3);
                final String name = cursor.getString(5);
                final String ip = cursor.getString(6);
                final int id = cursor.getInt(7);
                // The fourth argument is the fixed value -999 for every beacon loaded from the
                // table.
                final Beacon beacon = new Beacon(uuid, major, minor, -999, name, ip, id);
                beacons.add(beacon);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return beacons;
    }

    public synchronized static Beacon findBeaconByUuid(String uuid) {
        final SQLiteDatabase db = BeaconDbHelper.instance.getReadableDatabase();

        final String whereClause = "uuid == ?";
        // The argument is upper-cased to match the stored form, so a lower-case UUID still finds
        // its row; a null uuid throws here.
        final String[] whereArgs = {uuid.toUpperCase()};

        Beacon result = null;
        final Cursor cursor = db.query("ibeacon",
                BEACON_COLUMNS,
                whereClause,
                whereArgs,
                null,
                null,
                null);

        if (cursor != null) {
            // With duplicate rows for one UUID only the first returned row is used; no match
            // leaves result null.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                final String uuid0 = cursor.getString(1).toUpperCase();
                final int major = cursor.getInt(2);
                final int minor = cursor.getInt(3);
                final String name = cursor.getString(5);
                final String ip = cursor.getString(6);
                final int id = cursor.getInt(7);
                result = new Beacon(uuid0, major, minor, -999, name, ip, id);
            }

            cursor.close();
        }

        db.close();
        return result;
    }

    public synchronized static void insertBeacon(Beacon beacon) {
        final SQLiteDatabase db = BeaconDbHelper.instance.getWritableDatabase();

        final ContentValues cv = new ContentValues();
        cv.put("uuid", beacon.getUuid().toString().toUpperCase());
        cv.put("major", beacon.getMajor());
        cv.put("minor", beacon.getMinor());
        // Stores milliseconds since boot, not wall-clock time, so the value starts over when the
        // device restarts.
        cv.put("timestamp", SystemClock.elapsedRealtime());
        cv.put("name", beacon.getName());
        cv.put("ipaddr", beacon.getIpAddr());
        cv.put("id", beacon.getNewId());
        db.insert("ibeacon", null, cv);

        db.close();
    }

    public synchronized static void insertInoutRecord(InoutRecord item) {
        final SQLiteDatabase db = BeaconDbHelper.instance.getWritableDatabase();

        final ContentValues cv = new ContentValues();
        cv.put("inout_year", item.year);
        cv.put("inout_month", item.month);
        cv.put("inout_day", item.day);
        cv.put("inout_hour", item.hour);
        cv.put("inout_minute", item.minute);
        cv.put("inout_door_name", item.doorName);
        // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false.
        cv.put("inout_is_pass", item.isPass ? 1 : 0);
        db.insert("inout", null, cv);

        db.close();
    }

    public synchronized static void deleteAllBeacons() {
        final SQLiteDatabase db = BeaconDbHelper.instance.getWritableDatabase();

        final String whereClause = null;
        final String[] whereArgs = null;

        // A null where clause and null arguments delete every row of ibeacon; the inout table is
        // not touched.
        db.delete("ibeacon", whereClause, whereArgs);

        db.close();
    }

}
