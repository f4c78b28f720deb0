package kr.co.evnoto.smartonepass;

import android.provider.Settings;

import java.util.UUID;

import app.api.HttpApi;
import app.api.PrefsStore;
import beacon.db.BeaconDao;
import kr.co.evnoto.smartonepass.bluetooth.ScanService;
import stubs.DeviceKeyStore;

/**
 * The app as Robolectric starts it for each test (robolectric.properties): a fresh device and a
 * fresh process. The host's part comes first: the device's key store (stubs.DeviceKeyStore) and its
 * ANDROID_ID (Robolectric's Settings.Secure has none; each test is a new device). Then the
 * process-wide statics that the app sets once per process start as a new process has them, and
 * the app's own onCreate runs.
 */
public class TestSmartOnePassApplication extends SmartOnePassApplication {
    public static String deviceId;

    @Override
    public void onCreate() {
        DeviceKeyStore.install();
        deviceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        appContext = null;
        PrefsStore.preferences = null;
        HttpApi.instance = null;
        BeaconDao.instance = null;
        ScanService.bluetoothAdapter = null;
        ScanService.leScanner = null;
        ScanService.lastTargetBeacon = null;
        ScanService.beaconSink = null;
        ScanService.targetBeacons = null;
        MainActivity.startupEnabled = true;
        super.onCreate();
    }
}
