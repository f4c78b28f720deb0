/*
 * Handles the answer to the login started by the door button. On success (0) it sends the
 * open-door request for ScanService.lastTargetBeacon, with an OpenDoorCallback chained to this
 * object. Codes 1 to 3 show the server message. All feedback goes to the fragment reached through
 * clickListener.
 */
package kr.co.evnoto.smartonepass.Fragment;

import app.api.AppUtil;
import app.api.HttpApi;

import android.util.Log;

import kr.co.evnoto.smartonepass.bluetooth.Beacon;
import kr.co.evnoto.smartonepass.bluetooth.ScanService;

final class LoginCallback implements HttpApi.ResultCallback {

    final OpenDoorClickListener clickListener;

    LoginCallback(OpenDoorClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResult(int result, String msg) {
        // Codes other than 0 to 3, such as the 44 and 45 that AccessFragment handles, produce only
        // the log line here.
        switch (result) {
            case 0:
                // The beacon is read when the login answers, not when the button was pressed, so
                // it can differ from the door shown at click time.
                Beacon b = ScanService.lastTargetBeacon;
                if (b != null) {
                    HttpApi.instance.postOnePass(b, new OpenDoorCallback(this));
                } else {
                    // With no target beacon, a fixed message is shown and no open-door request is
                    // sent.
                    AppUtil.showMessage(clickListener.fragment.getActivity(), "가까이에 출입 가능한 문이 없습니다.");
                }
                break;
            case 1:
                AppUtil.showMessage(clickListener.fragment.getActivity(), msg);
                break;
            case 2:
                AppUtil.showMessage(clickListener.fragment.getActivity(), msg);
                break;
            case 3:
                AppUtil.showMessage(clickListener.fragment.getActivity(), msg);
                break;
        }
        Log.w(clickListener.fragment.tag, "isValidLoginInfo msg : " + msg);
    }
}
