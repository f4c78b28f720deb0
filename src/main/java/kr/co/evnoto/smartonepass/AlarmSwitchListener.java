package kr.co.evnoto.smartonepass;

import app.api.PrefsUtil;

import android.widget.CompoundButton;

public final class AlarmSwitchListener implements CompoundButton.OnCheckedChangeListener {

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			PrefsUtil.putBoolean("alarm", true);
		} else {
			PrefsUtil.putBoolean("alarm", false);
		}
	}

}
