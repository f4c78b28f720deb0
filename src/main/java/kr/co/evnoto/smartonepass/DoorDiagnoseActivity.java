/*
 * Builds a diagnostic screen that reports permission, power-saving, proximity and location state
 * once in onCreate, and lists the site's doors with live signal strength. onCreate logs in through
 * HttpApi with a DiagnoseResponseCallback; when UpdateMassgeHandler gets a message with what 0, it
 * fetches the door list, whose reply comes back through the same handler as what errorCode + 20.
 * On every pass the handler turns the door records into Beacon entries in the activity-owned
 * beacons and openingFlags lists. onResume and restartScan start a low-power BLE scan whose
 * callback copies RSSI values onto matching entries, and onPause stops the scan at once or after
 * the rest of a five-second window. Tapping an enabled row logs in again and hands the open
 * request to DoorOpenCallback.
 */
package kr.co.evnoto.smartonepass;

import app.api.AppUtil;
import app.api.HttpApi;
import app.api.LogUploader;
import app.api.PrefsStore;
import app.service.ActionRunnable;
import beacon.db.DetailRecord;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.evnoto.smartonepass.bluetooth.Beacon;
import kr.co.evnoto.smartonepass.bluetooth.ScanService;

/**
 * Diagnostic screen. It shows permission and setting states and lists the site's doors, each
 * once. While resumed, it refreshes each door's signal strength from a low-power BLE
 * scan.
 */
public class DoorDiagnoseActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set to this in onCreate, so anonymous listeners and callbacks can name the activity without
     * qualifying this.
     */
    public DoorDiagnoseActivity host;

    public TextView subjectText, bluetoothStatus, locationStatus, notificationStatus, batteryStatus, rssiSettingText, phoneInfoText, locationText, serviceStatus, geofenceStatus;
    /**
     * Filled in place by HttpApi.getDoorList on each what-0 message; the handler reads it
     * afterwards to build the door rows.
     */
    public ArrayList<DetailRecord> beaconList;
    public BeaconAdapter beaconAdapter;

    /**
     * Read from the "rssi_setting" preference in onCreate; a row can open its door only when its
     * RSSI is above this value.
     */
    public int rssiThreshold;
    public static final int SCAN_IDLE = 0;
    /**
     * Delay in milliseconds between restartScan and the actual scan start; repeated calls within
     * this window collapse into one start, because each call clears restartHandler first.
     */
    private static final int RESTART_SCAN_DELAY = 1000;
    /**
     * Delay in milliseconds after a scan starts before ActionRunnable(2, host) is posted on
     * stopHandler.
     */
    private static final int HANDLER_STOP_DELAY = 10000;
    /**
     * Length in milliseconds of the scan window that onPause measures from lastScanTime.
     */
    private static final int SCAN_TIME_LIMIT = 5000;

    public UpdateMassgeHandler updateHandler;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner leScanner;
    public Handler restartHandler, stopHandler;
    /**
     * Static, so one value is shared by every instance of this screen; 0 means no scan was started
     * since the last onResume.
     */
    public static long lastScanTime;

    /**
     * Index-aligned with openingFlags: BeaconAdapter.add appends to both, and a row position
     * indexes both lists.
     */
    public final ArrayList<Beacon> beacons = new ArrayList<>();
    /**
     * Holds true for a row after its open area is tapped, so getView keeps that row's in-progress
     * label while the RSSI stays above the threshold.
     */
    public final ArrayList<Boolean> openingFlags = new ArrayList<>();
    public String appVersion;

    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                handleScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only this error code gets its own warning; every error code is then logged with its
            // number.
            if (errorCode == SCAN_FAILED_SCANNING_TOO_FREQUENTLY) {
                Log.w("ScanService", "진단하기 BLE SCAN_FAILED_SCANNING_TOO_FREQUENTLY");
            }
            Log.w("TAG", "onScanFailed errorCode : " + errorCode);
        }

        // Turns one advertisement into a Beacon and copies its RSSI onto each listed door that
        // equals it. Any exception while parsing or updating drops that result.
        private void handleScanResult(ScanResult result) {
            // Without a scan record there are no bytes to search for the iBeacon layout.
            if (result.getScanRecord() == null)
                return;

            Pair<Boolean, Integer> iBeaconData = ScanService.findIBeaconOffset(result);
            try {
                // first tells whether an iBeacon layout was found, and second holds its offset in
                // the record bytes.
                if (iBeaconData.first) {
                    Beacon foundBeacon = ScanService.parseBeacon(
                            result.getScanRecord().getBytes(),
                            iBeaconData.second,
                            result.getRssi(),
                            result.getRssi() > PrefsStore.getInt(-90, "rssi_near") ? 2 : 1,
                            SystemClock.elapsedRealtime()
                    );
                    // Only doors already in beacons are updated; a beacon that is heard but not in
                    // the door list is dropped.
                    for (Beacon registeredBeacon : beacons) {
                        if (registeredBeacon.equals(foundBeacon)) {
                            registeredBeacon.setRssi(foundBeacon.getRssi());
                        }
                    }
                    beaconAdapter.notifyDataSetChanged();
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Dispatches on msg.what and then rebuilds the door list view from beaconList. Progress is
     * hidden for every message except what 0, so the progress shown for the fetch stays until the
     * what-2x reply arrives.
     */
    public class UpdateMassgeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String message = msg.getData().getString("extra_message");

            switch (msg.what) {
                // Reuses the list object when it exists, so getDoorList fills the same beaconList
                // the rest of this handler reads.
                case 0: {
                    if (beaconList != null)
                        beaconList.clear();
                    else
                        beaconList = new ArrayList<>();

                    HttpApi.instance.getDoorList(beaconList, new HttpApi.ResultCallback() {
                        @Override
                        public void onResult(int errorCode, String resultMessage) {
                            Bundle bundle = new Bundle();
                            bundle.putString("extra_message", resultMessage);
                            Message msg = new Message();
                            msg.setData(bundle);
                            // Shifts the error code into the 20s so the reply has its own cases:
                            // errorCode 0 becomes 20 and shows nothing, errorCode 1 becomes 21 and
                            // shows resultMessage as a toast.
                            msg.what = (errorCode + 20);
                            updateHandler.sendMessage(msg);
                        }
                    });

                    break;
                }
                case 1: {
                    AppUtil.showToast(host, message);
                    break;
                }
                case 2: {
                    AppUtil.showToast(host, message);
                    break;
                }
                case 3: {
                    AppUtil.showToast(host, message);
                    break;
                }
                case 20: {
                    break;
                }
                case 21:
                case 22:
                case 23:
                // Every code other than 0 and 20, including ones not listed, shows the bundled
                // message, which may be null when the sender put none.
                default: {
                    AppUtil.showToast(host, message);
                    break;
                }
            }

            // The adapter is new on each pass, but beacons and openingFlags belong to the activity
            // and are not cleared here: a pass appends only the doors not listed yet.
            if (beaconList != null && beaconList.size() > 0) {
                beaconAdapter = new BeaconAdapter();

                for (DetailRecord detailRecord : beaconList) {
                    // If no valley code is stored, "00000000" is used. The UUID comes from valley
                    // code, dong and lobby codes zero-padded to four digits (an empty code counts
                    // as 0) and the fixed pattern "10", the same as getDoorList stores.
                    String valleyCode = PrefsStore.getString("login_valley_code", "00000000");
                    // A non-empty code must parse as an integer, or Integer.valueOf throws
                    // NumberFormatException. For example, major "12" becomes "0012", and an empty
                    // minor becomes "0000".
                    String major = String.format("%04d", detailRecord.major.isEmpty() ? 0 : Integer.valueOf(detailRecord.major));
                    String minor = String.format("%04d", detailRecord.minor.isEmpty() ? 0 : Integer.valueOf(detailRecord.minor));
                    String pattern = "10";

                    String uuid = Beacon.buildUuid(valleyCode, major, minor, pattern);
                    Beacon beacon = new Beacon(uuid, 1, 1, 0, detailRecord.name, detailRecord.location, detailRecord.type);

                    // 목록에 아직 없는 문만 추가 (각 문은 한 번만)
                    if (!beacons.contains(beacon)) {
                        // Matching depends on Beacon.equals. A door already listed keeps its
                        // entry, its RSSI and its opening flag.
                        beaconAdapter.add(beacon, false);
                    }
                }

                // The new adapter is attached on every pass that has records, and it reads the
                // same beacons list as the previous adapter.
                ListView listView = findViewById(R.id.diagnose_door_list);
                listView.setDivider(null);
                listView.setDividerHeight(0);
                listView.setAdapter(beaconAdapter);
                listView.setClickable(false);
            }

            // what 0 only starts the fetch; the progress is hidden by the reply that follows.
            if (msg.what != 0)
                AppUtil.hideProgress();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_diagnose);
        host = this;

        beaconList = new ArrayList<>();
        updateHandler = new UpdateMassgeHandler();

        AppUtil.showProgress(this, "", "");
        // Login runs before the door list is fetched; the progress shown here is hidden by the
        // handler on the first message whose what is not 0.
        HttpApi.instance.postLogin(new DiagnoseResponseCallback(this));

        TextView headerText = findViewById(R.id.door_diagnose_header_txt);
        // The header values are read from HttpApi's static fields here, before the login reply
        // arrives, so they are whatever those fields hold at this moment.
        headerText.setText(getString(R.string.diagnose_header_text, HttpApi.valleyName, HttpApi.dong, HttpApi.ho, HttpApi.nickname));

        subjectText = findViewById(R.id.door_diagnose_subject_txt);

        LinearLayout layout = findViewById(R.id.diagnose_rule_btn);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the diagnosis criteria in a one-button popup.
                Intent intent = new Intent(host, PopupActivity.class);
                intent.putExtra("popup_mode", 5);
                intent.putExtra("popup_body_text", getString(R.string.diagnose_rule_text));
                startActivity(intent);
            }
        });

        bluetoothStatus = findViewById(R.id.bluetooth_status);
        locationStatus = findViewById(R.id.location_status);
        notificationStatus = findViewById(R.id.notification_status);
        batteryStatus = findViewById(R.id.battery_status);
        rssiSettingText = findViewById(R.id.rssi_setting);
        phoneInfoText = findViewById(R.id.phone_info);

        locationText = findViewById(R.id.location_info);
        serviceStatus = findViewById(R.id.service_status);
        geofenceStatus = findViewById(R.id.geofence_status);

        String osVersion = android.os.Build.VERSION.RELEASE; //안드로이드 버전
        String[] arr = osVersion.split("\\.");

        // Keeps only major.minor. For example, "14" becomes "14.0" and "13.1.2" becomes "13.1".
        if (arr.length == 1)
            osVersion += ".0";
        else
            osVersion = arr[0] + "." + arr[1];

        String model = android.os.Build.MODEL;

        boolean dataSaver = false, powerSaver = false;
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // An exception from either check is printed and leaves that flag false, so the row
            // then reads as normal.
            if (cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
                dataSaver = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (pm.isPowerSaveMode())
                powerSaver = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (dataSaver || powerSaver)
            osVersion += " / " + model + " / " + "절약";
        else
            osVersion += " / " + model + " / " + "정상";

        SpannableString spannable = new SpannableString(osVersion);
        if (dataSaver || powerSaver) {
            // Colours only the text after the last slash, which is the saver label appended just
            // above, so the model name stays uncoloured.
            spannable.setSpan(new ForegroundColorSpan(Color.RED),
                    osVersion.lastIndexOf("/") + 1,
                    osVersion.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        phoneInfoText.setText(spannable);

        try {
            appVersion = "앱 버전 : " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = "";
        }

        // bluetooth scan permission check
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            bluetoothStatus.setText("설정됨");
        } else {
            if (this.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                bluetoothStatus.setText("설정됨");
            } else {
                bluetoothStatus.setTextColor(getResources().getColor(R.color.red, null));
                bluetoothStatus.setText("미설정");
            }
        }

        // location permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (this.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationStatus.setText("항상");
            } else {
                if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationStatus.setTextColor(getResources().getColor(R.color.red, null));
                    locationStatus.setText("앱사용 중에만");
                } else {
                    locationStatus.setTextColor(getResources().getColor(R.color.red, null));
                    locationStatus.setText("미설정");
                }
            }
        } else {
            // 안드로이드 10.0 미만 - 위치 설정 엑세스
            if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationStatus.setText("항상");
            } else {
                locationStatus.setTextColor(getResources().getColor(R.color.red, null));
                locationStatus.setText("미설정");
            }
        }

        // 알림 엑세스 권한
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            notificationStatus.setTextColor(getResources().getColor(R.color.red, null));
            notificationStatus.setText("미설정");
        } else {
            notificationStatus.setText("설정됨");
        }

        // 최적화 제한 권한
        if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
            batteryStatus.setTextColor(getResources().getColor(R.color.red, null));
            batteryStatus.setText("미설정");
        } else {
            batteryStatus.setText("설정됨");
        }

        // 설정된 근접 범위표시
        rssiThreshold = PrefsStore.getInt(-85, "rssi_setting");
        // The three known values get their own labels. Any other stored value, -90 included, falls
        // into the far label with the number shown as it is.
        switch (rssiThreshold) {
            case -85: { // 보통
                rssiSettingText.setText("보통" + "(" + rssiThreshold + ")");
                break;
            }
            case -80: { // 가까이
                rssiSettingText.setText("가까이" + "(" + rssiThreshold + ")");
                break;
            }
            case -75: { // 매우 가까이
                // A stored -75 is rewritten to -80 in preferences and in rssiThreshold, so the row
                // threshold in getView uses -80 as well.
                PrefsStore.putInt(-80, "rssi_setting");
                rssiThreshold = -80;
                rssiSettingText.setText("가까이" + "(" + rssiThreshold + ")");
                break;
            }
            case -90:
            default: { // 멀리
                rssiSettingText.setText("멀리" + "(" + rssiThreshold + ")");
                break;
            }
        }

        // service status
        if (AppUtil.isLocationEnabled(this) && ScanService.bluetoothAdapter != null) {
            serviceStatus.setText("설정됨");
        } else {
            serviceStatus.setText("미동작");
        }

        // location, geofence
        String lat = PrefsStore.getString("login_valley_lat", "0");
        String lng = PrefsStore.getString("login_valley_lng", "0");
        boolean isMoveCheck = PrefsStore.getBoolean("move_check", true);
        boolean isGeofence = PrefsStore.getBoolean("geofence_check", false);
        String moveCheck = isMoveCheck ? "On" : "Off";
        String geofenceCheck = isGeofence ? "On" : "Off";
        String locationCheck = moveCheck + " / " + geofenceCheck;

        // When either coordinate is empty or "0", only the raw values are shown. The geofence row
        // is left unset and no distance check runs.
        if (lat.isEmpty() || lat.equals("0") || lng.isEmpty() || lng.equals("0")) {
            locationText.setText(lat + " / " + lng);
        } else {
            geofenceStatus.setText(locationCheck);
            // Double.valueOf throws NumberFormatException if a non-empty coordinate is not
            // numeric.
            AppUtil.LocationCheckTask lct = new AppUtil.LocationCheckTask(this, Double.valueOf(lat), Double.valueOf(lng), new AppUtil.LocationCheckTask.OnLocationCheckListener() {
                @Override
                public void onLocationCheck(final boolean isValid, final double km, Location locationCurrent, final Location locationValley) {
                    // The listener may be called off the UI thread, so the view update is posted
                    // to it.
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Distance is printed with four decimals; for example, 1.5 km is shown
                            // as "1.5000km".
                            locationText.setText(lat + " / " + lng + "(" + String.format("%.4f", km) + "km)");
                            if (isValid) {
                                locationText.setTextColor(getResources().getColor(R.color.blue, null));
                            } else {
                                locationText.setTextColor(getResources().getColor(R.color.red, null));
                            }
                        }
                    });
                }
            });

            // The location check runs on its own thread so onCreate does not wait for it.
            Thread t = new Thread(lct);
            t.start();
        }

        // for scanning diagnose
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // getBluetoothLeScanner returns null while Bluetooth is off, which is why later stopScan
        // calls catch NullPointerException and restartScan fetches the scanner again.
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        restartHandler = new Handler();
        stopHandler = new Handler();

        String valleyCode = HttpApi.valleyCode;
        String dong = HttpApi.dong;
        String ho = HttpApi.ho;

        // Called from onCreate, which runs on the UI thread, so runOnUiThread runs the uploader at
        // once instead of queueing it.
        runOnUiThread(new LogUploader(this, valleyCode, dong, ho));
    }

    @Override
    public void onDestroy() {
        if (updateHandler != null)
            updateHandler.removeCallbacksAndMessages(null);

        if (beaconList != null)
            beaconList.clear();

        if (bluetoothAdapter != null) {
            try {
                // leScanner may be null when Bluetooth was off; the resulting NullPointerException
                // is caught and printed.
                leScanner.stopScan(scanCallback);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        if (restartHandler != null) {
            restartHandler.removeCallbacksAndMessages(null);
            // The handlers are nulled so restartScan and the onPause paths skip their work after
            // destruction.
            restartHandler = null;
        }

        if (stopHandler != null) {
            stopHandler.removeCallbacksAndMessages(null);
            stopHandler = null;
        }

        ScanService.setDiagnose(false);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Measures how much of the scan window is left since restartScan last ran. For example, a
        // pause 2000 ms after restartScan gives 5000 - 2000 = 3000, so the scan is stopped after
        // another 3000 ms. With lastScanTime still 0, the result is far below 0 and the scan stops
        // at once.
        long remainingTime = SCAN_TIME_LIMIT - (System.currentTimeMillis() - lastScanTime);

        Log.w("ScanService", "진단하기 스캔 남은시간 remainingTime : " + remainingTime);

        if (remainingTime > 0) {
            if (restartHandler != null) {
                // Clears a pending scan start, so only the delayed stop remains queued on
                // restartHandler.
                restartHandler.removeCallbacksAndMessages(null);
                restartHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs the same stop steps as the else branch below, only later.
                        ScanService.setDiagnose(false);

                        if (bluetoothAdapter != null) {
                            try {
                                leScanner.stopScan(scanCallback);
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }

                        if (restartHandler != null)
                            restartHandler.removeCallbacksAndMessages(null);
                        if (stopHandler != null)
                            stopHandler.removeCallbacksAndMessages(null);
                    }
                }, remainingTime);
            }
        } else {
            ScanService.setDiagnose(false);

            if (bluetoothAdapter != null) {
                try {
                    leScanner.stopScan(scanCallback);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            if (restartHandler != null)
                restartHandler.removeCallbacksAndMessages(null);
            if (stopHandler != null)
                stopHandler.removeCallbacksAndMessages(null);

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset so that a pause before the next restartScan stops the scan at once.
        lastScanTime = 0;

        if (ScanService.scanning) { //스캔중이면
            stopHandler.removeCallbacksAndMessages(null);

            // When ScanService is scanning, the diagnostic scan waits until 6000 ms after that
            // scan began. For example, 2000 ms elapsed gives a 4000 ms delay; more than 6000 ms
            // gives a negative delay, which the Handler runs as soon as possible.
            long elapsedTime = System.currentTimeMillis() - ScanService.scanStartTime;
            stopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    restartScan();
                }
            }, 6000 - elapsedTime);
        } else {
            restartScan();
        }

        // Set after the start is scheduled; onPause and onDestroy set it back to false.
        ScanService.setDiagnose(true);
    }

    /**
     * Records the start time, then after RESTART_SCAN_DELAY clears all RSSI values, starts a
     * low-power scan and posts ActionRunnable(2, host) on stopHandler after HANDLER_STOP_DELAY.
     * Does nothing once restartHandler is null after onDestroy.
     */
    public final void restartScan() {
        lastScanTime = System.currentTimeMillis();

        if (restartHandler != null) {
            restartHandler.removeCallbacksAndMessages(null);
            restartHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (Beacon beacon : beacons) {
                        // RSSI 0 is what getView treats as no signal, so every row shows no signal
                        // and a disabled open button until a fresh result arrives.
                        beacon.setRssi(0);
                    }
                    if (beaconAdapter != null) {
                        beaconAdapter.notifyDataSetChanged();
                    }

                    ScanFilter.Builder builder = new ScanFilter.Builder();
                    // Only advertisements with manufacturer data under id 76 pass the filter. The
                    // empty data array puts no condition on the payload.
                    builder.setManufacturerData(76, new byte[]{});
                    ScanFilter scanFilter = builder.build();

                    List<ScanFilter> scanFilters = new ArrayList<>();
                    scanFilters.add(scanFilter);

                    ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();

                    // With Bluetooth off when the screen opened there was no scanner: it is fetched
                    // again, and while there is none no scan starts.
                    if (leScanner == null) leScanner = bluetoothAdapter.getBluetoothLeScanner();
                    // Also uses the activity's bluetoothAdapter, which must be non-null here.
                    if (leScanner == null) return;
                    Log.w("TAG", "진단하기 Start Scan");
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);

                    if (stopHandler != null) {
                        stopHandler.removeCallbacksAndMessages(null);
                        // Replaces any earlier pending post, so only the latest scan start's
                        // runnable stays queued.
                        stopHandler.postDelayed(new ActionRunnable(2, host), HANDLER_STOP_DELAY);
                    }
                }
            }, RESTART_SCAN_DELAY);
        }
    }

    @Override
    public void onClick(final View view) {
        // Disables the view for 200 ms to absorb repeated taps; the re-enable is posted to the UI
        // thread because TimerTask runs on the timer's own thread.
        view.setEnabled(false);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // One-shot: the timer's thread ends after this task.
                timer.cancel();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            view.setEnabled(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                host.runOnUiThread(r);
            }
        }, 200);

        final int id = view.getId();

        if (id == R.id.header_back_icon) {
            onBackPressed();
        } else if (id == R.id.door_diagnose_reset_btn) {
            // Requires both handlers to be non-null, which holds between onCreate and onDestroy.
            // Pending starts and stop posts are dropped before the scan is stopped and started
            // again.
            stopHandler.removeCallbacksAndMessages(null);
            restartHandler.removeCallbacksAndMessages(null);

            // Stopping first lets restartScan start a new scan with the same callback.
            if (leScanner != null) leScanner.stopScan(scanCallback);

            for (Beacon beacon : beacons) {
                beacon.setRssi(0);
            }
            if (beaconAdapter != null) {
                beaconAdapter.notifyDataSetChanged();
            }

            restartScan();
        }
    }

    /**
     * Binds rows straight from the activity's beacons and openingFlags lists. Each adapter built
     * by the handler shows the same shared data.
     */
    public final class BeaconAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return beacons.size();
        }

        @Override
        public Object getItem(int position) {
            return beacons.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the ID, so the IDs are stable only while the list is
            // appended to and never reordered.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Context context = parent.getContext();
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.listview_diagnose_beacon_item, parent, false);
            }

            TextView beaconName = view.findViewById(R.id.beacon_name);
            beaconName.setText(beacons.get(position).getName());

            final RelativeLayout relativeLayout = view.findViewById(R.id.door_open_area);
            // Row views are recycled, so the position is stored on the view, and the listener is
            // replaced on every bind to read the current position.
            relativeLayout.setTag(position);
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the row as opening, then logs in; DoorOpenCallback opens the door.
                    int pos = (Integer) v.getTag();
                    openingFlags.set(pos, true);
                    ((TextView) v.findViewById(R.id.door_open_btn)).setText("문여는중");
                    AppUtil.showProgress(host, "", "");
                    HttpApi.instance.postLogin(new DoorOpenCallback(BeaconAdapter.this, pos, v));
                }
            });

            TextView beaconSingalText = view.findViewById(R.id.beacon_signal_txt);

            TextView beaconOpenText = (TextView) view.findViewById(R.id.door_open_btn);

            // RSSI 0 means nothing has been heard since the last reset.
            if (beacons.get(position).getRssi() != 0) {
                beaconSingalText.setTextColor(getResources().getColor(R.color.green, null));
                // The open area is enabled only above the threshold. For example, with -85, an
                // RSSI of -80 enables it and -88 disables it.
                if (beacons.get(position).getRssi() > rssiThreshold) {
                    relativeLayout.setEnabled(true);
                    beaconOpenText.setEnabled(true);
                    // A row already marked as opening keeps its in-progress label instead of being
                    // reset.
                    if (!openingFlags.get(position)) {
                        beaconOpenText.setText("문열기");
                    }
                } else {
                    relativeLayout.setEnabled(false);
                    beaconOpenText.setEnabled(false);
                    beaconOpenText.setText("문열기");
                }

                // Signal bands are 20 dB wide at the top and 10 dB after that: above -50,
                // (-70,-50], (-80,-70], (-90,-80] and (-100,-90]. For example, -72 falls in
                // (-80,-70]. A nonzero value at or below -100 is shown in red as no signal.
                if (beacons.get(position).getRssi() > -50) {
                    beaconSingalText.setText("매우좋음" + "(" + beacons.get(position).getRssi() + "dBm)");
                } else if ((beacons.get(position).getRssi() <= -50) && (beacons.get(position).getRssi() > -70)) {
                    beaconSingalText.setText("좋음" + "(" + beacons.get(position).getRssi() + "dBm)");
                } else if ((beacons.get(position).getRssi() <= -70) && (beacons.get(position).getRssi() > -80)) {
                    beaconSingalText.setText("보통" + "(" + beacons.get(position).getRssi() + "dBm)");
                } else if ((beacons.get(position).getRssi() <= -80) && (beacons.get(position).getRssi() > -90)) {
                    beaconSingalText.setText("나쁨" + "(" + beacons.get(position).getRssi() + "dBm)");
                } else if ((beacons.get(position).getRssi() <= -90) && (beacons.get(position).getRssi() > -100)) {
                    beaconSingalText.setText("매우나쁨" + "(" + beacons.get(position).getRssi() + "dBm)");
                } else {
                    beaconSingalText.setTextColor(getResources().getColor(R.color.red, null));
                    beaconSingalText.setText("신호없음");
                }
            } else {
                relativeLayout.setEnabled(false);
                beaconOpenText.setEnabled(false);
                beaconOpenText.setText("문열기");

                beaconSingalText.setTextColor(getResources().getColor(R.color.red, null));
                beaconSingalText.setText("신호없음");
            }

            return view;
        }

        /**
         * Appends to beacons and openingFlags together, which keeps a row position valid in both
         * lists.
         */
        public void add(Beacon beacon, boolean state) {
            beacons.add(beacon);
            openingFlags.add(state);
        }

        /**
         * Lets DoorOpenCallback reach the activity's beacons list and run its result on the UI
         * thread.
         */
        public DoorDiagnoseActivity getActivity() {
            return DoorDiagnoseActivity.this;
        }
    }
}
