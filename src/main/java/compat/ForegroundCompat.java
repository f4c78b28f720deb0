package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * Foreground start for API 34 and above, where the service type must be named and must be one the
 * manifest declares: ScanService and RestartService declare connectedDevice.
 */
public final class ForegroundCompat {
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(30009, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }
}
