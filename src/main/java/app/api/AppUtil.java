package app.api;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.evnoto.smartonepass.bluetooth.ScanService;

/**
 * Static helpers shared by the screens: messages, the progress dialog, device checks, insets,
 * time arithmetic and the location lookup.
 */
public final class AppUtil {
    /** The progress dialog on screen, or null. */
    public static ProgressDialog dialog;
    /** Hides the progress dialog after PROGRESS_TIMEOUT_MS if nothing else does. */
    public static Timer timer;
    public static final long PROGRESS_TIMEOUT_MS = 30000;

    /** A Toast that outlives the activity. Off the UI thread it is posted there. */
    public static void showMessage(Activity activity, String msg) {
        if (activity == null || TextUtils.isEmpty(msg)) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new DispatchRunnable(activity, 0, msg));
            return;
        }
        Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String msg) {
        if (context == null) return;
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /** Shows a modal progress dialog, with title and message when they are not empty. */
    public static void showProgress(final Activity activity, final String title, final String msg) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(() -> showProgress(activity, title, msg));
            return;
        }
        hideProgress();
        dialog = new ProgressDialog(activity);
        if (!TextUtils.isEmpty(title)) {
            dialog.titleView.setText(title);
            dialog.titleView.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(msg)) {
            dialog.messageView.setText(msg);
            dialog.messageView.setVisibility(View.VISIBLE);
        }
        dialog.show();
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                hideProgress();
            }
        }, PROGRESS_TIMEOUT_MS);
    }

    /** Closes the progress dialog, if one shows. Any thread. */
    public static void hideProgress() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(AppUtil::hideProgress);
            return;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            dialog = null;
        }
    }

    public static boolean isScanServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ScanService.class.getName().equals(info.service.getClassName())) return true;
        }
        return false;
    }

    public static boolean checkBluetoothEnabled(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isLocationEnabled();
    }

    /** Pads the root by the system bars, so the content stays clear of them. */
    public static void setupRootView(Activity activity, View root) {
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
    }

    public static int toMinutes(int hour, int minute) {
        return hour * 60 + minute;
    }

    /** True when an su binary is in a usual system path or the build is signed with test-keys. */
    public static boolean isRooted(Context context) {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true;
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    /** True only when this package was installed by the Play Store. */
    public static boolean isAppValid(Context context) {
        PackageManager pm = context.getPackageManager();
        String installer;
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                installer = pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(context.getPackageName());
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return "com.android.vending".equals(installer);
    }

    public interface AddressCallback {
        void onResult(String shortAddress, String detailAddr);
    }

    /**
     * Run on a worker thread. With an AddressCallback it reverse-geocodes (lat, lng) and delivers
     * the short address (area, city, street) and the full first address line on the UI thread
     * (empty and null when nothing is found). With an OnLocationCheckListener it takes the last
     * known location and reports, on this thread, its distance to (lat, lng) in km and whether it
     * lies within the valley radius (pref login_valley_radius, metres, default 3000). Without a
     * known location it reports nothing.
     */
    public static final class LocationCheckTask implements Runnable {
        public interface OnLocationCheckListener {
            void onLocationCheck(boolean isValid, double km, Location current, Location valley);
        }

        public final Activity activity;
        public final double lat;
        public final double lng;
        public final AddressCallback addressCallback;
        public final OnLocationCheckListener listener;

        public LocationCheckTask(Activity activity, double lat, double lng, AddressCallback addressCallback) {
            this.activity = activity;
            this.lat = lat;
            this.lng = lng;
            this.addressCallback = addressCallback;
            this.listener = null;
        }

        public LocationCheckTask(Activity activity, double lat, double lng, OnLocationCheckListener listener) {
            this.activity = activity;
            this.lat = lat;
            this.lng = lng;
            this.addressCallback = null;
            this.listener = listener;
        }

        @Override
        public void run() {
            if (addressCallback != null) {
                String shortAddress = "";
                String detailAddr = null;
                try {
                    List<Address> found = new Geocoder(activity).getFromLocation(lat, lng, 1);
                    if (found != null && !found.isEmpty()) {
                        Address address = found.get(0);
                        StringBuilder sb = new StringBuilder();
                        for (String part : new String[]{address.getAdminArea(), address.getLocality(), address.getThoroughfare()}) {
                            if (part != null) sb.append(part).append(' ');
                        }
                        shortAddress = sb.toString().trim();
                        detailAddr = address.getAddressLine(0);
                    }
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                final String s = shortAddress;
                final String d = detailAddr;
                activity.runOnUiThread(() -> addressCallback.onResult(s, d));
                return;
            }

            LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            Location current = null;
            try {
                for (String provider : manager.getProviders(true)) {
                    Location last = manager.getLastKnownLocation(provider);
                    if (last != null && (current == null || last.getTime() > current.getTime())) current = last;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            if (current == null) return;
            Location valley = new Location("valley");
            valley.setLatitude(lat);
            valley.setLongitude(lng);
            float metres = current.distanceTo(valley);
            float radius = PrefsStore.preferences.getFloat("login_valley_radius", 3000f);
            listener.onLocationCheck(metres <= radius, metres / 1000.0, current, valley);
        }
    }
}
