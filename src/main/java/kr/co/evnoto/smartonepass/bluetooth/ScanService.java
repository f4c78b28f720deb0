/*
 * Commands arrive as broadcasts that ScanReceiver and ReceiveTask turn into startService calls,
 * and onStartCommand maps each action to startBleLoop, stopBleLoop or a single stopScanInternal.
 * startBleLoop runs startScanInternal, which walks a chain of gates before calling startScan, and
 * posts a ScanRescheduleTask on mainHandler; stopScanInternal ends the scan and hands the
 * collected targetBeacons to flushBeacons. The scan callback parses each advertisement with
 * findIBeaconOffset and parseBeacon and keeps those found in BeaconDao. The accelerometer
 * listener, setSensorMonitoring and setDiagnose flip the static hasMoved and diagnoseMode flags
 * and broadcast RECEIVER_START_SCAN_BLE when scanning may resume. onDestroy tears the static state
 * down and, when the loop was running, sets an alarm to bring the service back.
 */
package kr.co.evnoto.smartonepass.bluetooth;

import compat.ForegroundCompat;

import beacon.db.BeaconDao;

import app.service.BeaconLoginCallback;
import app.service.ScanListener;
import app.service.ScanRescheduleTask;

import app.api.AppUtil;
import app.api.HexDigits;
import app.api.HttpApi;
import app.api.LogArchiver;
import app.api.PrefsStore;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import kr.co.evnoto.smartonepass.Data.TimeSettingItem;
import kr.co.evnoto.smartonepass.Fragment.TimeListTypeToken;
import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.RestartService.AlarmRecever;
import kr.co.evnoto.smartonepass.SplashActivity;
import kr.co.evnoto.smartonepass.receiver.GeofenceBroadcastReceiver;

/**
 * Foreground service that runs a repeating BLE scan loop. It keeps scanned beacons that match the
 * stored beacon list and sends each one to postLogin whenever a scan stops. Scanning is held
 * back by diagnose mode, by the geofence state and by accelerometer-based movement detection. Most
 * state is static and is shared with the static callbacks below.
 */
public class ScanService extends Service {
    public BluetoothManager bluetoothManager;
    /**
     * Static so the static callbacks and stopScanInternal can reach it; onDestroy sets it and
     * leScanner to null so the next onCreate fetches fresh ones, since onCreate only fetches while
     * they are null.
     */
    public static BluetoothAdapter bluetoothAdapter;
    public static BluetoothLeScanner leScanner;

    /**
     * scanHandler and restartHandler are cleared and nulled when diagnose mode turns on; all three
     * are recreated when it turns off and nulled in onDestroy, and setDiagnose checks for null
     * before using them.
     */
    public static Handler scanHandler;
    public static Handler restartHandler;
    public static Handler stopScanHandler;

    /**
     * True from just before startScan until stopScanInternal or setDiagnose sets it false;
     * onScanResult drops results while false and startScanInternal refuses a second scan while
     * true.
     */
    public static boolean scanning;
    /**
     * Wall-clock start of the current scan, read by setDiagnose to decide how long to wait before
     * stopping.
     */
    public static long scanStartTime;
    public static long scanStopDelayMs = 3000;   // stop 후 안정화 텀
    public static long loopIntervalMs = 3000; // 전체 루프 주기

    public static boolean diagnoseMode;

    /**
     * The most recent beacon newly added to targetBeacons.
     */
    public static Beacon lastTargetBeacon;

    public static ScanListener beaconSink;
    /**
     * Matched beacons of the current scan, kept free of equal duplicates; created in
     * onStartCommand, emptied by flushBeacons and set to null in onDestroy.
     */
    public static ArrayList<Beacon> targetBeacons;

    public static boolean isReady;

    public PowerManager.WakeLock wakeLock;
    public static Context appContext;

    public static SensorManager sensorManager;
    public static Sensor accelSensor;
    public final int sensorType = Sensor.TYPE_LINEAR_ACCELERATION;
    /**
     * Flat list of x, y, z triples from the linear acceleration sensor; a window of ten samples is
     * 30 entries.
     */
    public static ArrayList<Float> accelValues;
    /**
     * Number of stationary windows in a row; a moving window resets it to 0.
     */
    public static int stableCount;

    public static Handler sensorHandler;

    public static GeofencingClient geofencingClient;
    public static ArrayList<Geofence> geofenceList = new ArrayList<>();
    public static PendingIntent geofencePendingIntent;
    /**
     * startScanInternal skips while this is false; it starts true and onCreate sets it true
     * whenever no geofence is set up.
     */
    public static boolean inGeofence = true;
    public static boolean geofenceRegistered;

    /**
     * Movement gate for startScanInternal; set false after a run of stationary windows and true
     * again on movement or when monitoring is turned off.
     */
    public static boolean hasMoved = true;

    /**
     * Next tenth of the current second (1 to 9) at which the listener takes a sample; reset to 1
     * in the first tenth.
     */
    public static int sampleCount = 1;

    public static long startTime;
    public static long elapsedMillis = 0;

    /**
     * Milliseconds within the current second (0 to 999) of the time since startTime, refreshed
     * only on sensor events that are not sampled.
     */
    public static int elapsedMsInSecond;

    public final ScanReceiver scanReceiver = new ScanReceiver();

    /**
     * Reread from the rssi_setting preference at each scan start; onScanResult ignores weaker
     * results, e.g. with -80 a result at -85 is dropped and one at -78 kept.
     */
    public static int rssiThreshold = -80;         // 스캔될 Beacon의 신호 세기 기준값
    /**
     * Carries the loop's ScanRescheduleTask posts; removeCallbacksAndMessages(null) on it drops
     * every pending one, so a restart replaces a pending post instead of adding to it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True while the loop is meant to run; startScanInternal and the RECEIVER_STOP_SCAN_BLE branch
     * check it, and onDestroy reads it to decide on a restart.
     */
    public volatile boolean loopRunning = false;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("MissingPermission")
    @Override
    public final void onCreate() {
        super.onCreate();
        Log.w("ScanService", "onCreate()");
        // Stored statically so the static callbacks can log, broadcast and reach the package name.
        appContext = getApplicationContext();

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelSensor = sensorManager.getDefaultSensor(sensorType);

        accelValues = new ArrayList<>();
        // Handler on the thread running onCreate; setSensorMonitoring below needs it,
        // sensorManager and appContext, hence this order.
        sensorHandler = new Handler();

        // Reference point for the sensor's elapsed-time arithmetic.
        startTime = SystemClock.uptimeMillis();
        // Movement detection is on unless the move_check preference turns it off.
        setSensorMonitoring(PrefsStore.getBoolean("move_check", true));

        //지오펜스
        geofencingClient = LocationServices.getGeofencingClient(this);
        // A fresh list, since the field is static and could still hold the region of an earlier
        // instance.
        geofenceList = new ArrayList<>();

        Intent geofenceIntent = new Intent(getBaseContext(), GeofenceBroadcastReceiver.class);
        geofenceIntent.setAction("kr.co.evnoto.smartonepass.GeofenceBroadcastReceiver");

        // On Android 12 and later the geofence PendingIntent is made mutable so location services
        // can add the transition data to it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            geofencePendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, geofenceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            geofencePendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, geofenceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        geofenceRegistered = false;
        boolean useGeofence = PrefsStore.getBoolean("geofence_check", false);
        // geofence 리스너 이중 등록 방지
        geofencingClient.removeGeofences(geofencePendingIntent);
        if (useGeofence) {
            // 지오펜스 처리
            String loginVallyLat = PrefsStore.getString("login_valley_lat", "0");
            String loginVallyLng = PrefsStore.getString("login_valley_lng", "0");
            SharedPreferences preferences = PrefsStore.preferences;
            // Radius in metres, 3000 when unset or when the preferences object is null.
            float loginVallyRadius = preferences != null ? preferences.getFloat("login_valley_radius", 3000) : 3000;

            // Missing coordinates, empty or left at the default "0", switch the geofence option
            // off in preferences and leave scanning ungated by location.
            if (TextUtils.isEmpty(loginVallyLat)  || TextUtils.isEmpty(loginVallyLng)
                    || loginVallyLat.equals("0")  || loginVallyLng.equals("0")) {
                inGeofence = true;
                PrefsStore.putBoolean("geofence_check", false);
            } else {
                try {
                    Double siteLat = Double.valueOf(loginVallyLat);
                    Double siteLng = Double.valueOf(loginVallyLng);

                    //지오펜스 리스너를 설정하고 범위를 지정합니다.
                    Pair<Double, Double> latLng = new Pair<>(siteLat, siteLng);
                    // One circular region that never expires, reporting both entry and exit with
                    // up to 30 s responsiveness.
                    geofenceList.add(new Geofence.Builder()
                        .setRequestId("onepassGeofaence")
                        .setCircularRegion(latLng.first, latLng.second, loginVallyRadius)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setNotificationResponsiveness(30000)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build());

                    // Registration is asynchronous; addGeofences only logs the outcome.
                    addGeofences();

                } catch (NumberFormatException e) {
                    // 문자열이 Double 형식으로 변환할 수 없는 경우 예외 처리
                    e.printStackTrace();
                    // A coordinate that does not parse leaves no geofence registered and
                    // inGeofence as it was; only this log entry records it.
                    String stackTrace = "onCreate NumberFormatException site_lat : " + loginVallyLat + ", site_lng : " + loginVallyLng;
                    LogArchiver.writeLog(getApplicationContext(), stackTrace, "ScanService", null);
                }
            }

        } else {
            inGeofence = true;
        }

        String text = getBaseContext().getResources().getString(R.string.state_beacon_bluetooth_scanning);
        //블루투스 스캔을 위한 채널
        Log.w("ScanService", "startForegroundService()");

        // A RuntimeException while building the notification or starting foreground is printed and
        // the rest of onCreate still runs.
        try {
            String NOTIFICATION_CHANNEL_ID = "hdc_onepass";
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            builder.setSmallIcon(R.mipmap.icon);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(text);
            builder.setOngoing(true);
            Intent notificationIntent = new Intent(this, SplashActivity.class);
            notificationIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Android 12 and later require a mutability flag on every PendingIntent.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                builder.setContentIntent(PendingIntent.getActivity(
                        this, 0, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
            } else {
                builder.setContentIntent(PendingIntent.getActivity(
                        this, 0, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
            }
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            NOTIFICATION_CHANNEL_ID
                            , "OnePass"
                            , NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(
                    notificationChannel);

            Notification notification = builder.build();

            // Android 14 and later go through ForegroundCompat; older versions start foreground
            // with notification id 30009.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundCompat.startForeground(this, notification);
            } else {
                startForeground(30009, notification);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        // Reset here because these flags are static and may still hold values from an earlier
        // instance.
        scanning = false;
        diagnoseMode = false;

        scanHandler = new Handler();
        restartHandler = new Handler();
        stopScanHandler = new Handler();

        // The four loop commands, all delivered through ScanReceiver and ReceiveTask back into
        // onStartCommand.
        IntentFilter filter = new IntentFilter();

        filter.addAction("kr.co.evnoto.smartonepass.RECEIVER_START_RESEND_SERVICE");
        filter.addAction("kr.co.evnoto.smartonepass.RECEIVER_STOP_RESEND_SERVICE");

        filter.addAction("kr.co.evnoto.smartonepass.RECEIVER_START_SCAN_BLE");
        filter.addAction("kr.co.evnoto.smartonepass.RECEIVER_STOP_SCAN_BLE");

        // From Android 12 on the receiver is registered as not exported; the app's own broadcasts
        // still arrive because each one sets its package.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            registerReceiver(scanReceiver, filter);
        } else {
            registerReceiver(scanReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }

        // Each lookup runs only while its target is null, so static values left by a live instance
        // are reused.
        if(bluetoothManager == null)
            bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if(bluetoothAdapter == null && bluetoothManager != null)
            bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter != null && leScanner == null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        // On Android 12 and later a non-zero count from checkPermissions stops the service before
        // the loop starts, leaving loopRunning false.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R){
            String[] permissions = new String[]
                    {Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_ADVERTISE};
            int checkCount = SplashActivity.checkPermissions(getApplicationContext(), permissions);
            if (checkCount != 0) {
                //권한이 없는 경우 서비스를 멈춤
                stopSelf();
                return;
            }
        }
        startBleLoop("onCreate");

    }

    /**
     * Guarded only by diagnoseMode here; the other conditions are checked in startScanInternal, so
     * the next ScanRescheduleTask is posted even when the scan itself was skipped.
     */
    public final void startBleLoop(String reason) {
        Log.w("ScanService", "startBleLoop from=" + reason + " loopRunning=" + loopRunning);
        if (diagnoseMode) return;
        // Set before the scan call because startScanInternal returns at once while loopRunning is
        // false.
        loopRunning = true;

        // 혹시 남아있는 콜백 제거
        mainHandler.removeCallbacksAndMessages(null);

        startScanInternal("startBleLoop:");
        // 다음 루프 예약
        if (loopRunning) {
            // With the default loopIntervalMs of 3000, the next ScanRescheduleTask, with argument
            // 0, runs 3 s after this call.
            mainHandler.postDelayed(new ScanRescheduleTask(this, 0), loopIntervalMs);
        }
    }

    /**
     * Clearing loopRunning first makes any later startScanInternal return early; the stop also
     * flushes collected beacons through stopScanInternal.
     */
    public final void stopBleLoop(String reason) {
        Log.w("ScanService", "stopBleLoop from=" + reason);
        loopRunning = false;
        mainHandler.removeCallbacksAndMessages(null);
        stopScanInternal("stopBleLoop:");
    }

    @SuppressLint("MissingPermission")
    public final void startScanInternal(String from) {
        try {
            // Gates in order: loop running, diagnose off, inside the geofence, moved, scanner
            // present, Bluetooth and location on, not already scanning; any failing gate returns
            // without touching scanning.
            if (!loopRunning) return;

            if (diagnoseMode) return;
            if (!inGeofence) {
                Log.w("ScanService", "startScanInternal skip (not in geofence) from=" + from);
                return;
            }
            if (!hasMoved) {
                Log.w("ScanService", "startScanInternal skip (not moved) from=" + from);
                return;
            }

            // Fetched again while null: with Bluetooth off at onCreate there was no scanner yet.
            if (bluetoothAdapter != null && leScanner == null) leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothAdapter == null || leScanner == null) {
                Log.w("ScanService", "startScanInternal skip adapter/scanner null from=" + from);
                return;
            }

            // Any exception from the location service lookup counts as location off.
            boolean gpsOn = false;
            try {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                gpsOn = (lm != null && lm.isLocationEnabled());
            } catch (Exception ignored) {}

            if (!bluetoothAdapter.isEnabled() || !gpsOn) {
                Log.w("ScanService", "startScanInternal skip bt=" + bluetoothAdapter.isEnabled() + " loc=" + gpsOn + " from=" + from);
                return;
            }

            if (scanning) {
                Log.w("ScanService", "startScanInternal already scanning from=" + from);
                return;
            }

            Log.w("ScanService", "BLE SCAN START from=" + from);

            // Only advertisements with manufacturer data under ID 0x4c pass; the empty byte array
            // puts no condition on the payload itself.
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setManufacturerData(0x4c, new byte[]{})
                    .build();
            ArrayList<ScanFilter> filters = new ArrayList<>();
            filters.add(scanFilter);

            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                    .build();

            // Set before startScan so the catch below can reset it if the call throws.
            scanning = true;
            scanStartTime = System.currentTimeMillis();

            rssiThreshold = PrefsStore.getInt(-85, "rssi_setting") ;
            if(rssiThreshold == -75) {          // 이전버전의 설정값이 -75인 경우는 newRssi(-80)로
                rssiThreshold = -80;
                PrefsStore.putInt(rssiThreshold, "rssi_setting");
            }

            leScanner.startScan(filters, scanSettings, scanCallback);

        } catch (Exception e) {
            e.printStackTrace();
            scanning = false;
        }
    }


    @SuppressLint("MissingPermission")
    public static void stopScanInternal(String from) {
        try {
            // stopScan is called only while scanning is true, so a repeated stop only logs.
            if (scanning) {
                Log.w("ScanService", "BLE SCAN STOP from=" + from);
                if (leScanner != null) {
                    leScanner.stopScan(scanCallback);
                }
            } else {
                Log.w("ScanService", "stopScanInternal already stopped from=" + from);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // ✅ stop은 모든 경우에 무조건 false로 정리
            scanning = false;

            // ✅ stop 시점에도 flush
            flushBeacons("stopScanInternal:" + from);
        }
    }

    // ----------------- LE SCAN CALLBACK -----------------
    public static final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results weaker than rssiThreshold, or arriving in diagnose mode or after scanning
            // was cleared, are dropped; e.g. with -80, -79 passes and -81 is dropped.
            if (result.getRssi() >= rssiThreshold
                    && !diagnoseMode
                    && scanning) {
                handleScanResult(result);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results go to handleScanResult without the RSSI, diagnose and scanning checks
            // of onScanResult.
            for (ScanResult result : results) {
                handleScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) { }
    };

    public static void handleScanResult(ScanResult result) {
        // Results without a scan record cannot be parsed and are ignored.
        if (result.getScanRecord() == null) return;

        // findPair.second is the position of the 0x02 0x15 pair minus two; parseBeacon reads UUID,
        // major and minor relative to it.
        Pair<Boolean, Integer> findPair = findIBeaconOffset(result);
        try{
            if (findPair.first) {
                byte[] manufacturerData = result.getScanRecord().getBytes();
                // Classification is 2 when the RSSI is above rssi_near (default -90) and 1
                // otherwise: -70 gives 2, -95 gives 1. A record too short for the fields throws
                // and is caught below.
                Beacon beacon = parseBeacon(
                        manufacturerData,
                        findPair.second,
                        result.getRssi(),
                        result.getRssi() > PrefsStore.getInt(-90, "rssi_near") ? 2 : 1,
                        SystemClock.elapsedRealtime()
                );

                Log.w("ScanService", "This is Beacon(" +beacon.getClassification() + ") : " + beacon.getDescription());
                LogArchiver.writeLog(appContext, "스캔된 비콘 UUID", "ScanService", beacon);

                boolean isEqual = false;
                // Matching uses Beacon.equals. A match copies the stored door (name, ipAddr, newId)
                // and its beaconId and projectId onto the scanned beacon, and that object is what
                // postLogin and postOnePass later receive.
                ArrayList<Beacon> savedBeacons = BeaconDao.getAllBeacons();
                for (Beacon tmp : savedBeacons) {
                    if(tmp.equals(beacon)) {
                        isEqual = true;
                        beacon.setBeaconId(tmp.getBeaconId());
                        beacon.setProjectId(tmp.getProjectId());
                        beacon.setName(tmp.getName());
                        beacon.setIpAddr(tmp.getIpAddr());
                        beacon.setNewId(tmp.getNewId());
                        break;
                    }
                }
                savedBeacons.clear();

                if(isEqual){
                    // contains uses equals, so a beacon matched once stays out until flushBeacons
                    // empties the list.
                    if(targetBeacons.contains(beacon)){         //이미 추가된 비콘이면 패스
                        return;
                    }
                    LogArchiver.writeLog(appContext, "매칭된 비콘 UUID", "ScanService", beacon);
                    Log.e("ScanService", "This is Target Beacon : " + beacon.getDescription() );
                    targetBeacons.add(beacon);

                    lastTargetBeacon = beacon;
                    // The sink (the home screen) hears each new match.
                    if (beaconSink != null) {
                        beaconSink.onScanUpdate();
                    }

                } else {
                    Log.w("ScanService", "로비 리스트에 없는 Beacon(" +beacon.getClassification() + ") : " + beacon.getDescription());
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // elapsedMsInSecond / 100 is the current tenth of a second (0 to 9); in tenth 0 the
            // slot counter restarts at 1, so each pass through a second yields at most nine
            // samples.
            if(elapsedMsInSecond/100 == 0){
                sampleCount = 1;
            }
            // A sample is taken while the tenth has reached sampleCount; other events only refresh
            // the clock and run the window check.
            if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION && elapsedMsInSecond / 100 >= sampleCount) {
                accelValues.add(event.values[0]);
                accelValues.add(event.values[1]);
                accelValues.add(event.values[2]);
                sampleCount++;
            } else {
                long mLastClickTime = SystemClock.uptimeMillis() - startTime;

                elapsedMillis = mLastClickTime;
                elapsedMsInSecond = (int) (mLastClickTime % 1000);

                // Once ten samples (30 values) are stored the window is judged, then the oldest
                // five samples are dropped, so each later check needs five new samples and windows
                // overlap by half.
                if (accelValues.size() >= 30) {
                    if (isStationary()) {
                        // Checked before the increment, so hasMoved turns false on the 16th
                        // stationary window in a row.
                        if (stableCount >= 15) {
                            hasMoved = false;
                        }

                        stableCount++;
                    } else {
                        stableCount = 0;
                        // Only the switch from stopped to moving, inside the geofence, sends
                        // RECEIVER_START_SCAN_BLE, which reaches onStartCommand and restarts the
                        // loop that startScanInternal had been skipping.
                        if (!hasMoved && inGeofence) {
                            Intent i = new Intent("kr.co.evnoto.smartonepass.RECEIVER_START_SCAN_BLE");
                            i.setPackage(appContext.getPackageName());
                            appContext.sendBroadcast(i);
                        }
                        hasMoved = true;
                    }
                    for (int j = 0; j < 15; j++) {
                        accelValues.remove(0);
                    }
                }
            }
        }
        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    };

    /**
     * Runs the same window check as the listener without taking samples, then posts itself again
     * with no delay on sensorHandler, so once posted it repeats until removeCallbacks in
     * setSensorMonitoring or onDestroy.
     */
    public static final Runnable loopRunnable = new Runnable() {
        @Override
        public void run() {
            long mLastClickTime = SystemClock.uptimeMillis() - startTime;

            elapsedMillis = mLastClickTime;
            elapsedMsInSecond = (int) (mLastClickTime % 1000);

                if (accelValues.size() >= 30) {
                    if (isStationary()) {
                        if (stableCount >= 15) {
                            hasMoved = false;
                        }

                        stableCount++;
                    } else {
                        stableCount = 0;
                        if (!hasMoved && inGeofence) {
                            Intent i = new Intent("kr.co.evnoto.smartonepass.RECEIVER_START_SCAN_BLE");
                            i.setPackage(appContext.getPackageName());
                            appContext.sendBroadcast(i);
                        }
                        hasMoved = true;
                    }
                    for (int j = 0; j < 15; j++) {
                        accelValues.remove(0);
                    }
                }
            sensorHandler.postDelayed(this, 0);
        }
    };

    /**
     * Compares each of the first ten samples with the next: for the nine neighbouring pairs it
     * averages the absolute x, y and z differences, and an average under 0.2 marks the pair
     * steady. E.g. differences 0.1, 0.3, 0.1 average 0.167 and count; 0.3, 0.3, 0.1 average 0.233
     * and do not. Five steady pairs out of nine make the window stationary. The local stableCount
     * hides the static field of the same name.
     */
    public static boolean isStationary() {
        int stableCount = 0;

        for (int i = 0; i < 27; i = i + 3) {
            float diffM = (Math.abs((accelValues.get(i) - accelValues.get(i + 3))) +
                    Math.abs((accelValues.get(i + 1) - accelValues.get(i + 4))) +
                    Math.abs((accelValues.get(i + 2) - accelValues.get(i + 5)))) / 3;

            if (diffM < 0.2) {
                stableCount++;
            }
        }

        if (stableCount >= 5) { // 안정적인 구간이 5개 이상이면..
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Log.w("ScanService", "onStartCommand() intent :" + intent);
        try {
            // WakeLock이 유효한지 확인
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ScanService::ServiceWakeLock");
                // Not reference counted, so one release frees it however many times it was
                // acquired.
                wakeLock.setReferenceCounted(false);
            }

           // 잡혀있지 않을 때만 2분간 잡는다
           if(!wakeLock.isHeld()) wakeLock.acquire(2 * 60 * 1000);
        } catch (Exception e) {e.printStackTrace();}

        // Created here rather than in onCreate; handleScanResult and flushBeacons read it.
        if(targetBeacons == null) {
            targetBeacons = new ArrayList<>();
        }

        String action = (intent != null) ? intent.getAction() : null;
        if (action == null) {
            // 최초/예외 케이스: 루프가 죽어있을 수 있으니 시작
            startBleLoop("intent=null");
            return START_STICKY;
        }

        // ---- Stop: 루프 자체 정지 ----
        if ("kr.co.evnoto.smartonepass.RECEIVER_STOP_RESEND_SERVICE".equals(action)) {
            stopBleLoop("RECEIVER_STOP_RESTART_SERVICE");
            stopSelf();
            return START_STICKY;
        }

        // ---- 단일 Stop: 현재 스캔만 stop 후 scanStopDelayMs 뒤 재가동(루프 유지) ----
        if ("kr.co.evnoto.smartonepass.RECEIVER_STOP_SCAN_BLE".equals(action)) {
            // This stop also flushes collected beacons to postLogin.
            stopScanInternal("RECEIVER_STOP_SCAN_BLE");
            // Reposts with argument 1 after scanStopDelayMs (3000 ms by default) only while the
            // loop runs, so a stop arriving after stopBleLoop does not revive it.
            if (loopRunning) {
                mainHandler.postDelayed(new ScanRescheduleTask(this, 1), scanStopDelayMs);
            }
            return START_STICKY;
        }

        // ---- Start 계열: 루프 시작 ----
        // (여기서 중복 start가 와도 내부 scanning 플래그로 스캔 자체는 막힘)
        if ("kr.co.evnoto.smartonepass.RECEIVER_START_RESEND_SERVICE".equals(action)
                || "kr.co.evnoto.smartonepass.RECEIVER_START_SCAN_BLE".equals(action)) {

            // 디애그/지오펜스/움직임 조건은 startScanInternal에서 막는다
            startBleLoop("action=" + action);
            return START_STICKY;
        }

        // 알 수 없는 액션도 루프 시작
        startBleLoop("action=" + action);

        return START_STICKY;

    }// onStartCommand()

    @SuppressLint("MissingPermission")
    @Override
    public final void onDestroy() {
        Log.w("ScanService", "onDestroy()");

        // Only a service whose loop ran is restarted (see the alarm below): not one that stopped
        // itself for missing permissions or on RECEIVER_STOP_RESEND_SERVICE.
        boolean restart = loopRunning;
        // Also flushes collected beacons, so it has to run before targetBeacons is cleared below.
        stopBleLoop("onDestroy");

        // This extra stopScan covers a scan that stopBleLoop skipped because scanning was already
        // false.
        if (bluetoothAdapter != null) {
            try {
                if(leScanner != null) {
                    leScanner.stopScan(scanCallback);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        if(scanHandler != null) {
            scanHandler.removeCallbacksAndMessages(null);
            scanHandler = null;
        }

        if(restartHandler != null) {
            restartHandler.removeCallbacksAndMessages(null);
            restartHandler = null;
        }

        if(stopScanHandler != null) {
            stopScanHandler.removeCallbacksAndMessages(null);
            stopScanHandler = null;
        }

        if(targetBeacons != null) {
            targetBeacons.clear();
            targetBeacons = null;
        }

        // Nulled so the next onCreate looks them up again, as it only fetches while they are null.
        leScanner = null;
        bluetoothAdapter = null;

        if (geofencingClient != null) {
            geofencingClient.removeGeofences(geofencePendingIntent);
            geofencingClient = null;
        }

        // The listener is static, so unregistering here stops its events once the service is gone.
        if(sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        if(sensorHandler != null) {
            sensorHandler.removeCallbacks(loopRunnable);
        }
        try {
            // An IllegalArgumentException from unregistering is printed and teardown goes on.
            unregisterReceiver(scanReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // A moment later the alarm reaches AlarmRecever, which restarts this service through
        // RestartService.
        if (restart) {
            // RTC_WAKEUP one second from now, so the alarm fires even while the device sleeps.
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000,
                    PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmRecever.class), PendingIntent.FLAG_IMMUTABLE));
        }
        super.onDestroy();
    }

    /**
     * Asks for an initial trigger on both enter and exit, so the current inside or outside state
     * is reported right after registration; uses the static client, list and PendingIntent set up
     * in onCreate.
     */
    public static void addGeofences() {
        Log.w("ScanService", "addGeofences Start");
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT);
        builder.addGeofences(geofenceList);
        geofencingClient.addGeofences(builder.build(), geofencePendingIntent)
            .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    Log.w("ScanService", "addGeofences onSuccess");
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    e.printStackTrace();
                    Log.w("ScanService", "addGeofences onFailure");
                }
            });
    }

    /**
     * offset comes from findIBeaconOffset: the UUID is the 16 bytes at offset+4, major the two
     * bytes at offset+20 and minor the two at offset+22, both big-endian. E.g. major bytes 0x01
     * 0x2C give 1*256+44 = 300.
     */
    public static Beacon parseBeacon(byte[] data, int offset, int rssi, int classification, long timeStamp){
        byte[] uuidData = new byte[16];
        System.arraycopy(data, offset+4, uuidData, 0, uuidData.length);
        // UUID 바이트를 16진수 문자열로 변환
        char[] hexChars = new char[32];
        // Each byte becomes two characters looked up in HexDigits.hexDigits, high nibble first;
        // the 32 characters are then split 8-4-4-4-12 for UUID.fromString.
        for (int i = 0; i < 16; i++) {
            byte value = uuidData[i];
            hexChars[i * 2] = HexDigits.hexDigits[(value & 0xFF) >>> 4];
            hexChars[i * 2 + 1] = HexDigits.hexDigits[value & 0x0F];
        }
        String uuidString = new String(hexChars);
        UUID serviceUuid = UUID.fromString(uuidString.substring(0, 8)+"-"+
            uuidString.substring(8, 12)+"-"+
            uuidString.substring(12, 16)+"-"+
            uuidString.substring(16, 20)+"-"+
            uuidString.substring(20, 32));

        byte[] majorBytes = Arrays.copyOfRange(data, offset+20, offset+20+2);
        int major = (majorBytes[0] & 0xFF) * 256 + (majorBytes[1] & 0xFF);

        byte[] minorBytes = Arrays.copyOfRange(data, offset+22, offset+24);
        int minor = (minorBytes[0] & 0xFF) * 256 + (minorBytes[1] & 0xFF);

        return new Beacon(serviceUuid, major, minor, rssi, classification, timeStamp);
    }

    /**
     * Sends a login request for each collected beacon, then empties the list. A null or empty list
     * does nothing. Outside the stored door-open time windows (isOpenTime) nothing is sent, but the
     * list is still emptied. It iterates over a copy, and if an exception stops the loop partway,
     * the list is not cleared.
     */
    public static void flushBeacons(String from) {
        try {
            if (targetBeacons == null || targetBeacons.isEmpty()) return;

            Log.w("ScanService", "flushBeacons size=" + targetBeacons.size() + " from=" + from);

            if (isOpenTime()) {
                for (Beacon t : new ArrayList<>(targetBeacons)) {
                    // Each beacon gets its own BeaconLoginCallback carrying it into the login
                    // request.
                    HttpApi.instance.postLogin(new BeaconLoginCallback(t));
                }
            }

            targetBeacons.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The door-open time windows that TimeSettingFragment2 stores under "time_setting" (a JSON list
     * of TimeSettingItem, start before end within one day): true inside one of them, both ends'
     * minutes included, and true when none is stored.
     */
    public static boolean isOpenTime() {
        // An unset preference parses to null and, like an empty list, means always open.
        ArrayList<TimeSettingItem> items = new Gson().fromJson(PrefsStore.getString("time_setting", ""), new TimeListTypeToken().getType());
        if (items == null || items.isEmpty()) return true;
        Calendar now = Calendar.getInstance();
        int minutes = AppUtil.toMinutes(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        // Windows are tested one by one and the first that contains the current minute ends the
        // search.
        for (TimeSettingItem item : items) {
            if (AppUtil.toMinutes(item.getStartHour(), item.getStartMinutes()) <= minutes
                    && minutes <= AppUtil.toMinutes(item.getEndHour(), item.getEndMinutes())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for the bytes 0x02 then 0x15 at positions offset+2 and offset+3 for offset 2 to 5 and
     * returns the first offset found. E.g. with the pair at bytes 4 and 5 it returns (true, 2).
     * With no match the loop leaves offset at 6, returned with false.
     */
    public static Pair<Boolean, Integer> findIBeaconOffset(ScanResult result){
        byte[] data = result.getScanRecord().getBytes();

        int offset;
        for (offset = 2; offset <= 5; offset++)  {
            int lowByte = data[offset + 2] & 0xff;
            int highByte = data[offset + 3] & 0xff;
            if ((lowByte == 2) && (highByte == 0x15))
                return new Pair<>(true, offset);
        }

        return new Pair<>(false, offset);
    }


    /**
     * Turning diagnose on clears the scan flag at once so onScanResult ignores results, while the
     * radio scan itself is stopped only once it has run 5000 ms; turning it off recreates the
     * handlers and broadcasts RECEIVER_START_SCAN_BLE, which comes back through ScanReceiver into
     * onStartCommand and restarts the loop.
     */
    public static void setDiagnose(Boolean isEnabled){
        String message = "setDiagnose diagnose : " + isEnabled;
        LogArchiver.writeLog(appContext, message, "ScanService", null);
        diagnoseMode = isEnabled;

        if (diagnoseMode) {
            // Diagnose 모드로 전환 시: 루프 취소 + 현재 스캔 정리
            if (restartHandler != null) { restartHandler.removeCallbacksAndMessages(null); restartHandler = null; }
            if (scanHandler != null)    { scanHandler.removeCallbacksAndMessages(null);    scanHandler = null; }

            // E.g. a scan started 2000 ms ago waits 3000 ms more; one started 6000 ms ago gives
            // -1000 and is stopped at once.
            long remainingTime = 5000L - (System.currentTimeMillis() - scanStartTime);
            Log.w("ScanService", "백그라운드 스캔 남은시간 remainingTime : " + remainingTime);

            // The scan is stopped directly, not through stopScanInternal, so targetBeacons is not
            // flushed here.
            if (scanning) {
                scanning = false;
                if (remainingTime > 0) {
                    if (stopScanHandler != null) {
                        stopScanHandler.postDelayed(new Runnable() {
                            @SuppressLint("MissingPermission")
                            @Override public void run() {
                                // Skipped once diagnose is off again and a scan has started since,
                                // under the same callback: that scan is the loop's to stop.
                                if (leScanner != null && !scanning) leScanner.stopScan(scanCallback);
                            }
                        }, remainingTime);
                    }
                } else {
                    if (leScanner != null) leScanner.stopScan(scanCallback);
                }
            }
            return;
        }
        // 디애그 OFF로 전환: 핸들러 재생성 후 스캔 시작 요청
        scanHandler = new Handler();
        restartHandler = new Handler();
        stopScanHandler = new Handler();

        Intent intent = new Intent("kr.co.evnoto.smartonepass.RECEIVER_START_SCAN_BLE");
        intent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intent);

    }
// Sensor Function
    public static void setSensorMonitoring(Boolean onOff) {
        // Both branches remove loopRunnable first. Turning monitoring off opens the movement gate
        // by setting hasMoved and broadcasts RECEIVER_START_SCAN_BLE so a loop held back by it
        // starts again.
        if(onOff) {
            sensorHandler.removeCallbacks(loopRunnable);
            // SENSOR_DELAY_UI sets the event rate that the tenth-of-a-second sampler works
            // against.
            sensorManager.registerListener(sensorListener, accelSensor, SensorManager.SENSOR_DELAY_UI);
        } else {
            sensorHandler.removeCallbacks(loopRunnable);
            sensorManager.unregisterListener(sensorListener);
            hasMoved = true;
            Intent intent = new Intent("kr.co.evnoto.smartonepass.RECEIVER_START_SCAN_BLE");
            intent.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(intent);
        }
    }

}
