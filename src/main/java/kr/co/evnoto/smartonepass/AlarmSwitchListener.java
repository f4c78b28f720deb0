package kr.co.evnoto.smartonepass;

import app.api.PrefsStore;

import android.widget.CompoundButton;

public final class AlarmSwitchListener implements CompoundButton.OnCheckedChangeListener {

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			PrefsStore.putBoolean("alarm", true);
		} else {
			PrefsStore.putBoolean("alarm", false);
		}
	}

}
