/*
 * Stores the move-check switch under move_check, then passes the same flag to
 * ScanService.setSensorMonitoring, so both the saved value and the service are updated.
 */
package kr.co.evnoto.smartonepass.Fragment;

import app.api.PrefsStore;

import android.widget.CompoundButton;

import kr.co.evnoto.smartonepass.bluetooth.ScanService;

public final class MoveCheckListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PrefsStore.putBoolean("move_check", isChecked);
        ScanService.setSensorMonitoring(isChecked);
    }
}
