/*
 * Wakes the app from a broadcast, typically an alarm, by starting RestartService as a foreground
 * service.
 */
package kr.co.evnoto.smartonepass.RestartService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmRecever extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        context.startForegroundService(new Intent(context, RestartService.class));
    }
}
