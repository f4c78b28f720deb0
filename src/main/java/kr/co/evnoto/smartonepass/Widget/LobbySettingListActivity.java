/*
 * Loads the list widget's stored doors into beacons and shows them in a DragListView, with this
 * activity as both the drag and the drop listener. BeaconAdapter keeps no list of its own and
 * reads the beacons field, so any change to that list shows on the adapter's next redraw.
 */
package kr.co.evnoto.smartonepass.Widget;

import app.widget.BeaconListTypeToken;

import app.api.PrefsStore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.bluetooth.Beacon;

/**
 * Settings of a list widget: its doors under "door_area_list" plus the widget ID, reordered by
 * dragging (DragListView saves the new order on drop).
 */
public class LobbySettingListActivity extends AppCompatActivity implements DragListView.DragListener, DragListView.DropListener {
    public final Gson gson = new GsonBuilder().enableComplexMapKeySerialization().serializeNulls().create();
    /**
     * Shared with BeaconAdapter, and non-null once onCreate has run.
     */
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
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.widget_door_setting_list_item, viewGroup, false);
            }
            ((TextView) view.findViewById(R.id.widget_door_list_item_name)).setText(beacons.get(i).getName());
            return view;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.widget_door_setting_list_activity);
        // Without an appWidgetId extra the ID stays -1, and the key read is door_area_list-1.
        appWidgetId = getIntent().getIntExtra("appWidgetId", -1);
        beacons = gson.fromJson(PrefsStore.getString("door_area_list" + appWidgetId, ""), new BeaconListTypeToken().getType());
        // Gson returns null for the empty default, so a widget with no stored doors gets an empty
        // list instead of failing in getCount.
        if (beacons == null) {
            beacons = new ArrayList<Beacon>();
        }
        adapter = new BeaconAdapter();
        // The layout's view must be a DragListView, or this cast throws.
        DragListView listView = (DragListView) findViewById(R.id.lobby_setting_listview);
        listView.setAdapter(adapter);
        listView.setDragListener(this);
        listView.setDropListener(this);
    }
}
