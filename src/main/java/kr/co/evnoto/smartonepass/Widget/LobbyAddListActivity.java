/*
 * Lets the user pick up to maxCount beacons, from all those that BeaconDao returns, for the
 * home-screen widget whose id arrives in the launch extras. onCreate loads the widget's saved list
 * from PrefsStore, fills the adapter with every beacon and marks the saved ones by name. A tap on
 * a row's container toggles that row in checkedStates and selectedJson and updates the counter.
 * The save button writes selectedJson back under the widget's key. Both save and close ask the two
 * widget providers to update before finishing.
 */
package kr.co.evnoto.smartonepass.Widget;

import app.widget.BeaconListTypeToken;
import app.widget.DoorAreaListWidgetProvider;
import app.widget.NoOpItemClickListener;
import app.widget.OnepassWidgetProvider;

import app.api.PrefsStore;

import beacon.db.BeaconDao;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.bluetooth.Beacon;

public class LobbyAddListActivity extends AppCompatActivity implements View.OnClickListener {
    public LobbyAddListActivity.BeaconAdapter adapter;
    public TextView countText;
    /**
     * Every beacon from BeaconDao; adapter.items and checkedStates follow its order index for
     * index.
     */
    public ArrayList<Beacon> allBeacons;

    /**
     * Per-row checked flags, kept parallel to adapter.items.
     */
    public ArrayList<Boolean> checkedStates;
    public final Gson gson;
    /**
     * Entries to be saved, each with name, ipAddr and newId; the click handler keeps them in step
     * with checkedStates.
     */
    public JsonArray selectedJson;
    /**
     * Static, so it is shared by all instances; it is reassigned with the parsed saved list in
     * each onCreate.
     */
    public static ArrayList<Beacon> selectedBeacons = new ArrayList<Beacon>();
    /**
     * Starts at the number of saved entries, including saved ones whose name matches no current
     * beacon.
     */
    public int selectedCount = 0;
    /**
     * Selection limit; when extras are present it is replaced, and a missing value gives 0.
     */
    public int maxCount = 8;
    /**
     * Stays -1 until read from the extras; it is part of the PrefsStore key.
     */
    public int appWidgetId;

    public LobbyAddListActivity() {
        // The same Gson both reads and writes the saved list.
        GsonBuilder builder = new GsonBuilder();
        builder.enableComplexMapKeySerialization();
        builder.serializeNulls();
        this.gson = builder.create();
        this.appWidgetId = -1;
    }

    /**
     * Holds a row's views so that recycled rows skip findViewById.
     */
    public final class ViewHolder {
        public TextView nameText;
        public LinearLayout container;
    }

    public final class BeaconAdapter extends BaseAdapter {
        public final ArrayList<Beacon> items = new ArrayList<>();

        @Override // android.widget.Adapter
        public final int getCount() {
            return this.items.size();
        }

        @Override // android.widget.Adapter
        public final Object getItem(int i) {
            return this.items.get(i);
        }

        @Override // android.widget.Adapter
        public final long getItemId(int i) {
            return i;
        }

        @Override // android.widget.Adapter
        public final View getView(final int i, View view, ViewGroup viewGroup) {
            Context context = viewGroup.getContext();
            ViewHolder holder;
            // Rows are inflated once and then reused through the ViewHolder kept in the view's
            // tag.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.widget_door_add_list_item, viewGroup, false);
                holder = new ViewHolder();
                holder.nameText = null;
                holder.container = null;
                holder.nameText = (TextView) view.findViewById(R.id.widget_door_add_list_item_name_textview);
                holder.container = (LinearLayout) view.findViewById(R.id.widget_door_add_list_item_nearby_container);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            String name = this.items.get(i).getName();
            holder.nameText.setText(name);
            // The background shows the row's checked state, so checkedStates needs an entry for
            // every item.
            if (checkedStates.get(i)) {
                holder.container.setBackgroundResource(R.drawable.shape_circle_elipse_gradient_green);
            } else {
                holder.container.setBackgroundResource(R.drawable.shape_circle_elipse_none_green_bold);
            }
            // A new listener is set on every bind, so a recycled view always acts on the position
            // it now shows.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view2) {
                    Log.d("setOnClickListener", "position : " + i);

                    LobbyAddListActivity.BeaconAdapter beaconAdapter = BeaconAdapter.this;
                    LobbyAddListActivity activity = beaconAdapter.getOuterActivity();
                    int selectedCount = activity.selectedCount;
                    int maxCount = activity.maxCount;
                    LobbyAddListActivity owner = beaconAdapter.getOuterActivity();
                    // At the limit, a tap can only deselect; for example, with maxCount 3 and 3
                    // selected, tapping a checked row drops the count to 2, while tapping an
                    // unchecked one leaves it at 3.
                    if (selectedCount >= maxCount) {
                        // at the limit only deselecting is allowed
                            if (activity.checkedStates.get(i)) {
                                owner.selectedCount -= 1;

                                JsonObject jsonObject = new JsonObject();
                                jsonObject.addProperty("name", beaconAdapter.items.get(i).getName());
                                jsonObject.addProperty("ipAddr", beaconAdapter.items.get(i).getIpAddr());
                                jsonObject.addProperty("newId", beaconAdapter.items.get(i).getNewId());

                                // Rows are checked by name, so the saved entry with this name is
                                // removed, even when its ipAddr or newId has changed since.
                                for (JsonElement saved : owner.selectedJson) {
                                    if (saved.getAsJsonObject().get("name").getAsString().equals(beaconAdapter.items.get(i).getName())) { jsonObject = saved.getAsJsonObject(); break; }
                                }
                                // JsonArray.remove drops the first element equal to jsonObject; if
                                // no saved name matched, the newly built object is used, so only
                                // an entry with identical fields is removed.
                                owner.selectedJson.remove(jsonObject);
                                owner.checkedStates.set(i, false);
                            }

                    } else if (!activity.checkedStates.get(i)) {
                        // Below the limit, an unchecked row is selected and its entry is appended,
                        // so the saved order follows the order of the taps.
                        owner.selectedCount += 1;
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("name", beaconAdapter.items.get(i).getName());
                        jsonObject.addProperty("ipAddr", beaconAdapter.items.get(i).getIpAddr());
                        jsonObject.addProperty("newId", beaconAdapter.items.get(i).getNewId());
                        owner.selectedJson.add(jsonObject);
                        owner.checkedStates.set(i, true);
                    } else {
                        // A checked row below the limit is deselected in the same way as at the
                        // limit.
                        owner.selectedCount -= 1;
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("name", beaconAdapter.items.get(i).getName());
                        jsonObject.addProperty("ipAddr", beaconAdapter.items.get(i).getIpAddr());
                        jsonObject.addProperty("newId", beaconAdapter.items.get(i).getNewId());
                        for (JsonElement saved : owner.selectedJson) {
                            if (saved.getAsJsonObject().get("name").getAsString().equals(beaconAdapter.items.get(i).getName())) { jsonObject = saved.getAsJsonObject(); break; }
                        }
                        owner.selectedJson.remove(jsonObject);
                        owner.checkedStates.set(i, false);
                    }

                    // Redraws every row so that the backgrounds match checkedStates, then
                    // refreshes the count text.
                    owner.adapter.notifyDataSetChanged();
                    owner.countText.setText(owner.selectedCount + " / " + owner.maxCount);
                }
            });
            return view;
        }

        final LobbyAddListActivity getOuterActivity() {
            return LobbyAddListActivity.this;
        }
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Close only sends the widget updates, without saving the selection.
        if (view.getId() == R.id.lobby_add_close_button) {
                Intent intent = new Intent(this, DoorAreaListWidgetProvider.class);
                intent.setPackage(getPackageName());
                intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
                sendBroadcast(intent);
                Intent intent2 = new Intent(this, OnepassWidgetProvider.class);
                intent2.setPackage(getPackageName());
                intent2.setAction("android.appwidget.action.APPWIDGET_UPDATE");
                sendBroadcast(intent2);
                finish();
        } else if (view.getId() == R.id.lobby_add_save_button) {
                // Save stores selectedJson under the widget's key before the update broadcasts are
                // sent.
                PrefsStore.putString("door_area_list" + this.appWidgetId, this.gson.toJson(this.selectedJson));
                Intent intent = new Intent(this, DoorAreaListWidgetProvider.class);
                intent.setPackage(getPackageName());
                intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
                sendBroadcast(intent);
                Intent intent2 = new Intent(this, OnepassWidgetProvider.class);
                intent2.setPackage(getPackageName());
                intent2.setAction("android.appwidget.action.APPWIDGET_UPDATE");
                sendBroadcast(intent2);
                finish();
        }

    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Night mode is forced off before the layout is inflated.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(bundle);
        setContentView(R.layout.widget_door_add_list_activity);

        allBeacons = BeaconDao.getAllBeacons();
        new ArrayList<Beacon>();
        selectedJson = new JsonArray();


            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Without extras, appWidgetId stays -1 and maxCount keeps 8; with extras, missing
                // keys give -1 and 0.
                this.appWidgetId = extras.getInt("appWidgetId", -1);
                this.maxCount = extras.getInt("maxCount", 0);
            }


            String json = PrefsStore.getString("door_area_list" + this.appWidgetId, "");
            BeaconListTypeToken listTypeToken = new BeaconListTypeToken();
            // The saved list is parsed into Beacon objects; a null result is replaced just below
            // with an empty list.
            selectedBeacons = this.gson.fromJson(json, listTypeToken.getType());

            if (selectedBeacons == null) {
                selectedBeacons = new ArrayList<Beacon>();
            }
            // The adapter, the hint, the counter and the list are only set up when at least one
            // beacon exists.
            if (this.allBeacons != null && this.allBeacons.size() > 0) {
                adapter = new LobbyAddListActivity.BeaconAdapter();
                this.checkedStates = new ArrayList<Boolean>();

                for (Beacon beacon : this.allBeacons) {
                    adapter.items.add(beacon);
                    this.checkedStates.add(false);
                }

                this.selectedCount = selectedBeacons.size();

                for (int index = 0; index < selectedBeacons.size(); index++) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("name", selectedBeacons.get(index).getName());
                    jsonObject.addProperty("ipAddr", selectedBeacons.get(index).getIpAddr());
                    jsonObject.addProperty("newId", selectedBeacons.get(index).getNewId());
                    this.selectedJson.add(jsonObject);
                    // Each saved entry checks the first beacon with the same name; an entry with
                    // no match stays in selectedJson but has no row to uncheck.
                    for (int i = 0; i < this.allBeacons.size(); i++) {
                        if (this.allBeacons.get(i).getName().equals(selectedBeacons.get(index).getName())) {
                            this.checkedStates.set(i, true);
                            break;
                        }
                    }
                }

                TextView textView = (TextView) findViewById(R.id.widget_door_add_list_hint_text);
                textView.setText("선호 구역을 " + this.maxCount + "개까지 선택할 수 있어요.");
                this.countText = (TextView) findViewById(R.id.countText);
                countText.setText(selectedCount + " / " + maxCount);

                ListView listView = (ListView) findViewById(R.id.lobby_add_listview);
                listView.setDivider(null);
                listView.setDividerHeight(0);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new NoOpItemClickListener());
            }



    }
}
