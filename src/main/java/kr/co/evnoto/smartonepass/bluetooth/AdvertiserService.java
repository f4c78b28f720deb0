package kr.co.evnoto.smartonepass.bluetooth;

import app.api.PrefsStore;
import app.service.ActionRunnable;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Advertises the car id (extra "CARD_ID") over BLE as one byte of manufacturer data under 0x004C,
 * with the mode and TX power from the preferences. It stops itself after timeoutMs (ActionRunnable
 * kind 0) and stops advertising when it is stopped. A failed start is broadcast as
 * "kr.co.evnoto.controller.advertising_failed" with the code in "failureCode".
 */
public class AdvertiserService extends Service {
    public static final String TAG = "AdvertiserService";

    /** Read by ActionRunnable kind 0; from "advertising_time", like the parking screen's stop. */
    public long timeoutMs;
    public BluetoothLeAdvertiser advertiser;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable timeoutRunnable = new ActionRunnable(0, this);

    public final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.d(TAG, "advertising started");
        }

        @Override
        public void onStartFailure(int errorCode) {
            Log.w(TAG, "advertising failed: " + errorCode);
            sendFailure(errorCode);
            stopSelf();
        }
    };

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int carId = intent != null ? intent.getIntExtra("CARD_ID", 1) : 1;
        // A second start replaces the running advertisement and its timeout.
        stopAdvertising();

        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        advertiser = adapter != null ? adapter.getBluetoothLeAdvertiser() : null;
        if (advertiser == null) {
            sendFailure(AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED);
            stopSelf();
            return START_NOT_STICKY;
        }

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(PrefsStore.getInt(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY, "advertising_mode"))
                .setTxPowerLevel(PrefsStore.getInt(AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW, "advertising_tx_power_level"))
                .build();
        AdvertiseData data = new AdvertiseData.Builder()
                .addManufacturerData(0x004C, new byte[]{(byte) carId})
                .build();
        advertiser.startAdvertising(settings, data, advertiseCallback);

        timeoutMs = PrefsStore.getInt(2000, "advertising_time");
        handler.postDelayed(timeoutRunnable, timeoutMs);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopAdvertising();
        super.onDestroy();
    }

    public final void stopAdvertising() {
        handler.removeCallbacks(timeoutRunnable);
        if (advertiser != null) {
            advertiser.stopAdvertising(advertiseCallback);
            advertiser = null;
        }
    }

    public final void sendFailure(int errorCode) {
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction("kr.co.evnoto.controller.advertising_failed");
        intent.putExtra("failureCode", errorCode);
        sendBroadcast(intent);
    }
}
