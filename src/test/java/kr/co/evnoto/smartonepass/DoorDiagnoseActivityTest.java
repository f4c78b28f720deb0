/*
 * Drives the door diagnosis screen end to end under Robolectric. Each test logs a home in, turns
 * Bluetooth on and starts the scan service, then reaches the screen through the door list's
 * diagnose button. Beacon adverts are injected with DoorBeacon, whose return the tests expect to
 * be 0 while no scan runs and 1 once one does. Door opens and log uploads are read back from what
 * StandIn recorded. Timing rests on idling the main looper for set spans, so the delays the screen
 * schedules run without real waiting.
 */
package kr.co.evnoto.smartonepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.api.LogArchiver;
import kr.co.evnoto.smartonepass.bluetooth.Beacon;
import kr.co.evnoto.smartonepass.bluetooth.ScanService;
import stubs.DoorBeacon;
import stubs.StandIn;

/**
 * The diagnosis as the door list opens it, with the scan service running (the splash starts it)
 * and the nearby-devices permissions granted.
 */
@RunWith(RobolectricTestRunner.class)
public class DoorDiagnoseActivityTest {
    /**
     * Application context, used to write a log line and to find the files directory that the
     * upload test reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void home() throws Exception {
        // The nickname "진단" is what mine() matches on, so opens logged for any other home are
        // ignored.
        Home.login("101", "1204", "진단");
        Home.bluetoothOn();
        // Started with start id 1 before any screen opens, so the service's own scan is already
        // under way when the diagnosis resumes; the first test's wait is measured from it.
        Robolectric.buildService(ScanService.class).create().startCommand(0, 1);
    }

    private DoorDiagnoseActivity open() {
        // The diagnosis is reached as a user reaches it: the door list is built first, and the
        // intent its diagnose button starts is used to build the screen.
        DoorListActivity doors = Robolectric.buildActivity(DoorListActivity.class).setup().get();
        return Robolectric.buildActivity(DoorDiagnoseActivity.class,
                DoorListActivityTest.tap(doors, R.id.setting_btn_diagnose, 1)).setup().get();
    }

    /** The open that the stand-in logged for this test's home (its nickname is "진단"), if any. */
    private static JsonObject mine() {
        for (JsonElement e : StandIn.opens())
            if (e.getAsJsonObject().get("alias").getAsString().equals("진단")) return e.getAsJsonObject();
        return null;
    }

    @Test
    public void doorRowShowsItsBeaconSignalAndItsButtonOpensTheDoor() {
        DoorDiagnoseActivity diagnose = open();
        ListView rows = diagnose.findViewById(R.id.diagnose_door_list);
        // The adapter is set only once the door list has loaded, so rows cannot be read before
        // this.
        Home.idleUntil(() -> rows.getAdapter() != null, 10000);
        // the scan starts 1 s after resume, or 1 s after the service scan that began has had 6 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        // A door advert at -60 dBm that one running scan picks up; the second door is never
        // advertised.
        assertEquals(1, DoorBeacon.advertise(Beacon.buildUuid("11010001", "0101", "0001", "10"), 1, 1, -60));

        // A ListView makes its child rows only during layout, so without an explicit measure and
        // layout getChildAt would return null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 2000);
        View row = rows.getChildAt(0);
        assertEquals("101동 1라인 현관", ((TextView) row.findViewById(R.id.beacon_name)).getText().toString());
        // The -60 dBm advert is shown with its label and value, while the second row, which got no
        // advert, shows the no-signal text.
        assertEquals("좋음(-60dBm)", ((TextView) row.findViewById(R.id.beacon_signal_txt)).getText().toString());
        assertEquals("신호없음", ((TextView) rows.getChildAt(1).findViewById(R.id.beacon_signal_txt)).getText().toString());

        View open = row.findViewById(R.id.door_open_area);
        assertTrue(open.isEnabled());
        open.performClick();
        Home.idleUntil(() -> mine() != null, 10000);
        assertEquals(1, mine().get("door").getAsInt());
        // The identifier is the logged-in home's dong and ho, 101 and 1204, joined by a slash.
        assertEquals("101/1204", mine().get("identifier").getAsString());
        // The button text changes only after the open's reply, so it is polled rather than read at
        // once.
        Home.idleUntil(() -> "문열림".contentEquals(((TextView) row.findViewById(R.id.door_open_btn)).getText()), 10000);
        assertEquals("문열림", ((TextView) row.findViewById(R.id.door_open_btn)).getText().toString());

        // the screen's other listener: the diagnosis criteria in a one-button popup
        diagnose.findViewById(R.id.diagnose_rule_btn).performClick();
        Intent popup = shadowOf(diagnose).getNextStartedActivity();
        assertEquals(5, popup.getIntExtra("popup_mode", 0));
        // The popup's body is the rules string from the app's resources, not text built by the
        // screen.
        assertEquals(diagnose.getString(R.string.diagnose_rule_text), popup.getStringExtra("popup_body_text"));

        // a later door-list reply lists each door still once
        diagnose.updateHandler.sendEmptyMessage(20);
        // Runs the handler message; a reply that appended rather than replaced would leave 4 rows
        // instead of 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows.getAdapter().getCount());
    }

    @Test
    public void withBluetoothOffNoScanStartsUntilItIsOnAndTheResetIsTapped() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false); // and no scanning while off: no scanner
        // Scanning must be unavailable as well as the adapter off, or a scanner could still exist
        // while Bluetooth is off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        DoorDiagnoseActivity diagnose = open();
        // 7 s is past the delayed scan start, so any scan the screen would start on its own has
        // had its chance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        diagnose.findViewById(R.id.door_diagnose_reset_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        String door = Beacon.buildUuid("11010001", "0101", "0001", "10");
        // With Bluetooth still off the reset starts nothing, so no scan sees the advert.
        assertEquals(0, DoorBeacon.advertise(door, 1, 1, -60));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Only the reset is tapped again and the screen is not reopened, so the scan that now sees
        // the advert is one the reset started.
        diagnose.findViewById(R.id.door_diagnose_reset_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, DoorBeacon.advertise(door, 1, 1, -60));
    }

    @Test
    public void openingUploadsTheZippedDayLog() {
        // A log line is written first so the log folder holds a file for the screen to zip.
        LogArchiver.writeLog(app, "진단 전 기록", "DoorDiagnose", null);
        File logs = new File(app.getFilesDir(), "logging");
        // The folder is polled for up to 5 s rather than read at once, until the written file
        // shows up.
        Home.idleUntil(() -> logs.list() != null && logs.list().length > 0, 5000);
        // Uploads from earlier in the run are counted, so get(before) below is the first one this
        // opening caused.
        int before = StandIn.uploads().size();
        open();
        Home.idleUntil(() -> StandIn.uploads().size() > before, 10000);
        JsonObject upload = StandIn.uploads().get(before).getAsJsonObject();
        // Site, dong and ho of the upload are joined so they can be compared with the logged-in
        // home in one assertion.
        assertEquals("11010001/101/1204", upload.get("site").getAsString() + "/" + upload.get("dong").getAsString()
                + "/" + upload.get("ho").getAsString());
        assertTrue(upload.get("filename").getAsString().endsWith(".zip"));
        JsonArray entries = upload.getAsJsonArray("entries");
        // The zip's first entry is named as the first file the log folder lists.
        assertEquals(logs.list()[0], entries.get(0).getAsString());
    }
}
