/*
 * Mirrors the fingerprint switch into the "touch_id" preference, writing the new checked state on
 * every toggle.
 */
package kr.co.evnoto.smartonepass;

import app.api.PrefsStore;

import android.widget.CompoundButton;

public final class TouchIdSwitchListener implements CompoundButton.OnCheckedChangeListener {

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			PrefsStore.putBoolean("touch_id", true);
		} else {
			PrefsStore.putBoolean("touch_id", false);
		}
	}

}
