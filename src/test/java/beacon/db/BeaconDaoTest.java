/*
 * Round-trips BeaconDao's two tables: door rows inserted from Beacon objects are found by UUID,
 * listed and deleted, and inout records come back in insertion order. inoutRows is public and
 * static, so HttpApiTest reads the inout table with the same format.
 */
package beacon.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kr.co.evnoto.smartonepass.bluetooth.Beacon;

@RunWith(RobolectricTestRunner.class)
public class BeaconDaoTest {

    /** The `inout` rows as InoutListFragment reads them: "y-m-d h:m door name/is_pass". */
    public static List<String> inoutRows() {
        List<String> rows = new ArrayList<>();
        // The query runs under the BeaconDao class lock, and try-with-resources closes the cursor
        // before the lock is released.
        synchronized (BeaconDao.class) {
            try (Cursor c = BeaconDbHelper.instance.getReadableDatabase().query("inout", BeaconDao.INOUT_COLUMNS, null, null, null, null, null)) {
                // Column 0 is skipped. Columns 1 to 7 give year, month, day, hour, minute, door
                // name and is_pass, e.g. "2026-3-5 8:7 101동 1라인 현관/1".
                while (c.moveToNext())
                    rows.add(c.getInt(1) + "-" + c.getInt(2) + "-" + c.getInt(3) + " " + c.getInt(4) + ":" + c.getInt(5) + " " + c.getString(6) + "/" + c.getInt(7));
            }
        }
        return rows;
    }

    @Test
    public void storesDoorsAndInoutRecordsAndReadsThemBack() {
        BeaconDao.insertBeacon(new Beacon("11010001-0101-0001-1000-000000000000", 1, 1, 0, "101동 1라인 현관", "10.1.101.11", 1));
        BeaconDao.insertBeacon(new Beacon("11010001-0101-0002-1000-000000000000", 1, 1, 0, "101동 2라인 현관", "10.1.101.12", 2));
        // The lookup uses the lower-case UUID of an upper-case row, so the lookup must ignore
        // case.
        Beacon door = BeaconDao.findBeaconByUuid("11010001-0101-0002-1000-000000000000".toLowerCase());
        assertEquals("101동 2라인 현관 10.1.101.12 doors/2", door.getName() + " " + door.getIpAddr() + " " + door.getRequestBody());
        assertEquals(2, BeaconDao.getAllBeacons().size());
        BeaconDao.deleteAllBeacons();
        assertEquals(0, BeaconDao.getAllBeacons().size());
        // After deleteAllBeacons a lookup returns null rather than a stale row.
        assertNull(BeaconDao.findBeaconByUuid("11010001-0101-0002-1000-000000000000"));

        BeaconDao.insertInoutRecord(new InoutRecord(2026, 3, 5, 8, 7, "101동 1라인 현관", true, 2));
        BeaconDao.insertInoutRecord(new InoutRecord(2026, 3, 5, 8, 9, "101동 2라인 현관", false, 2));
        // true is stored as 1 and false as 0. The last constructor argument, 2, is not part of the
        // row text.
        assertEquals(List.of("2026-3-5 8:7 101동 1라인 현관/1", "2026-3-5 8:9 101동 2라인 현관/0"), inoutRows());
    }
}
