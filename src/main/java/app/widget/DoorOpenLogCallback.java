/*
 * Logs the message returned by a widget door-open request; the result code itself is not examined.
 */
package app.widget;

import app.api.HttpApi;

import android.util.Log;

public final class DoorOpenLogCallback implements HttpApi.ResultCallback {
    public DoorOpenLogCallback() {
    }

    @Override
    public final void onResult(int resultCode, String msg) {
        Log.w("OnepassWidget_3", "openDoor msg : " + msg);
    }
}
