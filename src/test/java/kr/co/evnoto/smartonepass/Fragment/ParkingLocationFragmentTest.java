/*
 * Tests the parking section: a car picked in a popup, that car's id advertised over BLE from
 * AdvertiserService for a fixed time, then the car's parking record from the site shown in a popup
 * and on the parking screen. The answer() helper stands in for a user on each popup the screen
 * asks for. The main looper is idled for exact spans to check when the advertiser stops and when a
 * queued scan is dropped.
 */
package kr.co.evnoto.smartonepass.Fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.time.Duration;

import kr.co.evnoto.smartonepass.Home;
import kr.co.evnoto.smartonepass.MainActivity;
import kr.co.evnoto.smartonepass.ParkingLocationActivity;
import kr.co.evnoto.smartonepass.PopupActivity;
import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.bluetooth.AdvertiserService;

/** Parking (section 2): the car id sent over BLE, then the car's parking record from the site. */
@RunWith(RobolectricTestRunner.class)
public class ParkingLocationFragmentTest {

    /** Opens the popup host asked for, taps the given views in it, and hands its result back. */
    private static PopupActivity answer(Activity host, int... taps) {
        // The next request started for a result is taken; with none queued this is null and the
        // build below fails.
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, asked.intent).setup().get();
        for (int t : taps) popup.findViewById(t).performClick();
        // Robolectric does not deliver the popup's result on its own, so its code and intent are
        // passed back to the host.
        shadowOf(host).receiveResult(asked.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        return popup;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void advertisesThePickedCarUntilItsTimeThenShowsThatCarsParkingRecord() throws Exception {
        Home.login("101", "1203", "집");
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // Bluetooth, location and the three nearby-device permissions are all set up before the
        // screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_parking).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btnQR).performClick();
        // The third car is picked and confirmed, and the screen then shows its id.
        answer(main, R.id.button_car_3, R.id.popup_ok_button);
        assertEquals("CAR-003", text(main.getWindow().getDecorView(), R.id.qr_car_id));

        main.findViewById(R.id.startAdvertiserButton).performClick();
        // The service is built from the intent the button started, and its start command sets it
        // running.
        ServiceController<AdvertiserService> service = Robolectric.buildService(AdvertiserService.class,
                shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        ShadowBluetoothLeAdvertiser air = shadowOf(adapter.getBluetoothLeAdvertiser());
        // The manufacturer data under key 0x004C is a single byte, 3, the number of the picked
        // car.
        assertArrayEquals(new byte[]{3}, air.getLastAdvertisingData().getManufacturerSpecificData().get(0x004C));
        assertEquals(1, air.getAdvertisementRequestCount());
        // 1999 ms after the start the service is still running and 1 ms later it has stopped
        // itself, so the advertising lasts exactly 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Destroying the service withdraws the advertisement, leaving no request.
        assertEquals(0, air.getAdvertisementRequestCount());

        answer(main, R.id.popup_ok_button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // After the end popup is answered and 2 s have passed, the record popup is waited on for
        // up to 10 s.
        Home.idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 10000);
        PopupActivity record = answer(main, R.id.popup_ok_button);
        // The record popup names the parking spot, and its OK opens the parking screen.
        assertEquals(12, record.getIntent().getIntExtra("popup_mode", 0));
        assertTrue(text(record.getWindow().getDecorView(), R.id.popup_body_text).contains("지하 2층 B-14"));
        assertEquals(ParkingLocationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingRightAfterTheEndPopupDropsItsQueuedLogin() throws Exception {
        Home.login("101", "1203", "집");
        Home.bluetoothOn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_parking).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is held so its handler and runnable can still be checked after it is left.
        ParkingLocationFragment parking = (ParkingLocationFragment) main.getSupportFragmentManager().findFragmentById(R.id.body);
        main.findViewById(R.id.startAdvertiserButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        answer(main, R.id.popup_ok_button);
        // Answering the end popup queues the start of a scan on the fragment's handler.
        assertTrue(parking.handler.hasCallbacks(parking.startScanRunnable));

        main.findViewById(R.id.menu_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving for the home section removes that queued runnable, so no scan starts after the
        // fragment is gone.
        assertFalse(parking.handler.hasCallbacks(parking.startScanRunnable));
    }

    @Test
    public void theParkingScreenListsTheHomesRecord() throws Exception {
        Home.login("101", "1203", "집");
        // The parking screen is opened directly, without the advertising step.
        ParkingLocationActivity screen = Robolectric.buildActivity(ParkingLocationActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.parking_list_view);
        Home.idleUntil(() -> list.getVisibility() == View.VISIBLE, 10000);
        // One record for the home, shown as car id, time and place.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("CAR-003 2024-05-02 08시12분 지하 2층 B-14", text(row, R.id.text_view_car) + " "
                + text(row, R.id.text_view_time) + " " + text(row, R.id.text_view_location));
    }
}
