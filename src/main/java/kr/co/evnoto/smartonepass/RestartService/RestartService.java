/*
 * Runs briefly as a foreground service so that it can launch ScanService, and then leaves the
 * foreground and stops itself. onStartCommand builds an ongoing notification on the "hdc_onepass"
 * channel, which opens SplashActivity when tapped. It registers that channel, enters the
 * foreground with the notification and starts ScanService. It then removes the notification and
 * stops. AlarmRecever starts it with startForegroundService, which requires this foreground step.
 */
package kr.co.evnoto.smartonepass.RestartService;

import compat.ForegroundCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.SplashActivity;
import kr.co.evnoto.smartonepass.bluetooth.ScanService;

public class RestartService extends Service {

    public final String logTag = "RestartService";

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Log.w(this.logTag, "onCreate()");
    }

    @Override
    public final void onDestroy() {
        Log.w(this.logTag, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Log.w(this.logTag, "onStartCommand()");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "hdc_onepass");
        builder.setSmallIcon(R.drawable.onepass_notification_icon);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText("원패스 자동 문열림 사용중입니다");
        builder.setOngoing(true);
        Intent splashIntent = new Intent(this, SplashActivity.class);
        // From API 31, a PendingIntent must state its mutability, so FLAG_IMMUTABLE is passed
        // there; older levels get no flags.
        if (Build.VERSION.SDK_INT > 30) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, splashIntent, PendingIntent.FLAG_IMMUTABLE));
        } else {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, splashIntent, 0));
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("hdc_onepass", "OnePass", NotificationManager.IMPORTANCE_DEFAULT));
        // The channel named in the builder is registered before the notification is shown, because
        // a foreground notification needs an existing channel on these API levels.
        Notification notification = builder.build();
        // From API 34 the foreground start goes through ForegroundCompat; below that, the plain
        // call is used with notification id 30009.
        if (Build.VERSION.SDK_INT >= 34) {
            ForegroundCompat.startForeground(this, notification);
        } else {
            startForeground(30009, notification);
        }
        // ScanService is started while this service is in the foreground, since newer Android
        // versions restrict background apps from starting services.
        startService(new Intent(this, ScanService.class));
        stopForeground(true);
        stopSelf();
        // START_NOT_STICKY: after the process is killed, the system does not recreate this
        // service; it has already stopped itself here anyway.
        return START_NOT_STICKY;
    }
}
