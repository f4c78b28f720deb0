/*
 * Supplies the rows of a list widget through a DoorListFactory bound to one widget ID. The host
 * calls onDataSetChanged before asking for rows, and the factory reloads that widget's
 * door_area_list entry each time. getViewAt then builds one text row per door and attaches a
 * fill-in intent that carries the row position.
 */
package kr.co.evnoto.smartonepass.Widget;

import app.api.PrefsStore;
import app.widget.BeaconListTypeToken;
import app.widget.OnepassWidgetProvider;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.bluetooth.Beacon;

/**
 * Rows of OnepassWidgetProvider's list: the widget's stored doors, in stored order. Each row's
 * fill-in carries CLICK_TASK and the row index, which ClickTaskCallback looks up in the same list.
 */
public class OnepassRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Without the widget ID extra the factory uses -1 and reads door_area_list-1.
        return new DoorListFactory(getApplicationContext(), intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    public static final class DoorListFactory implements RemoteViewsFactory {
        public final Context context;
        public final int appWidgetId;
        public ArrayList<Beacon> beacons = new ArrayList<>();

        public DoorListFactory(Context context, int appWidgetId) {
            this.context = context;
            this.appWidgetId = appWidgetId;
        }

        @Override
        public void onCreate() {
        }

        // Called after onCreate and on every notifyAppWidgetViewDataChanged.
        @Override
        public void onDataSetChanged() {
            String json = PrefsStore.getString("door_area_list" + appWidgetId, "");
            ArrayList<Beacon> list = OnepassWidgetProvider.gson.fromJson(json, new BeaconListTypeToken().getType());
            // A missing entry parses to null, which becomes an empty list so getCount returns 0.
            beacons = list != null ? list : new ArrayList<Beacon>();
        }

        @Override
        public void onDestroy() {
            beacons.clear();
        }

        @Override
        public int getCount() {
            return beacons.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_onepass_item);
            row.setTextViewText(R.id.widget_onepass_item_name, beacons.get(position).getName());
            // The fill-in intent is merged into the click template set on the list, so only the
            // action and the position are added here. Clicking row 2 sends EXTRA_TASKID 2.
            Intent fillInIntent = new Intent("kr.co.evnoto.smartonepass.Widget.CLICK_TASK");
            fillInIntent.putExtra("kr.co.evnoto.smartonepass.Widget.EXTRA_TASKID", position);
            row.setOnClickFillInIntent(R.id.widget_onepass_item_name, fillInIntent);
            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null lets the widget host show its default loading row.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            // Row IDs are positions, which change when the doors are reordered, so they are not
            // stable.
            return false;
        }
    }
}
