package kr.co.evnoto.smartonepass;

import app.api.PrefsUtil;

import android.widget.CompoundButton;

public final class TouchIdSwitchListener implements CompoundButton.OnCheckedChangeListener {

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			PrefsUtil.putBoolean("touch_id", true);
		} else {
			PrefsUtil.putBoolean("touch_id", false);
		}
	}

}
