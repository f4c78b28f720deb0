/*
 * Runs one of three UI or service actions, chosen by kind, against a target that must be of the
 * type that kind expects. Kind 0 reports an advertising timeout for an AdvertiserService by
 * broadcast and then stops that service. Kind 2 stops and restarts a DoorDiagnoseActivity's BLE
 * scan. Every other kind hides MainActivity's notice layout. A target of the wrong type fails with
 * a ClassCastException inside run().
 */
package app.service;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import kr.co.evnoto.smartonepass.DoorDiagnoseActivity;
import kr.co.evnoto.smartonepass.MainActivity;
import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.bluetooth.AdvertiserService;

public final class ActionRunnable implements Runnable {

    /**
     * Selects the branch in run(); it also fixes what type target is cast to.
     */
    public final int kind;
    public final Object target;

    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AdvertiserService service = (AdvertiserService) target;
                Log.d("AdvertiserService", "AdvertiserService has reached timeout of " + service.timeoutMs + " milliseconds, stopping advertising.");
                Intent intent = new Intent();
                // Setting the package limits the broadcast to receivers in this app's own package.
                intent.setPackage(service.getPackageName());
                intent.setAction("kr.co.evnoto.controller.advertising_failed");
                intent.putExtra("failureCode", 6);
                service.sendBroadcast(intent);
                // The failure broadcast is sent before the service stops itself, so the service is
                // still alive when it sends it.
                service.stopSelf();
                break;
            // The scan is stopped with the same callback it was started with before restartScan()
            // is called.
            case 2:
                ((DoorDiagnoseActivity) target).leScanner.stopScan(((DoorDiagnoseActivity) target).scanCallback);
                ((DoorDiagnoseActivity) target).restartScan();
                break;
            default:
                // Any kind other than 0 and 2 lands here. It hides the view only when it is VISIBLE
                // by setting it to GONE.
                LinearLayout linearLayout = ((MainActivity) target).findViewById(R.id.main_notice_layout);
                if (linearLayout.getVisibility() == View.VISIBLE) {
                    linearLayout.setVisibility(View.GONE);
                    return;
                }
                break;
        }

    }
}
