/*
 * Runs ScanService under Robolectric and checks what it does when door beacons are advertised.
 * seen advertises one beacon and advances the main looper through one round, so opened and inout
 * can then read the doors StandIn opened for this device and the pass log the app stored.
 * Door-open windows are written straight to preferences as the settings screen would. The tests
 * cover automatic opens, unknown beacons and closed windows, the home screen's button, and restart
 * through the alarm.
 */
package kr.co.evnoto.smartonepass.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.api.PrefsStore;
import beacon.db.BeaconDao;
import beacon.db.BeaconDbHelper;
import kr.co.evnoto.smartonepass.Data.TimeSettingItem;
import kr.co.evnoto.smartonepass.Home;
import kr.co.evnoto.smartonepass.MainActivity;
import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.RestartService.RestartService;
import kr.co.evnoto.smartonepass.TestSmartOnePassApplication;
import stubs.DoorBeacon;
import stubs.StandIn;

/**
 * The scan loop as Splash starts it, with Bluetooth on and its permissions granted (location is on
 * and the geofence/movement gates are open by default here), and the home screen over it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ScanService> service;

    @Before
    public void bluetoothOnAndAllowed() {
        Home.bluetoothOn();
    }

    @After
    public void destroyScanService() { // its statics outlive the test
        if (service != null) service.destroy();
    }

    private ServiceController<ScanService> startScanService() {
        // Assigning service as it returns means every service started through here is destroyed
        // after the test.
        return service = Robolectric.buildService(ScanService.class, new Intent(app, ScanService.class)).create().startCommand(0, 1);
    }

    private static String door(String dong, String lobby) {
        // Every door UUID here uses the login site and the last part "10"; only dong and lobby
        // vary. For example, door("0101", "0001") is the beacon that opens door 1 in the first
        // test.
        return Beacon.buildUuid(Home.SITE, dong, lobby, "10");
    }

    /** The beacon is seen during a scan; the loop's stop flushes it and the next scan starts. */
    private static void seen(String uuid) {
        // advertise must return 1 before time is advanced; the beacon is sent with major 1, minor
        // 1 and RSSI -60.
        assertEquals(1, DoorBeacon.advertise(uuid, 1, 1, -60));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScanService.loopIntervalMs + ScanService.scanStopDelayMs));
    }

    /** Doors the stand-in opened for this device (its nickname is the device id). */
    private static List<Integer> opened() {
        List<Integer> doors = new ArrayList<>();
        for (JsonElement e : StandIn.opens())
            if (e.getAsJsonObject().get("alias").getAsString().equals(TestSmartOnePassApplication.deviceId))
                doors.add(e.getAsJsonObject().get("door").getAsInt());
        return doors;
    }

    private static String inout() {
        StringBuilder rows = new StringBuilder();
        // Holding BeaconDao.class keeps the app's own database calls from closing the database
        // while this query reads it.
        synchronized (BeaconDao.class) { // as BeaconDao's own methods, which close the shared database
            SQLiteDatabase db = BeaconDbHelper.instance.getReadableDatabase();
            try (Cursor c = db.rawQuery("SELECT inout_door_name, inout_is_pass FROM inout", null)) {
                while (c.moveToNext()) rows.append(c.getString(0)).append(c.getInt(1) == 1 ? " PASS;" : " FAIL;");
            }
            db.close();
        }
        return rows.toString();
    }

    /** Door-open windows as TimeSettingFragment2 stores them. */
    private static void windows(TimeSettingItem... items) {
        // Stored as a Gson JSON array under time_setting, replacing any windows written before.
        PrefsStore.putString("time_setting", new Gson().toJson(Arrays.asList(items)));
    }

    private static TimeSettingItem hourFromNow(int hours) {
        // This wraps past midnight: at 22h, hourFromNow(12) gives (22 + 12) % 24 = 10, the window
        // 10:00 to 10:59. hourFromNow(0) is the current hour.
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + hours) % 24;
        return new TimeSettingItem(hour, 0, hour, 59);
    }

    @Test
    public void aRegisteredPhoneNearAStoredDoorOpensItByItself() throws Exception {
        Home.login("101", "1203", TestSmartOnePassApplication.deviceId);
        ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
        bluetooth.setEnabled(false); // off while the loop starts, with no scanning while off: no scanner yet
        // With BLE scanning while disabled also turned off, the first scan can only come after
        // Bluetooth is switched on below.
        bluetooth.setBleScanAlwaysAvailable(false);
        startScanService();
        bluetooth.setEnabled(true); // the loop's next round scans
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScanService.loopIntervalMs + ScanService.scanStopDelayMs));

        seen(door("0101", "0001"));
        Home.idleUntil(() -> !inout().isEmpty(), 10000);
        // Exactly one open, for door 1, and one PASS row for it.
        assertEquals(List.of(1), opened());
        assertEquals("101동 1라인 현관 PASS;", inout());
    }

    @Test
    public void anUnknownBeaconOrATimeOutsideTheStoredWindowsOpensNothing() throws Exception {
        Home.login("101", "1203", TestSmartOnePassApplication.deviceId);
        startScanService();

        // The dong 0109 beacon is unknown, and door 1 is then seen with only a window 12 hours
        // away, so neither may open anything.
        seen(door("0109", "0001"));
        windows(hourFromNow(12));
        seen(door("0101", "0001"));

        // Inside a window door 2 opens; an open sent before it (door 1, or the unknown beacon) would be logged first.
        windows(hourFromNow(12), hourFromNow(0));
        seen(door("0101", "0002"));
        Home.idleUntil(() -> !inout().isEmpty(), 10000);
        assertEquals(List.of(2), opened());
        assertEquals("101동 2라인 현관 PASS;", inout());
    }

    @Test
    public void theHomeScreenShowsTheSeenDoorOpensItAndShowsARefusal() throws Exception {
        Home.login("101", "1203", TestSmartOnePassApplication.deviceId);
        windows(hourFromNow(12)); // the loop itself opens nothing now; the button still does
        // A beacon from a different site is stored locally, so the scan can match and name it
        // while the server refuses to open it.
        BeaconDao.insertBeacon(new Beacon(Beacon.buildUuid("41130002", "0201", "0001", "10"), 1, 1, 0, "201동 현관", "10.2.201.11", 11));
        startScanService();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        TextView doorName = main.findViewById(R.id.txt_door_name);
        View open = main.findViewById(R.id.btn_open_door);
        // layout_registered being visible confirms the home screen shows its logged-in layout
        // before any beacon is seen.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_registered).getVisibility());

        seen(door("0101", "0002"));
        assertEquals("101동 2라인 현관", doorName.getText().toString());
        assertEquals(View.VISIBLE, open.getVisibility());
        open.performClick();
        Home.idleUntil(() -> !inout().isEmpty(), 10000);
        assertEquals(List.of(2), opened());
        assertEquals("101동 2라인 현관 PASS;", inout());

        seen(Beacon.buildUuid("41130002", "0201", "0001", "10"));
        assertEquals("201동 현관", doorName.getText().toString());
        open.performClick();
        Home.idleUntil(() -> ShadowToast.showedToast("이 단지에 없는 출입문입니다."), 10000);
        assertTrue(ShadowToast.showedToast("이 단지에 없는 출입문입니다."));
        // The refusal is logged as a FAIL row after the earlier PASS.
        assertEquals("101동 2라인 현관 PASS;201동 현관 FAIL;", inout());
        screen.pause();
    }

    @Test
    public void aDestroyedLoopRestartsThroughTheAlarmButAStoppedOneDoesNot() throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // A start carrying the RECEIVER_STOP_RESEND_SERVICE action, followed by destroy, must
        // leave no alarm scheduled.
        startScanService().withIntent(new Intent("kr.co.evnoto.smartonepass.RECEIVER_STOP_RESEND_SERVICE")).startCommand(0, 2).destroy();
        assertNull(alarms.peekNextScheduledAlarm());

        // A plain destroy must schedule an alarm. service is cleared because this one is already
        // destroyed, and the started-services record is cleared so the next read is the one the
        // alarm caused.
        startScanService().destroy();
        service = null;
        shadowOf(app).clearStartedServices();
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(RestartService.class.getName(), restart.getComponent().getClassName());
        // Sending the alarm's PendingIntent must start RestartService, which in turn must start
        // ScanService.
        Robolectric.buildService(RestartService.class, restart).create().startCommand(0, 1);
        assertEquals(ScanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
