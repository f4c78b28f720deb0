/*
 * Builds one diagnostic text block each time it runs and appends it to a per-day file under the
 * app's "logging" directory. run first deletes files older than a week and makes sure today's file
 * exists. It then builds the block: a header with the time and app and device details, the type
 * and message, extra settings lines for two of the log types, and one line of Bluetooth and
 * location state and permissions. The block is written in a single append at the end, so nothing
 * reaches the file if an earlier step throws.
 */
package app.api;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import kr.co.evnoto.smartonepass.bluetooth.Beacon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries the four inputs that run needs. beacon only decides whether the lobby list is written.
 */
public final class LogFileWriter implements Runnable {
    public final Context context;
    public final String logType;
    public final String message;
    public final Beacon beacon;

    public LogFileWriter(Context context, String logType, String message, Beacon beacon) {
        this.context = context;
        this.logType = logType;
        this.message = message;
        this.beacon = beacon;
    }

    @Override
    public final void run() {
        String code = "";
        String dong = "";
        // One timestamp feeds both the file name and the header, so a block always lands in the
        // file of the day its header shows. Both formatters use the device's default time zone.
        Date nowDate = new Date(System.currentTimeMillis());
        DateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd");
        DateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss.SSS");
        Context context = this.context;
        File logDir = new File(context.getFilesDir(), "logging");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        // Log files older than seven days are removed
        File[] files = logDir.listFiles();
        // i starts at -1, which is the value for an unknown type. It is reused later as the lobby
        // loop index.
        int i = -1;
        for (File file : files) {
            // 604800000 ms is 7 × 24 × 3600 × 1000, or one week. A file is deleted once its
            // last-modified time plus a week is earlier than now.
            long fileLastModifyTime = file.lastModified() + (604800000L);
            long nowTime = System.currentTimeMillis();
            if (nowTime > fileLastModifyTime) {
                file.delete();
            }
        }

        // The file is named with the eight-digit year-month-day plus ".txt", so every block
        // written on one calendar day goes into the same file.
        String nowDateString = fileDateFormat.format(nowDate);
        final File file2 = new File(logDir.getAbsolutePath(), nowDateString + ".txt");
        if (!file2.exists()) {
            try {
                file2.createNewFile();
            } catch (IOException e) {
                // A failure to create the file is rethrown unchecked and leaves run on the writer
                // thread, so no block is written. A failed package lookup below ends run the same
                // way.
                throw new RuntimeException(e);
            }
        }

        PackageManager packageManager = context.getPackageManager();
        PackageInfo info;
        try {
            info = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e2) {
            throw new RuntimeException(e2);
        }

        final String appName = info.applicationInfo.loadLabel(packageManager).toString();
        String osVersion = Build.VERSION.RELEASE;
        String[] parts = osVersion.split("\\.");
        // Keeps at most major.minor: a release with no dot gets ".0" added, and a release such as
        // a.b.c is cut to a.b.
        osVersion = parts.length == 1 ? osVersion + ".0" : parts[0] + "." + parts[1];
        final String model = Build.MODEL;

        StringBuilder logBuilder = new StringBuilder("OnePass Log START--------------------------------------------------------------------------------------------------------------------------\n");
        logBuilder.append("[" + logDateFormat.format(nowDate) + " / ");
        logBuilder.append("App Name:" + appName + " / Version:" + info.versionName + " / osVer : " + osVersion + " / model : " + model + "]" + "\n");
        logBuilder.append("[Type:" + this.logType + " / ");
        logBuilder.append("Message:" + this.message + "]" + "\n");
        try {
            // Maps logType to a case number: "Widget" gives 0, "ScanService" gives 1 and the
            // plugin type gives 2. The hash only picks a candidate and equals confirms it, so any
            // other string with the same hash stays at -1.
            switch (this.logType.hashCode()) {
                case -1704180124:
                    if (this.logType.equals("Widget")) {
                        i = 0;
                        break;
                    } else {
                        i = -1;
                        break;
                    }
                case 673194378:
                    if (this.logType.equals("OnePassPlugin")) {
                        i = 2;
                        break;
                    }
                    break;
                case 1756916056:
                    if (this.logType.equals("ScanService")) {
                        i = 1;
                        break;
                    }
                    break;
            }
            switch (i) {
                // Widget blocks carry only the common lines.
                case 0:
                    break;
                case 1:
                case 2:
                    // Both remaining types read the same "onepass" preferences file. Code, dong
                    // and lobby are taken only when all three keys are present. Otherwise code and
                    // dong stay empty and no lobby list is written.
                    SharedPreferences prefs = context.getSharedPreferences("onepass", Context.MODE_PRIVATE);
                    String valleyServerIp = prefs.getString("server_ip", "");

                    JSONObject widgetData = null;
                    try {
                        widgetData = new JSONObject(prefs.getString("onepass_data", "{}"));
                    } catch (JSONException e) {
                        // The wrapped JSON error is caught by the outer catch below. Malformed
                        // onepass_data therefore drops only the settings lines, and the BLE/GPS
                        // line and the end marker are still added.
                        throw new RuntimeException(e);
                    }

                    JSONArray lobbyArray = null;
                    if (widgetData.has("code") && widgetData.has("dong") && widgetData.has("lobby")) {
                        code = widgetData.getString("code");
                        dong = widgetData.getString("dong");
                        lobbyArray = widgetData.getJSONArray("lobby");
                    }

                    String signalStrength = prefs.getString("signalStrength", "0");

                    String scanRSSI = "-80";
                    // The stored level 0, 1 or 2 maps to an RSSI threshold of -80, -85 or -90. Any
                    // other stored value keeps the default of -80.
                    switch (signalStrength) {
                        case "0":
                            scanRSSI = "-80";
                            break;
                        case "1":
                            scanRSSI = "-85";
                            break;
                        case "2":
                            scanRSSI = "-90";
                            break;
                    }

                    logBuilder.append("[SignalStrength:" + scanRSSI + " / ");
                    logBuilder.append("Valley ServerIp:" + valleyServerIp + " / Code:" + code + " / Dong:" + dong + "]" + "\n");

                    // Each lobby gives one line. A lobby missing any of name, id, ip or dong
                    // throws, which cuts the list short at that lobby.
                    if (this.beacon != null && lobbyArray != null) {
                        logBuilder.append("[Lobby List]");
                        for (i = 0; i < lobbyArray.length(); i++) {
                            JSONObject lobby = lobbyArray.getJSONObject(i);
                            logBuilder.append("[Lobby Name:" + lobby.getString("name") + " /Id:" + lobby.getString("id") + " / Ip:" + lobby.getString("ip") + " / Dong:" + lobby.getString("dong") + "]" + "\n");
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }

        String result;
        // Bluetooth and location state are read when the writer thread runs, which can be later
        // than the writeLog call.
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (bluetoothAdapter.isEnabled()) {
            result = "[BLE:On / ";
        } else {
            result = "[BLE:Off / ";
        }
        logBuilder.append(result);

        int sdkVer = Build.VERSION.SDK_INT;
        // The scan permission is checked only from API level S on. Older releases always report
        // Allow.
        if (sdkVer >= Build.VERSION_CODES.S) {
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                result = "BLE_P:Allow / ";
            } else {
                result = "BLE_P:None / ";
            }
            logBuilder.append(result);
        } else {
            logBuilder.append("BLE_P:Allow / ");
        }

        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            result = "GPS:On / ";
        } else {
            result = "GPS:Off / ";
        }
        logBuilder.append(result);

        // From API level Q on, background location counts as AllowAll and fine location alone as
        // AllowUsingApp. Before Q, fine location alone counts as AllowAll.
        if (sdkVer >= Build.VERSION_CODES.Q) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                logBuilder.append("GPS_P:AllowAll]" + "\n");
            } else if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                logBuilder.append("GPS_P:AllowUsingApp]" + "\n");
            } else {
                logBuilder.append("GPS_P:None]" + "\n");
            }
        } else {
            int pmResult = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (pmResult == PackageManager.PERMISSION_GRANTED) {
                logBuilder.append("GPS_P:AllowAll]" + "\n");
            } else {
                logBuilder.append("GPS_P:None]" + "\n");
            }
        }
        // The end marker and a blank line separate this block from the next block appended to the
        // same day's file.
        logBuilder.append("OnePass LOG END--------------------------------------------------------------------------------------------------------------------------\n\n");

        // Append mode keeps the day's earlier blocks. A write error is only printed, and the
        // writer is closed either way.
        try (FileWriter writer = new FileWriter(file2, true)) {
            writer.append(logBuilder.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
