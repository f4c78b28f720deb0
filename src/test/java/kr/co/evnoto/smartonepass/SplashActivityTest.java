/*
 * Drives SplashActivity, its popups and the help screen under Robolectric. tap builds a
 * PopupActivity from an intent and clicks views in order. answer also hands the popup's result
 * code and intent back to the activity that started it. next pops that activity's next recorded
 * start-for-result. The tests follow the launcher refusal, the steps behind it from policies to
 * MainActivity, and what each popup mode returns.
 */
package kr.co.evnoto.smartonepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import app.api.PrefsStore;
import kr.co.evnoto.smartonepass.bluetooth.ScanService;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens a popup with this intent and taps the views in turn. */
    static PopupActivity tap(Intent intent, int... views) {
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
        // Clicks run in the order given, so for the policies popup the box is ticked before OK.
        for (int v : views) popup.findViewById(v).performClick();
        return popup;
    }

    /** Opens the popup that caller started for a result, taps the views, hands the result back. */
    static PopupActivity answer(Activity caller, IntentForResult started, int... views) {
        PopupActivity popup = tap(started.intent, views);
        // Robolectric delivers no result by itself; receiveResult is what runs the caller's
        // onActivityResult with the popup's code and data.
        shadowOf(caller).receiveResult(started.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        return popup;
    }

    /** The activity that a started last (Robolectric hands the latest first). */
    static IntentForResult next(Activity a) {
        return shadowOf(a).getNextStartedActivityForResult();
    }

    static String nextClass(Activity a) {
        return next(a).intent.getComponent().getClassName();
    }

    @Test
    public void launcherRefusesAndClosesOnThisHost() {
        // Started from the package's launch intent, Splash must open a mode 2 popup with request
        // code 4391. OK on it finishes Splash and kills its process, which ShadowProcess records.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        IntentForResult refusal = next(splash);
        assertEquals(4391, refusal.requestCode);
        assertEquals(2, refusal.intent.getIntExtra("popup_mode", 0));
        answer(splash, refusal, R.id.popup_ok_button);
        assertTrue(splash.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void behindTheGatePoliciesFirstThenScanServiceHelpAndMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        next(splash); // the install check's refusal, left open: the steps behind it are called directly
        // The policies step must open a mode 7 popup with request code 4385.
        splash.prepareSession();
        IntentForResult policies = next(splash);
        assertEquals(4385, policies.requestCode);
        assertEquals(7, policies.intent.getIntExtra("popup_mode", 0));
        // Ticking check_box_confirm before OK is what stores accept_policies as true; the next
        // test shows that OK alone declines.
        answer(splash, policies, R.id.check_box_confirm, R.id.popup_ok_button);
        assertTrue(PrefsStore.getBoolean("accept_policies", false));

        shadowOf(app).grantPermissions(SplashActivity.permissions);
        // With the permissions granted, the delayed step must start ScanService and then open
        // HelpActivity while Splash finishes.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // proceedRunnable, posted 2 s on
        assertEquals(ScanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent help = next(splash).intent;
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // Ticking the page indicator box before confirm stores shwo_smart_guide as false.
        helpActivity.findViewById(R.id.page_indicator_checkbox).performClick();
        helpActivity.findViewById(R.id.help_btn_confirm).performClick();
        assertFalse(PrefsStore.getBoolean("shwo_smart_guide", true));
        assertEquals(MainActivity.class.getName(), nextClass(helpActivity));

        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        next(again);
        // That stored false persists within the test, so a second Splash's startNextScreen skips
        // HelpActivity and goes straight to MainActivity.
        again.startNextScreen();
        assertEquals(MainActivity.class.getName(), nextClass(again));
    }

    @Test
    public void eachPopupModeReturnsWhatItsCallerReads() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        next(splash);
        // policies declined (OK without the box): notice (mode 5) that closes by itself, then Splash closes
        splash.prepareSession();
        answer(splash, next(splash), R.id.popup_ok_button);
        IntentForResult declined = next(splash);
        assertEquals(5, declined.intent.getIntExtra("popup_mode", 0));
        PopupActivity notice = tap(declined.intent);
        // The notice closes itself after a delay, so the looper runs until it finishes, for up to
        // 5 s, before its result goes back. Splash must then finish too.
        Home.idleUntil(notice::isFinishing, 5000);
        shadowOf(splash).receiveResult(declined.intent, shadowOf(notice).getResultCode(), shadowOf(notice).getResultIntent());
        assertTrue(splash.isFinishing());

        // OK returns the caller's bundle, cancel returns no data
        Bundle bundle = new Bundle();
        bundle.putString("key", "v");
        // The same intent is used for both taps, and each tap builds a fresh PopupActivity, so the
        // OK and cancel results do not affect each other.
        Intent confirm = popup(3).putExtra("popup_bundle", bundle);
        PopupActivity p = tap(confirm, R.id.popup_ok_button);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals("v", shadowOf(p).getResultIntent().getBundleExtra("popup_bundle").getString("key"));
        p = tap(confirm, R.id.popup_cancel_button);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
        assertNull(shadowOf(p).getResultIntent());

        // mode 4: an empty input keeps the popup open; the text comes back as popup_input
        p = tap(popup(4).putExtra("popup_bundle", new Bundle()), R.id.popup_ok_button);
        // With input_first_name empty, OK leaves the popup open; once text is set, the same OK
        // returns it.
        assertFalse(p.isFinishing());
        ((EditText) p.findViewById(R.id.input_first_name)).setText("우리집");
        p.findViewById(R.id.popup_ok_button).performClick();
        assertEquals("우리집", shadowOf(p).getResultIntent().getBundleExtra("popup_bundle").getString("popup_input"));

        // mode 6: the tapped car comes back as popup_car_id
        p = tap(popup(6).putExtra("popup_bundle", new Bundle()), R.id.button_car_3, R.id.popup_ok_button);
        assertEquals(3, shadowOf(p).getResultIntent().getBundleExtra("popup_bundle").getInt("popup_car_id"));

        // mode 1 with Bluetooth off: OK turns it on and returns OK 2 s later
        p = tap(popup(1), R.id.popup_ok_button);
        // OK in mode 1 must switch the adapter on at once, but the result arrives only after the
        // popup's delay, hence the wait.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        Home.idleUntil(p::isFinishing, 5000);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());

        // the other modes open with their layouts and return OK
        for (int mode : new int[] {8, 9, 10, 11, 12}) {
            // Each remaining mode is only checked for returning RESULT_OK from its OK button; the
            // mode goes into the failure message.
            p = tap(popup(mode), R.id.popup_ok_button);
            assertEquals("mode " + mode, Activity.RESULT_OK, shadowOf(p).getResultCode());
        }
    }

    /**
     * An explicit intent carrying only popup_mode; callers add popup_bundle for the modes that
     * read one.
     */
    private Intent popup(int mode) {
        return new Intent(app, PopupActivity.class).putExtra("popup_mode", mode);
    }
}
