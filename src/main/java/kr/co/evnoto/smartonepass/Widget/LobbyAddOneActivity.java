/*
 * Lists every stored beacon for one 1x1 widget and highlights the picked row. On save it writes
 * the pick as JSON and asks the widget provider to redraw. onCreate hands row clicks to
 * BeaconItemClickListener, which sets selectedJson, selectedCount and lastIndex; getView reads the
 * last two to choose each row's background. Any click closes the screen, but only the save button
 * stores anything.
 */
package kr.co.evnoto.smartonepass.Widget;

import app.widget.BeaconItemClickListener;
import app.widget.DoorAreaOneWidgetProvider;

import app.api.PrefsStore;

import beacon.db.BeaconDao;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import java.util.ArrayList;

import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.bluetooth.Beacon;

/**
 * Picks the one door of a 1x1 widget. BeaconItemClickListener keeps the choice in selectedJson;
 * save stores it under "door_area_one" plus the widget ID and updates the widget.
 */
public class LobbyAddOneActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * serializeNulls writes null beacon fields into the stored JSON as explicit nulls instead of
     * dropping them.
     */
    public final Gson gson = new GsonBuilder().enableComplexMapKeySerialization().serializeNulls().create();
    public BeaconAdapter adapter;
    public JsonArray selectedJson = new JsonArray();
    public int selectedCount = 0;
    /**
     * -1 matches no row, so nothing is highlighted before the first pick.
     */
    public int lastIndex = -1;
    /**
     * Stays -1 when the intent has no appWidgetId extra, and the save key then becomes
     * door_area_one-1.
     */
    public int appWidgetId = -1;

    public final class BeaconAdapter extends BaseAdapter {
        public final ArrayList<Beacon> items = new ArrayList<>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.widget_door_add_list_item, viewGroup, false);
            }
            ((TextView) view.findViewById(R.id.widget_door_add_list_item_name_textview)).setText(items.get(i).getName());
            // Only the lastIndex row gets the filled green background, and only once selectedCount
            // is above zero. Every other row, recycled ones included, is reset to the outline, so
            // a highlight never sticks to a reused view.
            view.findViewById(R.id.widget_door_add_list_item_nearby_container).setBackgroundResource(selectedCount > 0 && lastIndex == i
                    ? R.drawable.shape_circle_elipse_gradient_green : R.drawable.shape_circle_elipse_none_green_bold);
            return view;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.lobby_add_one_save_button) {
            // With nothing picked, selectedJson serializes as [], so saving clears the widget's
            // door. Widget 42 stores under door_area_one42.
            PrefsStore.putString("door_area_one" + appWidgetId, gson.toJson(selectedJson));
            Intent intent = new Intent(this, DoorAreaOneWidgetProvider.class);
            intent.setPackage(getPackageName());
            // The explicit class and package deliver the update only to this app's provider.
            intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            sendBroadcast(intent);
        }
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.widget_door_add_one_activity);
        appWidgetId = getIntent().getIntExtra("appWidgetId", -1);
        adapter = new BeaconAdapter();
        adapter.items.addAll(BeaconDao.getAllBeacons());
        ListView listView = (ListView) findViewById(R.id.lobby_add_one_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new BeaconItemClickListener(this));
    }
}
