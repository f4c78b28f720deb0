/*
 * Exercises TestBeaconActivity, reached from a home screen logged in at dong 102 with Bluetooth
 * on. Before each test the device logs in, MainActivity is built, and the screen is built from the
 * intent that three panel taps produce. One test covers the beacon form's validation, duplicate
 * refusal, list rows with live scan data, and deletion; the other covers the tuning form.
 */
package kr.co.evnoto.smartonepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.api.PrefsStore;
import beacon.db.BeaconDao;
import kr.co.evnoto.smartonepass.bluetooth.ScanService;
import stubs.DoorBeacon;

/** The hidden beacon test screen, opened by three taps on the home panel. */
@RunWith(RobolectricTestRunner.class)
public class TestBeaconActivityTest {
    /**
     * This is the UUID the form builds from the parts entered below. Part2 "101" becomes "0101",
     * part3 "9" becomes "0009", and part4 "10" gives the last two groups after part1 "11010001".
     */
    private static final String TEST_UUID = "11010001-0101-0009-1000-000000000000";
    private TestBeaconActivity screen;

    @Before
    public void openFromHome() throws Exception {
        Home.login("102", "501", "시험");
        Home.bluetoothOn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = Robolectric.buildActivity(TestBeaconActivity.class, DoorListActivityTest.tap(main, R.id.panelHome, 3)).setup().get();
    }

    private void fill(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private View row(int i) {
        ListView list = screen.findViewById(R.id.listview_beacons);
        // A ListView creates no child rows until it is measured and laid out. Fixing it at 1000 by
        // 3000 px gives room for both rows, so getChildAt(i) is row i.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list.getChildAt(i);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void addsATestBeaconRefusesBadOnesListsItWithLiveSignalAndDeletesIt() {
        ListView list = screen.findViewById(R.id.listview_beacons);
        assertEquals(1, list.getAdapter().getCount()); // door 3 of dong 102
        screen.findViewById(R.id.mButton_changeBeaconSettingVisibility).performClick();
        fill(R.id.mEditText_uuidPart1, "123456789"); // nine digits: no UUID
        fill(R.id.mEditText_uuidPart2, "101");
        fill(R.id.mEditText_uuidPart3, "9");
        fill(R.id.mEditText_uuidPart4, "10");
        fill(R.id.mEditText_major, "2");
        fill(R.id.mEditText_minor, "3");
        screen.findViewById(R.id.mButton_insertBeacon).performClick();
        // A refused UUID sets an error on the first part field and stores nothing, so the count
        // stays at the one door.
        assertNotNull(((EditText) screen.findViewById(R.id.mEditText_uuidPart1)).getError());
        assertEquals(1, BeaconDao.getAllBeacons().size());

        fill(R.id.mEditText_uuidPart1, "11010001");
        fill(R.id.mEditText_uuidPart2, ""); // an empty part: no UUID either, and the screen stays
        ((EditText) screen.findViewById(R.id.mEditText_uuidPart1)).setError(null);
        screen.findViewById(R.id.mButton_insertBeacon).performClick();
        assertNotNull(((EditText) screen.findViewById(R.id.mEditText_uuidPart1)).getError());
        assertEquals(1, BeaconDao.getAllBeacons().size());

        fill(R.id.mEditText_uuidPart2, "101");
        screen.findViewById(R.id.mButton_insertBeacon).performClick();
        fill(R.id.mEditText_major, "7");
        // Only major changed, so the UUID matches the stored test beacon and this insert is
        // refused; the row keeps major 2 from the first insert.
        screen.findViewById(R.id.mButton_insertBeacon).performClick(); // same UUID again: refused
        assertEquals(2, BeaconDao.getAllBeacons().size());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(TEST_UUID, text(row(1), R.id.mTextView_uuid));
        assertEquals("Maj:2", text(row(1), R.id.mTextView_major));

        Robolectric.buildService(ScanService.class).create().startCommand(0, 1);
        // The running ScanService gets an advertisement of the test beacon at RSSI -70. After the
        // looper idles, row 1 shows that value and its status, while row 0, not advertised, shows
        // a different status.
        DoorBeacon.advertise(TEST_UUID, 2, 3, -70);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rssi:-70", text(row(1), R.id.mTextView_rssi));
        assertEquals("가까움", text(row(1), R.id.mTextView_status));
        assertEquals("아웃", text(row(0), R.id.mTextView_status));

        // The row's delete removes both the list entry and the stored beacon.
        row(1).findViewById(R.id.mButton_delete).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertNull(BeaconDao.findBeaconByUuid(TEST_UUID));
    }

    @Test
    public void storesTheTuningValuesAndDropsTheSession() {
        screen.findViewById(R.id.mButton_changeCustomSettingVisibility).performClick();
        assertEquals("-90", ((EditText) screen.findViewById(R.id.mEditText_rssiNear)).getText().toString());
        fill(R.id.mEditText_scanningTime, ""); // a cleared field: refused, the session and the panel stay
        screen.findViewById(R.id.mButton_insertCustomSetting).performClick();
        // login_valley_code still holding the site is how the test sees that the session was kept.
        assertEquals(Home.SITE, PrefsStore.getString("login_valley_code", ""));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mView_customSetting).getVisibility());

        fill(R.id.mEditText_rssiNear, "-77");
        fill(R.id.mEditText_scanningTime, "4000");
        // A valid save stores both values as ints, sets login_valley_code to the all-zero code the
        // test checks, and hides the panel.
        screen.findViewById(R.id.mButton_insertCustomSetting).performClick();
        assertEquals(-77, PrefsStore.getInt(0, "rssi_near"));
        assertEquals(4000, PrefsStore.getInt(0, "scanning_time"));
        assertEquals("00000000", PrefsStore.getString("login_valley_code", ""));
        assertEquals(View.GONE, screen.findViewById(R.id.mView_customSetting).getVisibility());
    }
}
