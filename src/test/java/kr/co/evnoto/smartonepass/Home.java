package kr.co.evnoto.smartonepass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.api.ApiRequests;
import app.api.HttpApi;
import app.api.RegistrationResponseHandler;
import app.api.VerifyResponseHandler;
import stubs.StandIn;

/**
 * Test fixture: this test's device registered to a home at the stand-in server (registration, the
 * wall-pad's code, verification) through the app's own requests and handlers, then logged in by
 * HttpApi.postLogin, which stores the session and the site's doors as the app does.
 */
public final class Home {
    public static final String SITE = "11010001";

    private Home() {
    }

    /** The phone's Bluetooth is on and the app holds the nearby-devices permissions. */
    public static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
    }

    /** Runs the main looper until done holds (OkHttp answers on its own threads) or ms pass. */
    public static void idleUntil(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The result code a ResultCallback got, once it got one. */
    private static int await(AtomicReference<Integer> code) {
        idleUntil(() -> code.get() != null, 15000);
        return code.get() == null ? -1 : code.get();
    }

    public static void register(String dong, String ho, String nickname) throws Exception {
        StandIn.start();
        AtomicReference<Integer> code = new AtomicReference<>();
        AtomicReference<String> transaction = new AtomicReference<>();
        String[] headers = {"Authorization", HttpApi.authToken};
        ApiRequests.sendPost("https://api.service.example//v3/auth/registration", headers,
                "{\"site\":\"" + SITE + "\",\"identifier\":\"" + dong + "/" + ho + "\",\"alias\":\"" + nickname + "\"}",
                new RegistrationResponseHandler(HttpApi.instance, (c, msg) -> { transaction.set(msg); code.set(c); }));
        assertEquals("registration", 0, await(code));
        code.set(null);
        ApiRequests.sendPost("https://api.service.example/v3/auth/verify", headers,
                "{\"transaction\":\"" + transaction.get() + "\",\"password\":\"" + StandIn.wallpadCode(SITE, dong, ho) + "\"}",
                new VerifyResponseHandler(HttpApi.instance, (c, msg) -> code.set(c)));
        assertEquals("verification", 0, await(code));
    }

    /** register, then the app's own login: the session and the site's doors are stored. */
    public static void login(String dong, String ho, String nickname) throws Exception {
        register(dong, ho, nickname);
        AtomicReference<Integer> code = new AtomicReference<>();
        HttpApi.instance.postLogin((c, msg) -> { if (c == 0) code.set(c); });
        assertEquals("login", 0, await(code));
        idleUntil(() -> !beacon.db.BeaconDao.getAllBeacons().isEmpty(), 10000);
    }
}
