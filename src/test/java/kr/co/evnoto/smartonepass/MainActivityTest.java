/*
 * Checks MainActivity's drawer and its login gate under Robolectric. The first test logs the
 * device in through Home, clicks each drawer entry, and reads which fragment fills the body
 * container and what the title shows. The second test starts without a session and follows the
 * popup that a history entry raises to the registration screen.
 */
package kr.co.evnoto.smartonepass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import kr.co.evnoto.smartonepass.Fragment.AccessFragment;
import kr.co.evnoto.smartonepass.Fragment.AlarmFragment;
import kr.co.evnoto.smartonepass.Fragment.AppFragment;
import kr.co.evnoto.smartonepass.Fragment.HelpListFragment;
import kr.co.evnoto.smartonepass.Fragment.InoutListFragment;
import kr.co.evnoto.smartonepass.Fragment.OnboardingFragment;
import kr.co.evnoto.smartonepass.Fragment.ParkingLocationFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Idling the main looper first lets pending fragment transactions commit, so findFragmentById
     * reports the fragment the last click put in, not the one before it.
     */
    private static Class<?> body(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.body).getClass();
    }

    @Test
    public void drawerEntriesSwitchEachSectionIntoBodyWithItsTitle() throws Exception {
        Home.login("101", "1203", "우리집");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(AccessFragment.class, body(main));
        // entries, fragments and titles are parallel arrays: index i pairs a drawer entry with the
        // fragment and title it must show. For example, index 1 pairs menu_parking with
        // ParkingLocationFragment and parking_title.
        int[] entries = {R.id.menu_inout, R.id.menu_parking, R.id.menu_alarm, R.id.menu_help, R.id.menu_qna, R.id.menu_app};
        Class<?>[] fragments = {InoutListFragment.class, ParkingLocationFragment.class, AlarmFragment.class,
                OnboardingFragment.class, HelpListFragment.class, AppFragment.class};
        int[] titles = {R.string.inout_title, R.string.parking_title, R.string.notice_list_title1,
                R.string.help_list_title1, R.string.qna_title, R.string.title_activity_app};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            assertEquals(fragments[i], body(main));
            assertEquals(main.getString(titles[i]), ((TextView) main.findViewById(R.id.title)).getText().toString());
        }
        // Going home after the last entry must bring back AccessFragment and show homeTitle again.
        main.findViewById(R.id.menu_home).performClick();
        assertEquals(AccessFragment.class, body(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.homeTitle).getVisibility());
        for (int i = 0; i < 3; i++) main.findViewById(R.id.panelHome).performClick(); // section 7
        assertEquals(TestBeaconActivity.class.getName(), SplashActivityTest.nextClass(main));
    }

    @Test
    public void historyEntryAsksForLoginFirst() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SplashActivityTest.next(main); // Bluetooth is off: the home section's mode 1 popup
        // Without a login, the history entry starts a popup for a result instead of switching the
        // body. Its request code must be 4387, and OK on it must lead to DeviceRegActivity.
        main.findViewById(R.id.menu_inout).performClick();
        IntentForResult login = SplashActivityTest.next(main);
        assertEquals(4387, login.requestCode);
        SplashActivityTest.answer(main, login, R.id.popup_ok_button);
        assertEquals(DeviceRegActivity.class.getName(), SplashActivityTest.nextClass(main));
    }
}
