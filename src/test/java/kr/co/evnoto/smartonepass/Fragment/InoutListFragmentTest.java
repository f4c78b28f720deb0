/*
 * Tests the in/out history screen and the lock that can stand in front of it. The main() helper
 * logs a home in and inserts one PASS and one FAIL record for the same day. rows() renders every
 * adapter row to text, so grouping and folding can be compared as a list. The PIN tests drive
 * ChangePassActivity through its digit keys and hand its result back to the screen that asked. The
 * fingerprint test replaces the PIN with a shadowed FingerprintManager that reports a match.
 */
package kr.co.evnoto.smartonepass.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.PrefsStore;
import beacon.db.BeaconDao;
import beacon.db.InoutRecord;
import kr.co.evnoto.smartonepass.ChangePassActivity;
import kr.co.evnoto.smartonepass.CheckPassLockActivity;
import kr.co.evnoto.smartonepass.Home;
import kr.co.evnoto.smartonepass.MainActivity;
import kr.co.evnoto.smartonepass.PopupActivity;
import kr.co.evnoto.smartonepass.R;

/** The in/out history (section 1) and the PIN or fingerprint lock in front of it. */
@RunWith(RobolectricTestRunner.class)
public class InoutListFragmentTest {
    /**
     * Indexed by digit, so KEYS[3] is the key for 3.
     */
    private static final int[] KEYS = {R.id.key_zero, R.id.key_one, R.id.key_two, R.id.key_three, R.id.key_four,
            R.id.key_five, R.id.key_six, R.id.key_seven, R.id.key_eight, R.id.key_nine};
    /**
     * Expected rows: year, month, a row with none of the five fields filled, then the PASS and
     * FAIL records in time order.
     */
    private static final List<String> DAY = Arrays.asList("2024년", "05월", "",
            "5월 2일 08:05 101동 1라인 현관 PASS", "5월 2일 18:40 101동 2라인 현관 FAIL");

    /** The main screen of a logged-in home (Bluetooth on) whose history holds a day's PASS and FAIL. */
    private static MainActivity main() throws Exception {
        Home.login("101", "1203", "집");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // The record's flag decides the shown result: true is shown as PASS, false as FAIL.
        BeaconDao.insertInoutRecord(new InoutRecord(2024, 5, 2, 8, 5, "101동 1라인 현관", true, 2));
        BeaconDao.insertInoutRecord(new InoutRecord(2024, 5, 2, 18, 40, "101동 2라인 현관", false, 2));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The shown text of each history row; "-" for a folded one. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, so no laid-out list is
            // needed.
            View v = list.getAdapter().getView(i, null, list);
            StringBuilder s = new StringBuilder();
            for (int id : new int[]{R.id.yearValue, R.id.monthValue, R.id.timeValue, R.id.placeValue, R.id.resultValue})
                s.append(' ').append(((TextView) v.findViewById(id)).getText());
            // Empty fields leave only spaces, which trim removes, so a year row reads just
            // "2024년"; a row that is not visible is recorded as "-".
            rows.add(v.getVisibility() == View.VISIBLE ? s.toString().trim() : "-");
        }
        return rows;
    }

    private static void type(Activity pass, String digits) {
        // c - '0' turns a digit character into its index, so only the characters 0 to 9 may be
        // passed.
        for (char c : digits.toCharArray()) pass.findViewById(KEYS[c - '0']).performClick();
    }

    /** The PIN screen that host asked for, built from its request. */
    private static ChangePassActivity pinScreen(ShadowActivity.IntentForResult asked) {
        // Built from the requested intent, so the PIN screen receives whatever extras the host put
        // in its request.
        return Robolectric.buildActivity(ChangePassActivity.class, asked.intent).setup().get();
    }

    @Test
    public void groupsADaysPassAndFailRowsUnderTheirMonthAndFoldsThemOnTap() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.menu_inout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.in_out_list);
        assertEquals(DAY, rows(list));
        // Position 1 is the month row; tapping it hides the three rows under it, and a second tap
        // shows them again.
        list.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("2024년", "05월", "-", "-", "-"), rows(list));
        list.performItemClick(null, 1, 1);
        assertEquals(DAY, rows(list));
    }

    @Test
    public void theDeleteButtonEmptiesTheHistory() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.menu_inout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // On this screen the scan button is the delete control, and it asks for a confirmation
        // popup for a result.
        main.findViewById(R.id.scan).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        PopupActivity confirm = Robolectric.buildActivity(PopupActivity.class, asked.intent).setup().get();
        confirm.findViewById(R.id.popup_ok_button).performClick();
        // Robolectric does not return a finished activity's result on its own, so the popup's code
        // and intent are handed back by hand.
        shadowOf(main).receiveResult(asked.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        asked = shadowOf(main).getNextStartedActivityForResult();
        PopupActivity done = Robolectric.buildActivity(PopupActivity.class, asked.intent).setup().get();
        // The second popup closes itself; the wait gives it up to 5 s before its result is passed
        // back.
        Home.idleUntil(done::isFinishing, 5000);
        shadowOf(main).receiveResult(asked.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // With the history deleted, the empty view replaces the list, which is hidden but keeps
        // its place in the layout.
        assertEquals(View.VISIBLE, main.findViewById(R.id.list_empty_view).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.in_out_list).getVisibility());
    }

    @Test
    public void aPinIsSetAWrongOneRefusedAndTheRightOneOpensTheHistory() throws Exception {
        CheckPassLockActivity lock = Robolectric.buildActivity(CheckPassLockActivity.class).setup().get();
        ((Switch) lock.findViewById(R.id.pass_lock)).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(lock).getNextStartedActivityForResult();
        ChangePassActivity pass = pinScreen(asked);
        // Four digits followed by a confirmation that differs in its last two are refused, and the
        // screen stays open.
        type(pass, "12341243");
        assertFalse("a confirmation that differs is refused", pass.isFinishing());
        // The matching entry then finishes the screen, and once its result is handed back the lock
        // pref is on.
        type(pass, "12341234");
        shadowOf(lock).receiveResult(asked.intent, shadowOf(pass).getResultCode(), shadowOf(pass).getResultIntent());
        assertTrue(PrefsStore.getBoolean("pass_lock", false));

        MainActivity main = main();
        main.findViewById(R.id.menu_inout).performClick();
        asked = shadowOf(main).getNextStartedActivityForResult();
        pass = pinScreen(asked);
        // With the lock on, opening the history asks for the PIN first; 1235 is wrong, so the
        // mismatch text shows.
        type(pass, "1235");
        assertFalse(pass.isFinishing());
        assertEquals(pass.getString(R.string.pass_mismatch), ((TextView) pass.findViewById(R.id.digit_guide)).getText().toString());
        // Clear drops the last digit: 1, 2, 9, clear, 3, 4 leaves 1234, the PIN set above, and the
        // screen finishes.
        type(pass, "129");
        pass.findViewById(R.id.clear_btn).performClick();
        type(pass, "34");
        assertTrue(pass.isFinishing());
        // The history is not shown until the PIN screen's result reaches the main screen.
        assertNull(main.findViewById(R.id.in_out_list));
        shadowOf(main).receiveResult(asked.intent, shadowOf(pass).getResultCode(), shadowOf(pass).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.in_out_list));
    }

    @Test
    public void withTheFingerprintSwitchOnAMatchingFingerOpensTheHistory() throws Exception {
        ShadowFingerprintManager finger = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        // With hardware present and one enrolled print, the fingerprint switch becomes enabled
        // once the lock is on.
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        // A PIN of 1234 is stored directly instead of being typed on the PIN screen.
        PrefsStore.putInt(1234, "password");
        CheckPassLockActivity lock = Robolectric.buildActivity(CheckPassLockActivity.class).setup().get();
        ((Switch) lock.findViewById(R.id.pass_lock)).performClick();
        assertTrue(lock.findViewById(R.id.touch_id).isEnabled());
        ((Switch) lock.findViewById(R.id.touch_id)).performClick();

        MainActivity main = main();
        main.findViewById(R.id.menu_inout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the fingerprint switch on, opening the history starts no PIN screen.
        assertNull("no PIN screen", shadowOf(main).getNextStartedActivityForResult());
        // The shadow reports a match to the pending authentication, and the looper idle lets the
        // screen show the history.
        finger.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.in_out_list));
    }
}
