/*
 * Hands each received broadcast to a new thread running ReceiveTask, so onReceive returns at once.
 */
package kr.co.evnoto.smartonepass.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ScanReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        new Thread(new ReceiveTask( context, intent)).start();
    }
}
