/*
 * Stores the alarm switch state under the key alarm, true when checked and false when unchecked;
 * AlarmFragment reads it back with a default of true.
 */
package kr.co.evnoto.smartonepass.Fragment;

import app.api.PrefsStore;

import android.widget.CompoundButton;

public final class AlarmSwitchListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked){
            PrefsStore.putBoolean("alarm", true);
        } else {
            PrefsStore.putBoolean("alarm", false);
        }
    }
}
