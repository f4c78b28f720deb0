/*
 * Drives a new device's registration screen by screen under Robolectric, with StandIn.start run
 * before each test. Each helper builds an activity from the intent the previous screen started, so
 * the flow runs as the app chains it. regScreen waits for the site list, submit hands back
 * whatever the form started, and verify returns what VerifyActivity started, or null. The tests
 * cover the full path to a door open, an empty dong, and a wrong code.
 */
package kr.co.evnoto.smartonepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import app.api.HttpApi;
import app.api.PrefsStore;
import beacon.db.BeaconDao;
import kr.co.evnoto.smartonepass.bluetooth.Beacon;
import stubs.StandIn;

/** A new device's registration: DeviceReg → UserReg → Verify → MainActivity's login → a door open, at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @Before
    public void standIn() {
        StandIn.start();
    }

    /** DeviceRegActivity's register button, then UserRegActivity once the site list filled its spinners. */
    private static UserRegActivity regScreen() {
        // In Robolectric a click only records the started intent, so the next screen is built from
        // that intent to receive whatever DeviceRegActivity put in it.
        DeviceRegActivity deviceReg = Robolectric.buildActivity(DeviceRegActivity.class).setup().get();
        deviceReg.findViewById(R.id.user_reg_btn).performClick();
        UserRegActivity reg = Robolectric.buildActivity(UserRegActivity.class,
                shadowOf(deviceReg).getNextStartedActivity()).setup().get();
        Spinner names = reg.findViewById(R.id.name_spinner);
        // The spinners fill from a network answer that arrives on other threads, so the looper
        // runs until the name spinner has items, for up to 10 s. Only then are the selected city
        // and site checked.
        Home.idleUntil(() -> names.getCount() > 0, 10000);
        assertEquals("서울특별시", ((Spinner) reg.findViewById(R.id.city_spinner)).getSelectedItem());
        assertEquals("한빛마을 1단지", names.getSelectedItem());
        return reg;
    }

    /** Fills dong and ho, the nickname through its popup (mode 4) as PopupActivity returns it, and submits. */
    private static Intent submit(UserRegActivity reg, String dong, String ho, String nickname) {
        ((EditText) reg.findViewById(R.id.dong_text)).setText(dong);
        ((EditText) reg.findViewById(R.id.ho_text)).setText(ho);
        // The nickname is not typed into the form: tapping it starts PopupActivity in mode 4. The
        // test feeds back RESULT_OK with a popup_bundle holding popup_input.
        reg.findViewById(R.id.reg_nick_input).performClick();
        Intent popup = shadowOf(reg).getNextStartedActivity();
        assertEquals(4, popup.getIntExtra("popup_mode", 0));
        Bundle input = new Bundle();
        input.putString("popup_input", nickname);
        shadowOf(reg).receiveResult(popup, Activity.RESULT_OK, new Intent(popup).putExtra("popup_bundle", input));
        reg.findViewById(R.id.submit_btn).performClick();
        // The form may answer after a network round trip, so the test waits until any activity was
        // started. That is VerifyActivity on success, or a notice popup when the form is refused.
        Home.idleUntil(() -> shadowOf(reg).peekNextStartedActivity() != null, 10000);
        return shadowOf(reg).getNextStartedActivity();
    }

    /** VerifyActivity with the code typed and its button tapped; what it started next, if anything. */
    private static Intent verify(Intent verifyIntent, String code) {
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class, verifyIntent).setup().get();
        assertEquals(verifyIntent.getStringExtra("extra_reg_valley_name"), ((TextView) verify.findViewById(R.id.info_body2)).getText().toString());
        assertEquals(verifyIntent.getStringExtra("extra_reg_valley_nickname"), ((TextView) verify.findViewById(R.id.reg_nick_input)).getText().toString());
        ((EditText) verify.findViewById(R.id.password_text)).setText(code);
        verify.findViewById(R.id.password_button).performClick();
        // the screen's own answer: it closes on success, or shows the server's message for a wrong code
        Home.idleUntil(() -> verify.isFinishing() || ShadowToast.showedToast("인증코드가 일치하지 않습니다."), 10000);
        return shadowOf(verify).getNextStartedActivity();
    }

    @Test
    public void newDeviceRegistersVerifiesLogsInAndOpensADoor() throws Exception {
        // Appending the device id makes the nickname unique to this device, so the open StandIn
        // logs later can be matched to this run.
        String nickname = "엄마" + TestSmartOnePassApplication.deviceId;
        Intent verifyIntent = submit(regScreen(), "101", "1203", nickname);
        assertEquals(VerifyActivity.class.getName(), verifyIntent.getComponent().getClassName());
        assertEquals(Home.SITE, verifyIntent.getStringExtra("extra_reg_valley_code"));
        assertEquals("https://site-a.example", verifyIntent.getStringExtra("extra_reg_valley_url"));

        Intent main = verify(verifyIntent, StandIn.wallpadCode(Home.SITE, "101", "1203"));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK drops the registration screens from the back stack
        // when MainActivity opens.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertFalse(HttpApi.isLoginIncomplete());
        assertEquals("1203", PrefsStore.getString("login_valley_ho", ""));
        assertFalse(PrefsStore.getString("reg_date_time", "").isEmpty());

        // The home screen logs in (HttpApi.postLogin) and fetches the doors of dong 101: 1 and 2.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        // The wait covers the login that MainActivity starts, and the size is asserted again so
        // that a timeout fails here.
        Home.idleUntil(() -> BeaconDao.getAllBeacons().size() == 2, 10000);
        assertEquals(2, BeaconDao.getAllBeacons().size());
        // A second login inside expired-min answers at once, without the server.
        AtomicInteger again = new AtomicInteger(-1);
        HttpApi.instance.postLogin((code, msg) -> again.set(code));
        // again is read without idling the looper, so the callback must already have run inside
        // postLogin itself.
        assertEquals(0, again.get());

        Beacon door = BeaconDao.getAllBeacons().get(0);
        AtomicInteger opened = new AtomicInteger(-1);
        // -1 marks that no answer has come yet, so the wait ends on any code, and the answer must
        // then be 0.
        HttpApi.instance.postOnePass(door, (code, msg) -> opened.set(code));
        Home.idleUntil(() -> opened.get() >= 0, 10000);
        assertEquals(0, opened.get());
        boolean logged = false;
        // The open counts only if StandIn logged it with both this nickname and this door's
        // getNewId.
        for (JsonElement open : StandIn.opens())
            logged |= open.getAsJsonObject().get("alias").getAsString().equals(nickname)
                    && open.getAsJsonObject().get("door").getAsInt() == door.getNewId();
        assertTrue(logged);
    }

    @Test
    public void emptyDongShowsItsNoticeAndSendsNothing() {
        UserRegActivity reg = regScreen();
        // With an empty dong, submit returns a mode 5 popup carrying the dong-empty text instead
        // of VerifyActivity.
        Intent popup = submit(reg, "", "1204", "아빠");
        assertEquals(5, popup.getIntExtra("popup_mode", 0));
        assertEquals(reg.getString(R.string.valley_reg_dong_empty), popup.getStringExtra("popup_body_text"));
        // done never holds, so this only runs the looper for 500 ms, giving any request time to
        // arrive before the registrations are read.
        Home.idleUntil(() -> false, 500);
        for (JsonElement r : StandIn.registrations())
            assertFalse(r.getAsJsonObject().get("device").getAsString().equals(HttpApi.authToken));
    }

    @Test
    public void wrongCodeShowsTheServersMessage() {
        Intent verifyIntent = submit(regScreen(), "101", "1204", "아빠");
        // One extra digit makes the code wrong. verify then returns null because nothing was
        // started, the toast is shown, and the login stays incomplete.
        assertNull(verify(verifyIntent, StandIn.wallpadCode(Home.SITE, "101", "1204") + "9"));
        assertTrue(ShadowToast.showedToast("인증코드가 일치하지 않습니다."));
        assertTrue(HttpApi.isLoginIncomplete());
    }
}
