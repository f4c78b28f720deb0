/*
 * Handles geofence broadcasts that carry the app's own action. For each triggering geofence whose
 * request id is "onepassGeofaence", it posts a high-priority notification that names the
 * transition and the radius stored in preferences. An entry sets the static ScanService flags
 * inGeofence and geofenceRegistered to true and broadcasts a request to start BLE scanning. An
 * exit clears both flags and sends nothing. When ScanService.isReady is set, a toast runnable is
 * also queued on the main looper.
 */
package kr.co.evnoto.smartonepass.receiver;

import app.api.PrefsStore;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.bluetooth.ScanService;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    /**
     * These tags are compared in the switch below. As final fields initialised with string
     * literals they are constant variables, which is what lets them serve as case labels.
     */
    public final String enterTag = "in";
    public final String exitTag = "out";

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.w("GeofenceBroadcastReceiver", "onReceive------------------------------------");
        // Intents with any other action are ignored. So is an intent from which no geofencing
        // event can be built.
        if ("kr.co.evnoto.smartonepass.GeofenceBroadcastReceiver".equals(intent.getAction())) {
            GeofencingEvent fromIntent = GeofencingEvent.fromIntent(intent);
            if (fromIntent == null) {
                return;
            }
            fromIntent.hasError();
            int transition = fromIntent.getGeofenceTransition();
            // Any transition other than ENTER and EXIT maps to
            // "-", which leaves the "[TEST]" text.
            String transitionTag = transition != Geofence.GEOFENCE_TRANSITION_ENTER ? transition != Geofence.GEOFENCE_TRANSITION_EXIT ? "-" : exitTag : enterTag;
            List<Geofence> triggeringGeofences = fromIntent.getTriggeringGeofences();
            // A null trigger list ends handling without any notification.
            if (triggeringGeofences != null) {
                for (Geofence geofence : triggeringGeofences) {
                    // Only a geofence with this request id produces a notification. If several
                    // matching entries arrive in one event, each posts again under the same
                    // notification id, so only the last stays visible.
                    if (geofence.getRequestId().equals("onepassGeofaence")) {
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // The channel must exist before posting. Creating it again under the same
                        // id on every event keeps the existing channel rather than adding another.
                        notificationManager.createNotificationChannel(new NotificationChannel("hdc_one_pass", "one pass", NotificationManager.IMPORTANCE_HIGH));
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "hdc_one_pass");
                        float radius = 3000.0f;
                        // The radius only appears in the notification text. It falls back to 3000
                        // metres when the shared store is null or the key is absent, which prints
                        // as "(3.0km)" after the division by 1000.
                        SharedPreferences sharedPreferences = PrefsStore.preferences;
                        if (sharedPreferences != null) {
                            radius = sharedPreferences.getFloat("login_valley_radius", 3000.0f);
                        }
                        String contentText = "[TEST]";
                        switch (transitionTag) {
                        case enterTag:
                            Log.w("GeofenceBroadcastReceiver", "단지에 진입------------------------------------");
                            // The toast goes through a main-looper Handler so that Toast.makeText
                            // runs on the main thread. It is skipped while the scan service is not
                            // ready.
                            if (ScanService.isReady) {
                                (new Handler(Looper.getMainLooper())).postDelayed(new ToastEnterRunnable(context), 0);
                            }
                            contentText = "우리단지 위치로 진입 (" + (radius / 1000.0f) + "km)";
                            // Other code reads these static flags. Entry sets both to true and
                            // exit sets both to false, so they always change together here.
                            ScanService.inGeofence = true;
                            ScanService.geofenceRegistered = true;
                            // setPackage limits the start-scan broadcast to this app's package, so
                            // only its own receivers get it.
                            Intent bleScanIntent = new Intent("kr.co.evnoto.smartonepass.RECEIVER_START_SCAN_BLE");
                            bleScanIntent.setPackage(context.getPackageName());
                            context.sendBroadcast(bleScanIntent);
                            break;
                        case exitTag:
                            Log.w("GeofenceBroadcastReceiver", "단지에서 벚어남------------------------------------");
                            if (ScanService.isReady) {
                                (new Handler(Looper.getMainLooper())).postDelayed(new ToastExitRunnable(context), 0);
                            }
                            contentText = "우리단지 위치로 이탈 (" + (radius / 1000.0f) + "km)";
                            ScanService.inGeofence = false;
                            ScanService.geofenceRegistered = false;
                            break;
                        case "-":
                            break;
                        }

                        notificationBuilder.setContentTitle(context.getString(R.string.app_name));
                        notificationBuilder.setContentText(contentText);
                        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                        notificationBuilder.setAutoCancel(true);
                        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
                        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                        notificationBuilder.setLargeIcon(largeIcon);
                        // With the fixed id 30016, each new geofence notification replaces the
                        // previous one instead of stacking.
                        notificationManager.notify(30016, notificationBuilder.build());
                    }
                }
            }
        }
    }
}
