/*
 * Copies the scan switch state into the in-memory ScanService.isReady flag; nothing is written to
 * preferences here.
 */
package kr.co.evnoto.smartonepass.Fragment;

import android.widget.CompoundButton;

import kr.co.evnoto.smartonepass.bluetooth.ScanService;

public final class ScanSwitchListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ScanService.isReady = isChecked;
    }
}
