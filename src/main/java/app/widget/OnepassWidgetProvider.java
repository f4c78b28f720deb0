/*
 * Home-screen widget provider that lists a user's saved door areas and opens a door when a row is
 * tapped. onUpdate picks one of three panels for each widget: a permission panel when BeaconDao
 * holds no beacons, a register panel when the widget has no stored list, and otherwise a list fed
 * by OnepassRemoteViewsService. Each widget's list is JSON in PrefsStore under "door_area_list"
 * plus its id, and onDeleted removes that key. A row tap comes back to onReceive as the CLICK_TASK
 * broadcast, which logs in through HttpApi and hands the row position to ClickTaskCallback.
 */
package app.widget;

import app.api.HttpApi;
import app.api.PrefsStore;
import beacon.db.BeaconDao;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;

import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.SplashActivity;
import kr.co.evnoto.smartonepass.Widget.LobbyAddListActivity;
import kr.co.evnoto.smartonepass.Widget.LobbySettingListActivity;
import kr.co.evnoto.smartonepass.Widget.OnepassRemoteViewsService;
import kr.co.evnoto.smartonepass.bluetooth.Beacon;

public final class OnepassWidgetProvider extends AppWidgetProvider {

    /**
     * Shared with ClickTaskCallback, which decodes the same stored lists with it.
     */
    public static final Gson gson;

    static {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Map keys that are objects are serialized as JSON arrays rather than through toString(),
        // and null fields are written out instead of being skipped.
        gsonBuilder.enableComplexMapKeySerialization();
        gsonBuilder.serializeNulls();
        gson = gsonBuilder.create();
        new ArrayList<>();
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        // Removes each deleted widget's stored list. commit() writes synchronously. Nothing is
        // removed while PrefsStore.preferences is null.
        for (int appWidgetId : appWidgetIds) {
            // For example, widget id 5 gives the key "door_area_list5".
            String key = "door_area_list" + appWidgetId;
            SharedPreferences prefs = PrefsStore.preferences;
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(key);
                editor.commit();
            }
        }
    }

    @Override
    public final void onDisabled(Context context) {
    }

    @Override
    public final void onEnabled(Context context) {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The click template built in onUpdate carries no action, so this branch matches only when
        // a row's fill-in intent supplies CLICK_TASK.
        if (action != null && action.equals("kr.co.evnoto.smartonepass.Widget.CLICK_TASK")) {
            // Both extras default to -1 when the intent does not carry them.
            int taskId = intent.getIntExtra("kr.co.evnoto.smartonepass.Widget.EXTRA_TASKID", -1);
            int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

            // Every row tap starts with a fresh login; the door request is sent only from
            // ClickTaskCallback once that login returns 0.
            HttpApi.instance.postLogin(new ClickTaskCallback(widgetId, taskId));
        } else {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), OnepassWidgetProvider.class.getName()));

            // Only a standard update, with at least one placed widget of this provider, redraws
            // every widget here.
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) && appWidgetIds != null && appWidgetIds.length > 0) {
                onUpdate(context, appWidgetManager, appWidgetIds);
            }
        }
        // The base class still receives every intent, including the click action, after the
        // handling above.
        super.onReceive(context, intent);
    }


    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // A fresh RemoteViews is built for each widget, and every click target on it is set
            // again.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_onepass);
            // Splash 화면 연결
            Intent intent = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName(context, SplashActivity.class));
            // Request code 0 is used for every widget, so all widgets share one splash
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.layout_parent_ll, pendingIntent);

            // The database beacon count decides between the permission panel and the two panels
            // that depend on the stored list.
            if (BeaconDao.getAllBeacons().size() > 0) {
                Type type = new BeaconListTypeToken().getType();
                String listItem = PrefsStore.getString("door_area_list" + appWidgetId, "");
                // With the "" default, Gson returns null, and the null check below sends that case
                // to the register panel.
                ArrayList<Beacon> doorAreaList = gson.fromJson(listItem, type);

                if (doorAreaList != null && doorAreaList.size() > 0) {
                    views.setViewVisibility(R.id.layout_not_found_permission_ll, View.GONE);
                    views.setViewVisibility(R.id.layout_no_register_ll, View.GONE);
                    views.setViewVisibility(R.id.layout_list_ll, View.VISIBLE);

                    Intent svcIntent = new Intent(context, OnepassRemoteViewsService.class);
                    svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    // Putting the intent's own URI into its data makes each widget's service
                    // intent distinct, so widgets do not share one list adapter.
                    svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
                    views.setRemoteAdapter(R.id.layout_list_lv, svcIntent);

                    // Each row's fill-in intent is merged into this template, adding the action
                    // and the row position that onReceive reads.
                    Intent clickIntentTemplate = new Intent(context, OnepassWidgetProvider.class);
                    clickIntentTemplate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    PendingIntent clickPendingIntentTemplate = null;

                    // API 31 and above require an explicit mutability flag: mutable, or the rows'
                    // fill-ins are dropped. The request code is the widget id, so each widget keeps
                    // its own PendingIntent.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                        clickPendingIntentTemplate = PendingIntent.getBroadcast(context, appWidgetId, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    } else {
                        clickPendingIntentTemplate = PendingIntent.getBroadcast(context, appWidgetId, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    views.setPendingIntentTemplate(R.id.layout_list_lv, clickPendingIntentTemplate);

                } else {
                    views.setViewVisibility(R.id.layout_not_found_permission_ll, View.GONE);
                    views.setViewVisibility(R.id.layout_no_register_ll, View.VISIBLE);
                    views.setViewVisibility(R.id.layout_list_ll, View.GONE);

                    // 등록하러가기
                    Intent registerIntent = new Intent();
                    registerIntent.setComponent(new ComponentName(context, LobbyAddListActivity.class));
                    registerIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    // Passes 8 as the "maxCount" extra to the add screen.
                    registerIntent.putExtra("maxCount", 8);

                    PendingIntent registerPendingIntent = null;
                    // SDK_INT above R means API 31 or later; here the PendingIntent is immutable
                    // because it needs no fill-in.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                        registerPendingIntent = PendingIntent.getActivity(context, appWidgetId, registerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        registerPendingIntent = PendingIntent.getActivity(context, appWidgetId, registerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    views.setOnClickPendingIntent(R.id.btn_go_home_btn, registerPendingIntent);

                }
            } else {
                views.setViewVisibility(R.id.layout_not_found_permission_ll, View.VISIBLE);
                views.setViewVisibility(R.id.layout_no_register_ll, View.GONE);
                views.setViewVisibility(R.id.layout_list_ll, View.GONE);
                // The settings panel is hidden only in the no-beacon state; in the other two
                // states it keeps its layout visibility.
                views.setViewVisibility(R.id.layout_setting_ll, View.GONE);
            }
            // 설정
            Intent settingsIntent = new Intent();
            settingsIntent.setComponent(new ComponentName(context, LobbySettingListActivity.class));
            settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            settingsIntent.putExtra("maxCount", 8);

            PendingIntent settingsPendingIntent = null;
            // The request code is the widget id, so each widget keeps its own settings
            // PendingIntent with its own extras.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                settingsPendingIntent = PendingIntent.getActivity(context, appWidgetId, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                settingsPendingIntent = PendingIntent.getActivity(context, appWidgetId, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            views.setOnClickPendingIntent(R.id.widget_setting_btn, settingsPendingIntent);

            // Asks the list's factory to reload its rows; this is called even when the list panel
            // is hidden.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.layout_list_lv);
            // Nothing built above reaches the home screen until this call.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
