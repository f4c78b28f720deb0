package kr.co.evnoto.smartonepass.Widget;

import app.widget.BeaconListTypeToken;
import app.widget.DoorAreaListWidgetProvider;
import app.widget.OnepassWidgetProvider;

import app.api.PrefsStore;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.bluetooth.Beacon;

/**
 * Settings of a list widget: its doors under "door_area_list" plus the widget ID, reordered by
 * dragging (DragListView saves the new order on drop) or removed with a row's delete button.
 */
public class LobbySettingListActivity extends AppCompatActivity implements DragListView.DragListener, DragListView.DropListener {
    public final Gson gson = new GsonBuilder().enableComplexMapKeySerialization().serializeNulls().create();
    public ArrayList<Beacon> beacons;
    public int appWidgetId = -1;
    public BeaconAdapter adapter;

    public final class BeaconAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return beacons.size();
        }

        @Override
        public Object getItem(int i) {
            return beacons.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.widget_door_setting_list_item, viewGroup, false);
            }
            ((TextView) view.findViewById(R.id.widget_door_list_item_name)).setText(beacons.get(i).getName());
            view.findViewById(R.id.widget_door_list_item_delete_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    beacons.remove(i);
                    saveBeacons();
                    notifyDataSetChanged();
                }
            });
            return view;
        }
    }

    /**
     * Stores the list in its current order and asks both list widget providers to update.
     */
    public void saveBeacons() {
        JsonArray jsonArray = new JsonArray();
        for (Beacon beacon : beacons) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("name", beacon.getName());
            jsonObject.addProperty("ipAddr", beacon.getIpAddr());
            jsonObject.addProperty("newId", beacon.getNewId());
            jsonArray.add(jsonObject);
        }
        PrefsStore.putString("door_area_list" + appWidgetId, gson.toJson(jsonArray));
        Intent intent = new Intent(this, DoorAreaListWidgetProvider.class);
        intent.setPackage(getPackageName());
        intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
        sendBroadcast(intent);
        Intent intent2 = new Intent(this, OnepassWidgetProvider.class);
        intent2.setPackage(getPackageName());
        intent2.setAction("android.appwidget.action.APPWIDGET_UPDATE");
        sendBroadcast(intent2);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.widget_door_setting_list_activity);
        appWidgetId = getIntent().getIntExtra("appWidgetId", -1);
        beacons = gson.fromJson(PrefsStore.getString("door_area_list" + appWidgetId, ""), new BeaconListTypeToken().getType());
        if (beacons == null) {
            beacons = new ArrayList<Beacon>();
        }
        adapter = new BeaconAdapter();
        DragListView listView = (DragListView) findViewById(R.id.lobby_setting_listview);
        listView.setAdapter(adapter);
        listView.setDragListener(this);
        listView.setDropListener(this);
    }
}
