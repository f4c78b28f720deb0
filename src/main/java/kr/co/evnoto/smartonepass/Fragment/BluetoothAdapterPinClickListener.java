package kr.co.evnoto.smartonepass.Fragment;

import android.bluetooth.BluetoothAdapter;
import android.view.View;

import kr.co.evnoto.smartonepass.bluetooth.ScanService;

/**
 * Listener for the "pin" adapter button, whose panel AlarmFragment hides.
 */
public final class BluetoothAdapterPinClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        // Only reads the current adapter; no further action is taken
        BluetoothAdapter adapter = ScanService.bluetoothAdapter;
    }
}
