/*
 * Handles taps in LobbyAddOneActivity's beacon list by writing the selection straight into the
 * activity's public fields selectedJson, selectedCount and lastIndex, then refreshing its adapter
 * so the rows redraw.
 */
package app.widget;

import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import kr.co.evnoto.smartonepass.Widget.LobbyAddOneActivity;
import kr.co.evnoto.smartonepass.bluetooth.Beacon;

public final class BeaconItemClickListener implements AdapterView.OnItemClickListener {
   public BeaconItemClickListener(LobbyAddOneActivity lobbyAddOneActivity) {
      super();
      this.activity = lobbyAddOneActivity;
   }

   public final LobbyAddOneActivity activity;

   // Selects the tapped beacon when nothing is selected; tapping the selected one again clears it.
   @Override
   public final void onItemClick(AdapterView adapterView, View view, int index, long id) {
      if (activity.selectedCount == 0) {
         Beacon beacon = (Beacon) adapterView.getItemAtPosition(index);
         // A fresh array holds at most one entry: the tapped beacon's name, ipAddr and newId.
         activity.selectedJson = new JsonArray();
         JsonObject jsonObject = new JsonObject();
         jsonObject.addProperty("name", beacon.getName());
         jsonObject.addProperty("ipAddr", beacon.getIpAddr());
         jsonObject.addProperty("newId", beacon.getNewId());
         activity.selectedJson.add(jsonObject);
         activity.selectedCount += 1;
         activity.lastIndex = index;
      } else {
         // While a beacon is selected, a tap on any other row changes nothing. After a deselect,
         // lastIndex keeps its old value, but this method reads it only while selectedCount is
         // nonzero.
         if (activity.lastIndex == index) {
            activity.selectedCount -= 1;
            activity.selectedJson = new JsonArray();
         }
      }
      activity.adapter.notifyDataSetChanged();
   }
}
