/*
 * Creates the SQLite schema for the beacon list and the door in/out log, and rebuilds it on
 * certain upgrades; BeaconDao reaches it through the static instance, which the caller must
 * assign.
 */
package beacon.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class BeaconDbHelper extends SQLiteOpenHelper {
    public static BeaconDbHelper instance;

    public BeaconDbHelper(Context context,
                          String name,
                          SQLiteDatabase.CursorFactory factory,
                          int version) {
        super(context, name, factory, version);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // uuid, name and ipaddr are NOT NULL, so an insert missing any of them fails;
        // SQLiteDatabase.insert reports that by returning -1 rather than throwing.
        db.execSQL(
                "CREATE TABLE ibeacon (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "uuid TEXT NOT NULL, " +
                        "major integer, " +
                        "minor integer, " +
                        "timestamp integer, " +
                        "name TEXT NOT NULL, " +
                        "ipaddr TEXT NOT NULL, " +
                        "id integer);");

        db.execSQL(
                "CREATE TABLE inout (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "inout_year integer NOT NULL, " +
                        "inout_month integer NOT NULL, " +
                        "inout_day integer NOT NULL, " +
                        "inout_hour integer NOT NULL, " +
                        "inout_minute integer NOT NULL, " +
                        "inout_door_name TEXT, " +
                        "inout_is_pass integer NOT NULL" +
                        ");");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an old version of 0 or 1 drops both tables, losing their rows, and recreates them;
        // upgrading from 1 to 2 rebuilds, while 2 to 3 leaves the schema as it was.
        switch (oldVersion) {
            case 0:
            case 1: {
                db.execSQL("DROP TABLE IF EXISTS ibeacon");
                db.execSQL("DROP TABLE IF EXISTS inout");

                onCreate(db);
            }
            break;

            default:
                break;
        }
    }
}
