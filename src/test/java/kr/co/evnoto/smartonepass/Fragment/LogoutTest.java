package kr.co.evnoto.smartonepass.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.api.HttpApi;
import app.api.PrefsStore;
import beacon.db.BeaconDao;
import kr.co.evnoto.smartonepass.Home;
import kr.co.evnoto.smartonepass.MainActivity;
import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.SplashActivity;
import kr.co.evnoto.smartonepass.bluetooth.ScanService;
import stubs.StandIn;

import java.io.File;
import java.util.List;

/** Logout, both ways: AccessFragment's (the server has no device info) and AppFragment's button. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Before
    public void standIn() {
        StandIn.start();
        // Bluetooth on, so that the home screen raises no "enable Bluetooth" popup of its own
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The popup the screen started for a result, answered OK as PopupActivity answers it. */
    private static Intent answerOk(Activity activity, int mode) {
        Home.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        Intent popup = shadowOf(activity).getNextStartedActivity();
        assertEquals(mode, popup.getIntExtra("popup_mode", 0));
        shadowOf(activity).receiveResult(popup, Activity.RESULT_OK, popup);
        return popup;
    }

    /**
     * Answers the logout confirmation (popup mode 11 or 3) and the notice after it (mode 5) with the
     * scan service running and a file in the cache, then checks the logout's effects.
     */
    private static void logOut(MainActivity main, int confirmMode) throws Exception {
        File cached = new File(main.getCacheDir(), "cached");
        assertTrue(cached.createNewFile());
        ActivityManager.RunningServiceInfo scan = new ActivityManager.RunningServiceInfo();
        scan.service = new ComponentName(main, ScanService.class);
        shadowOf(main.getSystemService(ActivityManager.class)).setServices(List.of(scan));
        answerOk(main, confirmMode);
        answerOk(main, 5);
        assertEquals(ScanService.class.getName(),
                shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(cached.exists());
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(HttpApi.isLoginIncomplete());
        assertEquals("", HttpApi.accessToken);
        assertEquals("", PrefsStore.getString("login_valley_dong", ""));
        assertTrue(BeaconDao.getAllBeacons().isEmpty());
    }

    @Test
    public void appFragmentShowsAppInfoAndLogsOut() throws Exception {
        Home.login("102", "501", "아빠");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showSection(6);
        Home.idleUntil(() -> main.findViewById(R.id.tv_storever) != null
                && main.findViewById(R.id.tv_storever).getVisibility() == View.VISIBLE, 10000);
        // The installed version, the wall-pad registration date and the store's newer version.
        assertTrue(((TextView) main.findViewById(R.id.tv_appver)).getText().toString().endsWith("1.9.1"));
        assertTrue(((TextView) main.findViewById(R.id.tv_reg_date)).getText().toString().startsWith("월패드 인증 : 20"));
        assertTrue(((TextView) main.findViewById(R.id.tv_storever)).getText().toString().endsWith("1.9.2"));

        main.findViewById(R.id.btnLogout).performClick();
        logOut(main, 3);
    }

    @Test
    public void accessFragmentLogsOutADeviceTheServerDoesNotKnow() throws Exception {
        // A session stored on the phone for a device that the server has no record of.
        HttpApi.valleyCode = Home.SITE;
        HttpApi.valleyName = "한빛마을 1단지";
        HttpApi.valleyUrl = "https://site-a.example";
        HttpApi.dong = "101";
        HttpApi.ho = "1204";
        HttpApi.nickname = "아빠";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        logOut(main, 11);
    }
}
