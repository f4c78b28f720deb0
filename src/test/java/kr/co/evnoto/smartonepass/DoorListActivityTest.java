/*
 * Tests the door list opened from the main screen's scan button after a login. It covers the list
 * of site doors and its reload, and the check that holds the diagnosis back until the
 * nearby-devices permissions are granted. The shared tap helper is also what the diagnosis tests
 * use to reach their screen.
 */
package kr.co.evnoto.smartonepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The door list as the home tab's scan button opens it, after the home's login. */
@RunWith(RobolectricTestRunner.class)
public class DoorListActivityTest {
    private DoorListActivity doors;

    /** Taps the view (taps times) and returns the screen it started. */
    static Intent tap(Activity a, int id, int taps) {
        // Each tap is a click and the started intents queue up; only the first queued one is
        // returned, or null when the taps started nothing.
        for (int i = 0; i < taps; i++) a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Before
    public void openFromHome() throws Exception {
        Home.login("101", "1203", "문목록");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The door list is built from the intent the scan button starts, not from a bare intent.
        doors = Robolectric.buildActivity(DoorListActivity.class, tap(main, R.id.scan, 1)).setup().get();
    }

    @Test
    public void listsTheSiteDoorsWithTheCountAndReloads() {
        ListView list = doors.findViewById(R.id.door_list_view);
        Home.idleUntil(() -> list.getAdapter() != null, 10000);
        // Two doors, listed in order, with the count line reading the same number.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("101동 1라인 현관", list.getAdapter().getItem(0));
        assertEquals("101동 2라인 현관", list.getAdapter().getItem(1));
        assertEquals("스마트 도어 2개", ((TextView) doors.findViewById(R.id.door_count_view)).getText().toString());

        ListAdapter first = list.getAdapter();
        // The header's reset button reloads the list; a new adapter object shows the reload really
        // happened, and its count is still 2.
        doors.findViewById(R.id.header_button_init).performClick();
        Home.idleUntil(() -> list.getAdapter() != first, 10000);
        assertNotSame(first, list.getAdapter());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void diagnosisWaitsForTheNearbyDevicesPermissions() {
        // Without the permissions the tap opens a popup instead of the diagnosis.
        Intent popup = tap(doors, R.id.setting_btn_diagnose, 1);
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(2, popup.getIntExtra("popup_mode", 0));
        // Answering it OK sends the user to the app's details page in system settings.
        shadowOf(doors).receiveResult(popup, Activity.RESULT_OK, null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(doors).getNextStartedActivity().getAction());

        // Once the three Bluetooth permissions are granted, the same single tap goes straight to
        // the diagnosis.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        assertEquals(DoorDiagnoseActivity.class.getName(),
                tap(doors, R.id.setting_btn_diagnose, 1).getComponent().getClassName());
    }
}
