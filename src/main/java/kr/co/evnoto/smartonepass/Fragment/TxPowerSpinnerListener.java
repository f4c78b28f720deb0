/*
 * Stores the chosen BLE advertising transmit power under advertising_tx_power_level, mapping
 * spinner positions 0, 1 and 2 to the ultra-low, medium and high AdvertiseSettings constants.
 */
package kr.co.evnoto.smartonepass.Fragment;

import app.api.PrefsStore;

import android.bluetooth.le.AdvertiseSettings;
import android.view.View;
import android.widget.AdapterView;

public final class TxPowerSpinnerListener implements AdapterView.OnItemSelectedListener {
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if(position == 0) {
            PrefsStore.putInt(AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW, "advertising_tx_power_level");
        } else if(position == 1) {
            PrefsStore.putInt(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM, "advertising_tx_power_level");
        } else if(position == 2) {
            PrefsStore.putInt(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH, "advertising_tx_power_level");
        } else {
            // Any other position stores ultra-low, the same level AlarmFragment assumes when
            // reading the key, so writing and reading use one mapping.
            PrefsStore.putInt(AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW, "advertising_tx_power_level");
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {

    }
}
