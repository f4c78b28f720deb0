package kr.co.evnoto.smartonepass;

import android.util.Log;
import android.view.View;

import app.api.AppUtil;
import app.api.HttpApi;
import ui.OpenResultRunnable;

/**
 * Sends postOnePass for the beacon at position only when the first request reports errorCode 0.
 * position must still be valid in the activity's beacons list when the reply arrives.
 */
public final class DoorOpenCallback implements HttpApi.ResultCallback {
    public final DoorDiagnoseActivity.BeaconAdapter adapter;
    public final int position;
    public final View view;

    public DoorOpenCallback(DoorDiagnoseActivity.BeaconAdapter adapter, int position, View view) {
        this.adapter = adapter;
        this.position = position;
        this.view = view;
    }

    @Override
    public final void onResult(int errorCode, String message) {
        if (errorCode == 0) {
            HttpApi.instance.postOnePass(adapter.getActivity().beacons.get(position), new HttpApi.ResultCallback() {
                @Override
                public final void onResult(int openResult, String openMessage) {
                    // The result runnable is posted to the UI thread only when openResult is 0.
                    AppUtil.hideProgress();
                    if (openResult == 0) {
                        DoorOpenCallback callback = DoorOpenCallback.this;
                        callback.adapter.getActivity().runOnUiThread(new OpenResultRunnable(callback, callback.position, callback.view));
                    }
                    Log.w("DoorDiagnoseActivity", "openDoor msg : " + openMessage);
                }
            });
        } else {
            // No open is sent, so the progress that the tap showed ends here.
            AppUtil.hideProgress();
        }
        Log.w("DoorDiagnoseActivity", "isValidLoginInfo msg : " + message);
    }
}
