/*
 * Reads the stored door list of one 1x1 widget to show the first door's name. It then handles the
 * change or delete button, and any click closes the screen.
 */
package kr.co.evnoto.smartonepass.Widget;

import app.widget.BeaconListTypeToken;
import app.widget.DoorAreaOneWidgetProvider;

import app.api.PrefsStore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.bluetooth.Beacon;

/**
 * Settings of a 1x1 widget: shows its door, changes it (LobbyAddOneActivity) or removes it.
 */
public class LobbySettingActivity extends AppCompatActivity implements View.OnClickListener {
    public int appWidgetId = -1;

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.lobby_setting_change_button) {
            Intent intent = new Intent(this, LobbyAddOneActivity.class);
            intent.putExtra("appWidgetId", appWidgetId);
            // This screen finishes right after, so leaving LobbyAddOneActivity returns past it.
            startActivity(intent);
        } else if (view.getId() == R.id.lobby_setting_delete_button) {
            // Deleting writes an empty JSON array instead of removing the key, so later reads
            // parse to an empty list.
            PrefsStore.putString("door_area_one" + appWidgetId, "[]");
            Intent intent = new Intent(this, DoorAreaOneWidgetProvider.class);
            intent.setPackage(getPackageName());
            intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            sendBroadcast(intent);
        }
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.widget_door_setting_activity);
        appWidgetId = getIntent().getIntExtra("appWidgetId", -1);
        // A missing entry yields the empty default, which Gson parses to null. The null and size
        // checks then leave the name view as the layout set it.
        ArrayList<Beacon> beacons = DoorAreaOneWidgetProvider.gson.fromJson(
                PrefsStore.getString("door_area_one" + appWidgetId, ""), new BeaconListTypeToken().getType());
        if (beacons != null && beacons.size() > 0) {
            ((TextView) findViewById(R.id.lobby_setting_name)).setText(beacons.get(0).getName());
        }
    }
}
