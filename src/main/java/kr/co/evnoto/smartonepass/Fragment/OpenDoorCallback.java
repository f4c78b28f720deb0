/*
 * Handles the open-door answer requested by LoginCallback. Code 0 redraws the access screen
 * through AccessFragment.updateStatus, codes 1 to 3 show the server message, and every answer is
 * logged under the fragment's tag. The fragment is reached through
 * loginCallback.clickListener.fragment, so the chain keeps it referenced until the request
 * answers.
 */
package kr.co.evnoto.smartonepass.Fragment;

import app.api.AppUtil;
import app.api.HttpApi;

import android.util.Log;

final class OpenDoorCallback implements HttpApi.ResultCallback {

    final LoginCallback loginCallback;

    OpenDoorCallback(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void onResult(int result, String msg) {
        switch (result) {
            case 0:
                AccessFragment.updateStatus(loginCallback.clickListener.fragment);
                break;
            case 1:
                AppUtil.showMessage(loginCallback.clickListener.fragment.getActivity(), msg);
                break;
            case 2:
                AppUtil.showMessage(loginCallback.clickListener.fragment.getActivity(), msg);
                break;
            case 3:
                AppUtil.showMessage(loginCallback.clickListener.fragment.getActivity(), msg);
                break;
        }
        Log.w(loginCallback.clickListener.fragment.tag, "openDoor msg : " + msg);
    }
}
