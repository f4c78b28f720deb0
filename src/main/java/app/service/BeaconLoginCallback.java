/*
 * Handles the result of a beacon login and chains a door-open request onto it. Code 0 sends
 * postOnePass for the same beacon, with a nested callback that reads that beacon back from the
 * outer instance. Codes 1 to 3 write a failure log and, only when ScanService.isReady, post a
 * toast to the main looper. Any other non-zero code does nothing beyond the final log line. The
 * nested callback follows the same pattern: 0 notifies ScanService.beaconSink and logs success,
 * and 1 to 3 log the door-open failure and toast it.
 */
package app.service;

import app.api.HttpApi;
import app.api.LogArchiver;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import kr.co.evnoto.smartonepass.bluetooth.Beacon;
import kr.co.evnoto.smartonepass.bluetooth.ScanService;

public final class BeaconLoginCallback implements HttpApi.ResultCallback {

    public final Beacon beacon;

    public BeaconLoginCallback(Beacon beacon) {
        this.beacon = beacon;
    }

    @Override
    public final void onResult(int code, String message) {
        // The local copy is the beacon that both the failure log and the chained request use.
        Beacon beacon2 = this.beacon;
        if (code != 0) {
            if (code == 1 || code == 2 || code == 3) {
                LogArchiver.writeLog(ScanService.appContext, "사용자 인증 실패", ScanService.class.getSimpleName(), beacon2);
                if (ScanService.isReady) {
                    // Posting with a zero delay runs the toast on the main looper, whichever
                    // thread delivers this result.
                    new Handler(Looper.getMainLooper()).postDelayed(new AuthFailToast(message), 0L);
                }
            }
        } else {
            HttpApi.ResultCallback callback = new HttpApi.ResultCallback() {
                @Override
                public final void onResult(int resultCode, String msg) {
                    Beacon beacon2 = BeaconLoginCallback.this.beacon;
                    if (resultCode != 0) {
                        if (resultCode == 1 || resultCode == 2 || resultCode == 3) {
                            LogArchiver.writeLog(ScanService.appContext, "문열림 실패", ScanService.class.getSimpleName(), beacon2);
                            if (ScanService.isReady) {
                                new Handler(Looper.getMainLooper()).postDelayed(new DoorOpenFailToast(msg), 0L);
                            }
                        }
                    } else {
                        // On a successful door open, the sink hears it when present, and only
                        // then is the success log written.
                        ScanListener sink = ScanService.beaconSink;
                        if (sink != null) {
                            sink.onScanUpdate();
                        }
                        LogArchiver.writeLog(ScanService.appContext, "문열림 성공", ScanService.class.getSimpleName(), beacon2);
                    }
                }
            };
            // The door-open request is only sent after a login that returned 0, and its outcome
            // arrives in the callback above.
            HttpApi.instance.postOnePass(beacon2, callback);
        }
        // Runs for every code, including after the door-open request has been posted.
        Log.w(ScanService.class.getSimpleName(), "isValidLoginInfo msg : " + message);
    }
}
