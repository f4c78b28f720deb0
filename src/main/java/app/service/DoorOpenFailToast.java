/*
 * Shows the stored message as a short toast through ScanService.appContext; posted to the main
 * looper after a failed door open.
 */
package app.service;

import android.widget.Toast;

import kr.co.evnoto.smartonepass.bluetooth.ScanService;

public final class DoorOpenFailToast implements Runnable {

    public final String message;

    public DoorOpenFailToast(String msg) {
        this.message = msg;
    }

    @Override
    public final void run() {
        Toast toast = Toast.makeText(ScanService.appContext, this.message, Toast.LENGTH_SHORT);
        toast.show();
    }
}
