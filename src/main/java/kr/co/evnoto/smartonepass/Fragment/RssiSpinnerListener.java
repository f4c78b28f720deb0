/*
 * Maps spinner positions 0, 1 and 2 to RSSI thresholds -80, -85 and -90 under rssi_setting, the
 * order AlarmFragment uses to map stored values back to positions.
 */
package kr.co.evnoto.smartonepass.Fragment;

import app.api.PrefsStore;

import android.view.View;
import android.widget.AdapterView;

public final class RssiSpinnerListener implements AdapterView.OnItemSelectedListener {
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if(position == 0) {
            PrefsStore.putInt(-80, "rssi_setting");
        } else if(position == 1) {
            PrefsStore.putInt(-85, "rssi_setting");
        } else if(position == 2) {
            PrefsStore.putInt(-90, "rssi_setting");
        } else {
            // Any other position stores -85, the same default AlarmFragment assumes when the key
            // is missing.
            PrefsStore.putInt(-85, "rssi_setting");
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {

    }
}
