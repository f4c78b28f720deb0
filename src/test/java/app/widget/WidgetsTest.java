/*
 * Each test signs in home 101/1203 under its own nickname (w1 to w5) and creates a widget. It
 * reaches the set-up screens through tapOpens, saves a door choice, then reads the redrawn widget
 * again from getViewFor. opened() checks which door StandIn logged. A widget's door list is the
 * JSON array in PrefsStore under "door_area_list" plus the widget id, in the Gson shape of Beacon
 * (name, ipAddr, newId). The tests write it through the screens or directly and expect the widget
 * views and the opens to follow it.
 */
package app.widget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.api.HttpApi;
import app.api.PrefsStore;
import kr.co.evnoto.smartonepass.Home;
import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.Widget.LobbyAddListActivity;
import kr.co.evnoto.smartonepass.Widget.LobbyAddOneActivity;
import kr.co.evnoto.smartonepass.Widget.LobbySettingActivity;
import kr.co.evnoto.smartonepass.Widget.LobbySettingListActivity;
import kr.co.evnoto.smartonepass.Widget.OnepassRemoteViewsService;
import stubs.StandIn;

/**
 * The three home-screen widgets as the launcher runs them (ShadowAppWidgetManager creates them and
 * applies their RemoteViews; a tap fires the view's PendingIntent), their set-up screens, and the
 * door opens at the stand-in. Home 101/1203 has doors 1 and 2 (dong 101).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private static final String DOOR1 = "101동 1라인 현관", DOOR2 = "101동 2라인 현관";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * getViewFor is called again after each change instead of keeping an earlier view, so
     * assertions see the widget as last redrawn.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /** Taps a widget's view and starts the screen its PendingIntent asks for. */
    private <T extends Activity> T tapOpens(View widget, int viewId, Class<T> screen) {
        // The click fires the view's PendingIntent. The screen is then built with that same
        // intent, so any extras it carries reach the activity, and setup() takes it through
        // create, start and resume.
        widget.findViewById(viewId).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps these rows of LobbyAddListActivity in this order, then save. */
    private static void pick(LobbyAddListActivity screen, int... rows) {
        ListView list = screen.findViewById(R.id.lobby_add_listview);
        // Rows are tapped in the order given, and that order becomes the stored order: picking 1
        // then 0 yields DOOR2 before DOOR1. getChildAt needs the row to be laid out.
        for (int row : rows) list.getChildAt(row).findViewById(R.id.widget_door_add_list_item_nearby_container).performClick();
        screen.findViewById(R.id.lobby_add_save_button).performClick();
        // Idling the main looper lets the save's posted work and the widget redraw finish before
        // any assertion.
        shadowOf(getMainLooper()).idle();
    }

    /** The opens the stand-in logged for this test's home: its nickname (w1..w4) is its own. */
    private static JsonArray mine() {
        JsonArray mine = new JsonArray();
        for (JsonElement e : StandIn.opens())
            if (e.getAsJsonObject().get("alias").getAsString().equals(HttpApi.nickname)) mine.add(e);
        return mine;
    }

    /** Runs a tap on a door and returns "door alias" of the open the stand-in logged for it (from the JSON body). */
    private static String opened(Runnable tap) {
        // The count is taken before the tap so the wait ends only on a new open. The last entry is
        // that open. "2 w1" means door 2 with a body carrying w1, and a bare "2" would mean no
        // body.
        int before = mine().size();
        tap.run();
        Home.idleUntil(() -> mine().size() > before, 10000);
        JsonArray opens = mine();
        JsonObject open = opens.get(opens.size() - 1).getAsJsonObject();
        return open.get("door").getAsInt() + (open.get("with_body").getAsBoolean() ? " " + open.get("alias").getAsString() : "");
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void oneDoorWidgetShowsOpensAndDropsThePickedDoor() throws Exception {
        Home.login("101", "1203", "w1");
        int id = widgets.createWidget(DoorAreaOneWidgetProvider.class, R.layout.appwidget_door_area_1x1);
        LobbyAddOneActivity pick = tapOpens(widgets.getViewFor(id), R.id.ivWidgetButton, LobbyAddOneActivity.class);
        ListView list = pick.findViewById(R.id.lobby_add_one_listview);
        // Item 1 is the second door in the pick list, which the widget must then show as DOOR2.
        list.performItemClick(list.getChildAt(1), 1, 1);
        pick.findViewById(R.id.lobby_add_one_save_button).performClick();
        shadowOf(getMainLooper()).idle();

        View widget = widgets.getViewFor(id);
        assertEquals(DOOR2, text(widget, R.id.tvName));
        HttpApi.loginTime = 0; // the session has lapsed: the tap logs in again before the open
        assertEquals("2 w1", opened(() -> widget.findViewById(R.id.btnBeacon).performClick()));

        LobbySettingActivity settings = tapOpens(widget, R.id.ivWidgetConfig, LobbySettingActivity.class);
        assertEquals(DOOR2, text(settings.getWindow().getDecorView(), R.id.lobby_setting_name));
        settings.findViewById(R.id.lobby_setting_delete_button).performClick();
        shadowOf(getMainLooper()).idle();
        // With its only door deleted, the one-door widget must show its empty-state view.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.clNoBeaconWidget).getVisibility());
    }

    @Test
    public void threeDoorWidgetShowsOpensAndFollowsTheSettingsList() throws Exception {
        Home.login("101", "1203", "w2");
        int id = widgets.createWidget(DoorAreaListWidgetProvider.class, R.layout.appwidget_door_area_1x3);
        // On an empty three-door widget, the empty-state view itself opens the add list. Rows 0
        // and 1 are picked in that order.
        pick(tapOpens(widgets.getViewFor(id), R.id.clNoBeaconWidget, LobbyAddListActivity.class), 0, 1);

        View widget = widgets.getViewFor(id);
        assertEquals(DOOR1 + DOOR2, text(widget, R.id.tvName1) + text(widget, R.id.tvName2));
        assertEquals("2 w2", opened(() -> widget.findViewById(R.id.btnBeacon2).performClick()));

        LobbySettingListActivity settings = tapOpens(widget, R.id.ivWidgetConfig, LobbySettingListActivity.class);
        ListView rows = settings.findViewById(R.id.lobby_setting_listview);
        // With row height h, the touch goes down at h/2 in row 0 and moves to 2h + 32, past the
        // two rows that span 0 to 2h. x is 1 in each event.
        int row = rows.getChildAt(0).getHeight(); // drag row 1 by its handle below row 2, then drop
        for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, row / 2}, {MotionEvent.ACTION_MOVE, row * 2 + 32}, {MotionEvent.ACTION_UP, row * 2 + 32}})
            rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], 1, touch[1], 0));
        shadowOf(getMainLooper()).idle();
        View after = widgets.getViewFor(id);
        // The drop in the settings list must reach the widget, whose two slots now read DOOR2 then
        // DOOR1.
        assertEquals(DOOR2 + DOOR1, text(after, R.id.tvName1) + text(after, R.id.tvName2));
    }

    @Test
    public void aScrolledSettingsListMovesARowDraggedAboveItsTopOneRowUp() throws Exception {
        Home.login("101", "1203", "w5");
        int id = widgets.createWidget(DoorAreaListWidgetProvider.class, R.layout.appwidget_door_area_1x3);
        // Twenty entries carrying only a name ("0" to "19") are written straight to the widget's
        // key, skipping the add screen, so the list is long enough to scroll.
        JsonArray doors = new JsonArray();
        for (int n = 0; n < 20; n++) {
            JsonObject door = new JsonObject();
            door.addProperty("name", "" + n);
            doors.add(door);
        }
        PrefsStore.putString("door_area_list" + id, doors.toString());
        LobbySettingListActivity settings = tapOpens(widgets.getViewFor(id), R.id.ivWidgetConfig, LobbySettingListActivity.class);
        ListView rows = settings.findViewById(R.id.lobby_setting_listview);
        // Scrolling puts position 3 at the top, so visible row index and list position differ by
        // 3.
        rows.setSelection(3);
        shadowOf(getMainLooper()).idle();
        assertEquals(3, rows.getFirstVisiblePosition());
        int row = rows.getChildAt(0).getHeight(); // drag row 4, the second visible, up by a row and drop
        // Down at 3h/2 is the middle of the second visible row (position 4), and up at h/2 is the
        // first (position 3). The drop must add the scroll offset to land at position 3.
        for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, row * 3 / 2}, {MotionEvent.ACTION_MOVE, row / 2}, {MotionEvent.ACTION_UP, row / 2}})
            rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], 1, touch[1], 0));
        shadowOf(getMainLooper()).idle();
        StringBuilder order = new StringBuilder();
        for (JsonElement door : JsonParser.parseString(PrefsStore.getString("door_area_list" + id, "")).getAsJsonArray())
            order.append(door.getAsJsonObject().get("name").getAsString()).append(' ');
        // Each one-digit name plus a space is two characters, so the first 12 characters cover six
        // entries, with 4 now ahead of 3.
        assertEquals("0 1 2 4 3 5 ", order.substring(0, 12));
    }

    @Test
    public void listWidgetRowOpensTheDoorStoredAtItsIndex() throws Exception {
        Home.login("101", "1203", "w3");
        int id = widgets.createWidget(OnepassWidgetProvider.class, R.layout.widget_onepass);
        // On this widget the go-home button opens the add list. Picking 1 then 0 stores DOOR2
        // first.
        pick(tapOpens(widgets.getViewFor(id), R.id.btn_go_home_btn, LobbyAddListActivity.class), 1, 0);

        // The launcher's collection adapter: rows from the app's RemoteViewsService, each marked as
        // a collection item, so its fill-in merges into the list's click template.
        RemoteViewsFactory factory = Robolectric.setupService(OnepassRemoteViewsService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // A collection host calls onCreate once and then onDataSetChanged before it reads getCount
        // or getViewAt.
        factory.onCreate();
        factory.onDataSetChanged();
        ListView list = widgets.getViewFor(id).findViewById(R.id.layout_list_lv);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return factory.getCount(); }
            public Object getItem(int i) { return i; }
            public long getItemId(int i) { return factory.getItemId(i); }
            public View getView(int i, View old, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(i);
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(parent.getContext(), parent);
            }
        });
        // Without measure and layout the ListView creates no children, and getChildAt would return
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);

        assertEquals(DOOR2 + DOOR1, text(list.getChildAt(0), R.id.widget_onepass_item_name) + text(list.getChildAt(1), R.id.widget_onepass_item_name));
        // Row 1 shows DOOR1, so tapping it must open door 1 with nickname w3.
        assertEquals("1 w3", opened(() -> list.performItemClick(list.getChildAt(1), 1, 1)));
    }

    @Test
    public void threeDoorWidgetsTenIdsApartKeepTheirOwnDoors() throws Exception {
        Home.login("101", "1203", "w4");
        // Eleven widgets give ids[0] and ids[10] ten apart. Their keys can share a prefix: ids 1
        // and 11 would give door_area_list1 and door_area_list11.
        int[] ids = widgets.createWidgets(DoorAreaListWidgetProvider.class, R.layout.appwidget_door_area_1x3, 11);
        assertEquals(10, ids[10] - ids[0]);
        String door1 = "{\"name\":\"" + DOOR1 + "\",\"ipAddr\":\"10.1.101.11\",\"newId\":1}";
        // ids[0] holds both doors and ids[10] holds only door 1, so an open of door 2 from the
        // second slot can only come from ids[0]'s own list.
        PrefsStore.putString("door_area_list" + ids[0], "[" + door1 + ",{\"name\":\"" + DOOR2 + "\",\"ipAddr\":\"10.1.101.12\",\"newId\":2}]");
        PrefsStore.putString("door_area_list" + ids[10], "[" + door1 + "]");
        // The explicit update broadcast makes the provider redraw from the lists just written.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, DoorAreaListWidgetProvider.class));
        shadowOf(getMainLooper()).idle();
        assertEquals("2 w4", opened(() -> widgets.getViewFor(ids[0]).findViewById(R.id.btnBeacon2).performClick()));
    }
}
