/*
 * Tests the settings screen reached from the drawer. Each switch, seek bar and spinner writes its
 * preference through PrefsStore, and the time-window sheet stores door-open windows that do not
 * overlap as a JSON array. The helpers open the settings, raise the add sheet, set its two pickers
 * and confirm it. Each UI step is followed by idling the main looper, so fragment transactions and
 * posted work finish before the preferences are read.
 */
package kr.co.evnoto.smartonepass.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.AdvertiseSettings;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.api.PrefsStore;
import kr.co.evnoto.smartonepass.CheckPassLockActivity;
import kr.co.evnoto.smartonepass.Home;
import kr.co.evnoto.smartonepass.MainActivity;
import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.bluetooth.ScanService;
import kr.co.evnoto.smartonepass.view.IntervalTimePicker;

/** The settings screen as the drawer opens it, and its door-open time windows. */
@RunWith(RobolectricTestRunner.class)
public class AlarmFragmentTest {

    /** A logged-in home; ScanService created as Splash's startNextScreen does; the drawer's settings entry. */
    private static MainActivity openSettings() throws Exception {
        Home.login("101", "1204", "kim");
        Robolectric.buildService(ScanService.class).create();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_alarm).performClick();
        // The drawer's click swaps the fragment through a transaction, which runs only when the
        // looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void eachSwitchAndSpinnerStoresItsPref() throws Exception {
        MainActivity main = openSettings();
        // Each switch is flipped once from its starting state, so the stored value is checked
        // against the opposite default below.
        main.findViewById(R.id.fragment_alarm_alarm_switch).performClick();
        main.findViewById(R.id.fragment_alarm_move_switch).performClick();
        ((SeekBar) main.findViewById(R.id.fragment_alarm_geofence_seekbar)).setProgress(1550);
        main.findViewById(R.id.fragment_alarm_geofence_switch).performClick();
        ((Spinner) main.findViewById(R.id.fragment_alarm_rssi_spinner)).setSelection(0);
        ((Spinner) main.findViewById(R.id.fragment_alarm_tx_pow_spinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();

        // Each getBoolean default is the opposite of the expected value, so the assertion fails if
        // the pref was never written.
        assertFalse(PrefsStore.getBoolean("alarm", true));
        assertFalse(PrefsStore.getBoolean("move_check", true));
        assertTrue(PrefsStore.getBoolean("geofence_check", false));
        // A progress of 1550 is stored as a radius of 1500, so what is saved is not the raw
        // progress.
        assertEquals(1500f, PrefsStore.preferences.getFloat("login_valley_radius", 0f), 0f);
        // Spinner row 0 stores -80, and row 2 of the power spinner stores the high advertising
        // power constant.
        assertEquals(-80, PrefsStore.getInt(0, "rssi_setting"));
        assertEquals(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH, PrefsStore.getInt(0, "advertising_tx_power_level"));

        main.findViewById(R.id.fragment_alarm_pass_lock_btn).performClick();
        assertEquals(CheckPassLockActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The add button's bottom sheet, its pickers set, confirmed. */
    private static TimeSettingFragment addWindow(MainActivity main, int startHour, int startRow, int endHour, int endRow) {
        // The sheet is found by type among the attached fragments once the looper idles; if none
        // is attached, sheet stays null and set fails.
        main.findViewById(R.id.btn_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimeSettingFragment sheet = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TimeSettingFragment) sheet = (TimeSettingFragment) f;
        }
        set(sheet, startHour, startRow, endHour, endRow);
        return sheet;
    }

    private static void set(TimeSettingFragment sheet, int startHour, int startRow, int endHour, int endRow) {
        // Both pickers are set before the confirm button is clicked, so the window sent is the one
        // just picked.
        pick(sheet.startPicker, startHour, startRow);
        pick(sheet.endPicker, endHour, endRow);
        sheet.getView().findViewById(R.id.alert_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The hour, and the row turned to on the minute spinner (row 6 reads "30" at the layout's step of 5). */
    private static void pick(IntervalTimePicker picker, int hour, int minuteRow) {
        picker.setHour(hour);
        ((NumberPicker) picker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"))).setValue(minuteRow);
    }

    @Test
    public void anOverlappingSecondWindowIsRefusedAndAValidOneStored() throws Exception {
        MainActivity main = openSettings();
        // The time windows are on their own screen, opened from the settings.
        main.findViewById(R.id.fragment_alarm_time_setting_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // 9:30 to 11:00, with row 6 of the minute spinner giving the 30.
        addWindow(main, 9, 6, 11, 0);
        String first = "{\"startHour\":9,\"startMinutes\":30,\"endHour\":11,\"endMinutes\":0}";
        assertEquals("[" + first + "]", PrefsStore.getString("time_setting", ""));

        // 10:00 to 12:00 overlaps 9:30 to 11:00, so it is refused with a popup and the stored
        // array is left as it was.
        TimeSettingFragment sheet = addWindow(main, 10, 0, 12, 0);
        Intent popup = shadowOf(main).getNextStartedActivity();
        assertEquals(2, popup.getIntExtra("popup_mode", 0));
        assertEquals("중복된 시간 설정은 할 수 없습니다.", popup.getStringExtra("popup_body_text"));
        assertEquals("[" + first + "]", PrefsStore.getString("time_setting", ""));

        // The sheet stays open after the refusal; an earlier window is stored first.
        set(sheet, 6, 1, 8, 11);
        assertEquals("[{\"startHour\":6,\"startMinutes\":5,\"endHour\":8,\"endMinutes\":55}," + first + "]",
                PrefsStore.getString("time_setting", ""));
    }
}
