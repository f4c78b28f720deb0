/*
 * Robolectric tests of HttpApi against StandIn's server, run through Home's helpers: Home.login
 * signs in a home, then Home.idleUntil polls until work done on other threads shows up. One test
 * checks that a login's session comes back after a fresh Application.onCreate and satisfies
 * postLogin at once. Another checks that postOnePass opens a door, writes an inout row and posts a
 * notification. A third checks the site settings a login writes to PrefsStore. HttpApi's static
 * fields and PrefsStore are the state these tests read back.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import beacon.db.BeaconDao;
import beacon.db.BeaconDaoTest;
import kr.co.evnoto.smartonepass.Home;
import kr.co.evnoto.smartonepass.TestSmartOnePassApplication;
import kr.co.evnoto.smartonepass.bluetooth.Beacon;
import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {

    /** A nickname of this test's device only, to find its opens at the stand-in. */
    private static String alias() {
        // The first six characters of the device id make the nickname unique to this device, so
        // substring(0, 6) needs an id of at least six characters.
        return "공용" + TestSmartOnePassApplication.deviceId.substring(0, 6);
    }

    /**
     * Keeps only the opens logged for home 101/1203 under this device's nickname, so another
     * test's opens don't change the count of exactly one expected after postOnePass.
     */
    private static List<JsonObject> myOpens() {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : StandIn.opens())
            if (e.getAsJsonObject().get("identifier").getAsString().equals("101/1203")
                    && e.getAsJsonObject().get("alias").getAsString().equals(alias())) mine.add(e.getAsJsonObject());
        return mine;
    }

    /** Home.login returns once the first door is stored: wait for both doors of dong 101. */
    private static void login() throws Exception {
        Home.login("101", "1203", alias());
        Home.idleUntil(() -> BeaconDao.getAllBeacons().size() == 2, 10000);
    }

    /**
     * Returns -1 when the callback never set a code, so an assertEquals against 0 fails with -1
     * rather than a NullPointerException from unboxing null.
     */
    private static int await(AtomicReference<Integer> code) {
        Home.idleUntil(() -> code.get() != null, 15000);
        return code.get() == null ? -1 : code.get();
    }

    /** The session that a login stores is back after the next process start, and answers the next postLogin. */
    @Test
    public void sessionSurvivesTheApplicationsStart() throws Exception {
        assertEquals("00000000", HttpApi.valleyCode); // a missing encrypted key gives its default
        Home.login("101", "1204", alias());
        String token = HttpApi.accessToken;

        // Clearing the in-memory session means the four values checked next can only come from
        // what onCreate reads back.
        HttpApi.valleyCode = HttpApi.dong = HttpApi.ho = HttpApi.accessToken = null;
        HttpApi.loginTime = 0;
        RuntimeEnvironment.getApplication().onCreate(); // the next process
        assertEquals("11010001 101 1204 " + token, HttpApi.valleyCode + " " + HttpApi.dong + " " + HttpApi.ho + " " + HttpApi.accessToken);
        // The plain valley code is not the text stored under login_valley_code, so onCreate
        // restored it from a different stored form.
        assertNotEquals("11010001", PrefsStore.preferences.getString("login_valley_code", ""));

        AtomicReference<Integer> code = new AtomicReference<>();
        HttpApi.instance.postLogin((c, msg) -> code.set(c));
        // The code is read without waiting, so the callback must already have run inside
        // postLogin.
        assertEquals(Integer.valueOf(0), code.get()); // at once, no new login
        assertEquals(token, HttpApi.accessToken);
    }

    @Test
    public void postOnePassOpensTheDoorRecordsItAndNotifies() throws Exception {
        login();
        // This is Beacon.buildUuid's form for valley 11010001, dong 0101, lobby 0002, type 10.
        Beacon door = BeaconDao.findBeaconByUuid("11010001-0101-0002-1000-000000000000");
        AtomicReference<Integer> code = new AtomicReference<>();
        HttpApi.instance.postOnePass(door, (c, msg) -> code.set(c));
        assertEquals(0, await(code));
        assertEquals(1, myOpens().size());
        // Door 2 is the newId of the second lobby door, the same id getRequestBody turns into
        // doors/2.
        assertEquals(2, myOpens().get(0).get("door").getAsInt());
        List<String> rows = BeaconDaoTest.inoutRows();
        // rows.toString() is the failure message, and the row must end with the door name and
        // is_pass 1, in the form that BeaconDaoTest.inoutRows builds.
        assertTrue(rows.toString(), rows.size() == 1 && rows.get(0).endsWith(" 101동 2라인 현관/1"));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) HttpApi.context.getSystemService(Context.NOTIFICATION_SERVICE));
        Home.idleUntil(() -> notifications.size() > 0, 10000); // built after the callback
        Notification shown = notifications.getNotification(0);
        assertEquals("101동 2라인 현관 문열림요청 승인", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void loginSetsWirelessBellFromTheSite() throws Exception {
        Home.login("101", "1203", alias());
        // the callback writes the bell, then the TX power, on OkHttp's thread
        Home.idleUntil(() -> PrefsStore.getInt(0, "advertising_tx_power_level") == 3, 10000);
        // The bell is written before the TX power, so once the TX power reads 3 the bell value is
        // already in place.
        assertTrue(PrefsStore.getBoolean("wireless_bell", false));
        assertEquals(3, PrefsStore.getInt(0, "advertising_tx_power_level"));
        assertEquals("37.5729", PrefsStore.getString("login_valley_lat", ""));
    }
}
