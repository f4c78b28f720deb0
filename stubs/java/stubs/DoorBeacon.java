/*
 * A stand-in of a lobby door's BLE beacon, for tests and tries: no real door beacon exists here.
 * It builds the beacon's iBeacon advertisement (a flags AD, then manufacturer-specific data of
 * company 0x004C: type 0x02, length 0x15, the UUID, major, minor and measured power), parses it
 * into a ScanRecord as Android does, and hands it as a ScanResult to the scans that the app
 * started on Robolectric's BluetoothLeScanner of the default adapter. The app's own scan
 * callbacks and parser do the rest.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class DoorBeacon {
    /** The RSSI at 1 m that the frame announces. */
    private static final byte MEASURED_POWER = (byte) -59;
    private static final String ADDRESS = "DB:EA:C0:00:00:01";

    private DoorBeacon() {}

    /** The beacon's advertisement as a received ScanResult; ScanRecord.getBytes() gives the raw frame. */
    public static ScanResult scanResult(String uuid, int major, int minor, int rssi) {
        UUID id = UUID.fromString(uuid);
        byte[] frame = ByteBuffer.allocate(30)
                .put(new byte[]{0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put(MEASURED_POWER)
                .array();
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS),
                ScanRecord.parseFromBytes(frame), rssi, SystemClock.elapsedRealtimeNanos());
    }

    /**
     * Delivers the beacon once to every running callback scan whose filters it passes: as
     * onScanResult, or as onBatchScanResults when the scan's settings have a report delay.
     * Returns how many scans it reached (0 when Bluetooth is off or nothing scans).
     */
    public static int advertise(String uuid, int major, int minor, int rssi) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) return 0;
        ScanResult result = scanResult(uuid, major, minor, rssi);
        int reached = 0;
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
            ScanCallback callback = scan.scanCallback();
            if (callback == null || !passes(scan.scanFilters(), result)) continue;
            if (scan.scanSettings() != null && scan.scanSettings().getReportDelayMillis() > 0) {
                callback.onBatchScanResults(Collections.singletonList(result));
            } else {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            reached++;
        }
        return reached;
    }

    /** As Android: no filter passes everything, otherwise any one filter must match. */
    private static boolean passes(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) return true;
        }
        return false;
    }
}
