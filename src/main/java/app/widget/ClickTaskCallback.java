/*
 * After the widget's login call returns 0, it looks up the clicked door in the JSON list stored
 * for this widget and sends a widget door-open request for it. The result of that request is only
 * logged by DoorOpenLogCallback. Any other result code just logs the message.
 */
package app.widget;

import app.api.HttpApi;
import app.api.PrefsStore;

import android.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;

import kr.co.evnoto.smartonepass.bluetooth.Beacon;

public final class ClickTaskCallback implements HttpApi.ResultCallback {
    public final int appWidgetId;
    /**
     * Row position carried by the widget click, used as the index into this widget's stored door
     * list.
     */
    public final int taskId;

    public ClickTaskCallback(int appWidgetId, int taskId) {
        this.appWidgetId = appWidgetId;
        this.taskId = taskId;
    }

    @Override
    public final void onResult(int resultCode, String msg) {
        if (resultCode == 0) {
            Type type = new BeaconListTypeToken().getType();
            // The list is stored per widget under "door_area_list" plus the widget id, for example
            // "door_area_list12" for widget 12.
            ArrayList doorAreaList = OnepassWidgetProvider.gson.fromJson(PrefsStore.getString("door_area_list" + this.appWidgetId, ""), type);
            Beacon beacon = (Beacon) doorAreaList.get(this.taskId);
            HttpApi.instance.postOnePassWidget(beacon, new DoorOpenLogCallback());
        }
        Log.w("OnepassWidget_3", "isValidLoginInfo msg : " + msg);
    }
}
