/*
 * Relays a received broadcast to ScanService: run() builds an intent for that service carrying the
 * same action and passes it to startService, where onStartCommand acts on it.
 */
package kr.co.evnoto.smartonepass.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class ReceiveTask implements Runnable{
    public final Intent intent;
    public final Context context;
    public ReceiveTask(Context context, Intent intent) {
        this.intent = intent;
        this.context = context;
    }

    @Override
    public final void run() {
        String action = intent.getAction();
        Log.w("ScanService", "onReceive() action : " + action);

        Intent serviceintent = new Intent(context, ScanService.class);
        serviceintent.setAction(action);
        // Only ACTION_FOUND carries its device extra across; every other action reaches the
        // service with no extras.
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            serviceintent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        }
        context.startService(serviceintent);

    }
}
