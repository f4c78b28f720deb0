/*
 * Handles a door-button press. It first posts StopAnimationRunnable to the UI thread to hide the
 * door animation, then starts a fresh login whose LoginCallback sends the open-door request.
 */
package kr.co.evnoto.smartonepass.Fragment;

import app.api.HttpApi;

import android.view.View;

final class OpenDoorClickListener implements View.OnClickListener {

    final AccessFragment fragment;
    OpenDoorClickListener(AccessFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.getActivity().runOnUiThread(new StopAnimationRunnable(this));
        HttpApi.instance.postLogin(new LoginCallback(this));
    }
}
