/*
 * Home-screen widget that shows up to three saved beacons as buttons. onUpdate builds one
 * RemoteViews per widget id. With no beacons in BeaconDao it shows an empty state; otherwise it
 * parses the widget's JSON list, stored under "door_area_list" plus its id, and wires each shown
 * button to a "ButtonClick" broadcast back to this class. onReceive turns that broadcast into a
 * login request, and its callback sends the beacon with postOnePassWidget. onDeleted drops the
 * stored list of each removed widget.
 */
package app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

import app.api.HttpApi;
import app.api.PrefsStore;
import beacon.db.BeaconDao;
import kr.co.evnoto.smartonepass.R.id;
import kr.co.evnoto.smartonepass.R.layout;
import kr.co.evnoto.smartonepass.SplashActivity;
import kr.co.evnoto.smartonepass.Widget.LobbyAddListActivity;
import kr.co.evnoto.smartonepass.Widget.LobbySettingListActivity;
import kr.co.evnoto.smartonepass.bluetooth.Beacon;

public final class DoorAreaListWidgetProvider extends AppWidgetProvider {
   /**
    * Keeps the tap's broadcast intent until the login answer arrives. Only resultCode 0 goes on to
    * read the beacon extra and post it; the response message is logged in every case.
    */
   public static final class ListButtonClickCallback implements HttpApi.ResultCallback {
      private final Intent intent;

      public ListButtonClickCallback(Intent intent) {
         super();
         this.intent = intent;
      }

      @Override
      public final void onResult(int resultCode, String responseMessage) {
         if (resultCode == 0) {
            // onUpdate puts this extra as a Beacon, so the cast holds for intents built there.
            Serializable beacon = intent.getSerializableExtra("beacon");
            HttpApi.instance.postOnePassWidget((Beacon) beacon,new ListOpenDoorCallback());
         }
         Log.w("OnepassWidget_1", "isValidLoginInfo msg : " + responseMessage);
      }

      /**
       * Only logs the reply; the widget is not redrawn after the request.
       */
      public static final class ListOpenDoorCallback implements HttpApi.ResultCallback {
         @Override
         public final void onResult(int resultCode, String responseMessage) {
            Log.w("OnepassWidget_1", "openDoor msg : " + responseMessage);
         }
      }
   }
   /**
    * Built once in the static block below. Both builder options affect JSON output, and this class
    * only parses.
    */
   public static final Gson gson;

   public DoorAreaListWidgetProvider() {
      super();
   }

   /**
    * Static and reassigned for each widget inside onUpdate, so after a multi-widget update it
    * holds only the last widget's list. It becomes null whenever fromJson returns null.
    */
   public static ArrayList<Beacon> beaconList = new ArrayList<>();

   static {
      GsonBuilder builder = new GsonBuilder();
      builder.enableComplexMapKeySerialization();
      builder.serializeNulls();
      gson = builder.create();
   }

   @Override
   public final void onDeleted(Context context, int[] appWidgetIds) {
      // The key matches the one onUpdate reads, so each removed widget's list is dropped. When
      // PrefsStore.preferences is null, nothing is removed. commit writes synchronously.
      for (int appWidgetId : appWidgetIds) {
         final String prefsKey = "door_area_list" + appWidgetId;
         SharedPreferences preferences = PrefsStore.preferences;
         if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            editor.remove(prefsKey);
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

   // Widget button taps arrive here as "ButtonClick" broadcasts carrying the beacon to open.
   @Override
   public final void onReceive(Context context, Intent intent) {
      int[] widgetid;
      // A tap first calls postLogin; ListButtonClickCallback sends the beacon only after login
      // reports 0.
      if ("ButtonClick".equals(intent.getAction())) {
         HttpApi.instance.postLogin(new ListButtonClickCallback(intent));
      } else {
         // For any other action, every id of this provider is looked up, so an update broadcast
         // refreshes all instances, not only the ids it carries.
         widgetid = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context.getPackageName(),
                 DoorAreaListWidgetProvider.class.getName()));

         if (intent.getAction().equals("android.appwidget.action.APPWIDGET_UPDATE")) {
            if (widgetid != null && widgetid.length > 0) {
               onUpdate(context, AppWidgetManager.getInstance(context), widgetid);
            }
         }
      }
      // Forwarded in every case so AppWidgetProvider still dispatches its standard actions,
      // including the deletion that reaches onDeleted.
      super.onReceive(context,intent);
   }

   @Override
   public final void onUpdate(Context context, AppWidgetManager appWidgetManager,  int[] appWidgetIds) {
      int i = 0;
      for (int length = appWidgetIds.length; i < length; ++i) {
         final int appWidgetId = appWidgetIds[i];
         // A fresh RemoteViews is built for each widget; updateAppWidget at the end of the loop
         // replaces that widget's whole previous layout.
         final RemoteViews views = new RemoteViews(context.getPackageName(), layout.appwidget_door_area_1x3);
         final Intent guideClickIntent = new Intent("android.intent.action.VIEW");
         guideClickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         guideClickIntent.setComponent(new ComponentName(context, SplashActivity.class));
         // Request code 0 and an identical intent for every widget, so all widgets share one
         // PendingIntent that opens SplashActivity.
         final PendingIntent guideClickPi = PendingIntent.getActivity(context, 0, guideClickIntent, PendingIntent.FLAG_IMMUTABLE);

         views.setOnClickPendingIntent(id.llGuide, guideClickPi);

         // There are three states. With no beacon stored at all, clNonWidget is shown. With
         // beacons stored but none saved for this widget, the add prompt is shown. Otherwise the
         // saved beacons are shown.
         if (BeaconDao.getAllBeacons().size() > 0) {
            final Type type = (new BeaconListTypeToken()).getType();

            // The key is the prefix plus the id, so widget 42 reads "door_area_list42", the same
            // key onDeleted removes.
            final String json = PrefsStore.getString("door_area_list" + appWidgetId, "");
            beaconList = gson.fromJson(json, type);

            if (beaconList != null && beaconList.size() > 0) {
               views.setViewVisibility(id.clNonWidget, View.GONE);
               views.setViewVisibility(id.clNoBeaconWidget, View.VISIBLE);
               views.setViewVisibility(id.clBeaconWidget, View.VISIBLE);

               // Three separate intents are needed because each PendingIntent carries its own
               // beacon extra. FLAG_UPDATE_CURRENT below replaces the old extras, so a button
               // sends the current beacon after the list changes.
               final Intent buttonIntent = new Intent(context, DoorAreaListWidgetProvider.class).setAction("ButtonClick");
               final Intent buttonIntent1 = new Intent(context, DoorAreaListWidgetProvider.class).setAction("ButtonClick");
               final Intent buttonIntent2 = new Intent(context, DoorAreaListWidgetProvider.class).setAction("ButtonClick");

               PendingIntent beaconPendingIntent1;
               PendingIntent beaconPendingIntent2;
               PendingIntent beaconPendingIntent3;
               // Only the first three beacons of a longer list are shown. Example: with two saved
               // beacons, rows 1 and 2 are shown, row 3 is hidden, and buttonIntent2 gets no
               // beacon extra.
               if (beaconList.size() > 2) {
                  views.setViewVisibility(id.clBeacon1, View.VISIBLE);
                  views.setViewVisibility(id.clBeacon2, View.VISIBLE);
                  views.setViewVisibility(id.clBeacon3, View.VISIBLE);
                  views.setViewVisibility(id.clNoBeaconWidget, View.GONE);
                  views.setTextViewText(id.tvName1, beaconList.get(0).getName());
                  views.setTextViewText(id.tvName2, beaconList.get(1).getName());
                  views.setTextViewText(id.tvName3, beaconList.get(2).getName());
                  buttonIntent.putExtra("beacon", beaconList.get(0));
                  buttonIntent1.putExtra("beacon", beaconList.get(1));
                  buttonIntent2.putExtra("beacon", beaconList.get(2));
               } else if (beaconList.size() == 2) {
                  views.setViewVisibility(id.clBeacon1, View.VISIBLE);
                  views.setViewVisibility(id.clBeacon2, View.VISIBLE);
                  views.setViewVisibility(id.clBeacon3, View.GONE);
                  views.setTextViewText(id.tvName1, beaconList.get(0).getName());
                  views.setTextViewText(id.tvName2, beaconList.get(1).getName());
                  buttonIntent.putExtra("beacon", beaconList.get(0));
                  buttonIntent1.putExtra("beacon", beaconList.get(1));
               } else if (beaconList.size() == 1) {
                  views.setViewVisibility(id.clBeacon1, View.VISIBLE);
                  views.setViewVisibility(id.clBeacon2, View.GONE);
                  views.setViewVisibility(id.clBeacon3, View.GONE);
                  views.setTextViewText(id.tvName1, beaconList.get(0).getName());
                  buttonIntent.putExtra("beacon", beaconList.get(0));
               } else {
                  views.setViewVisibility(id.clBeacon1, View.GONE);
                  views.setViewVisibility(id.clBeacon2, View.GONE);
                  views.setViewVisibility(id.clBeacon3, View.GONE);
               }

               // Request codes 3*id, 3*id+1 and 3*id+2 keep the three buttons' PendingIntents distinct,
               // also between widgets.
               if (VERSION.SDK_INT > VERSION_CODES.R) {
                  // SDK_INT above R means API 31 or later, where a PendingIntent must declare its
                  // mutability, so FLAG_IMMUTABLE is added. Older versions use FLAG_UPDATE_CURRENT
                  // alone.
                  beaconPendingIntent1 = PendingIntent.getBroadcast(context, appWidgetId * 3, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                  beaconPendingIntent2 = PendingIntent.getBroadcast(context, appWidgetId * 3 + 1, buttonIntent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                  beaconPendingIntent3 = PendingIntent.getBroadcast(context, appWidgetId * 3 + 2, buttonIntent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
               } else {
                  beaconPendingIntent1 = PendingIntent.getBroadcast(context, appWidgetId * 3, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                  beaconPendingIntent2 = PendingIntent.getBroadcast(context, appWidgetId * 3 + 1, buttonIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
                  beaconPendingIntent3 = PendingIntent.getBroadcast(context, appWidgetId * 3 + 2, buttonIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
               }

               views.setOnClickPendingIntent(id.btnBeacon1, beaconPendingIntent1);
               views.setOnClickPendingIntent(id.btnBeacon2, beaconPendingIntent2);
               views.setOnClickPendingIntent(id.btnBeacon3, beaconPendingIntent3);

               // Tapping clNoBeaconWidget opens LobbyAddListActivity for this widget with a
               // maxCount of three.
               final Intent intent = new Intent();
               final ComponentName componentName = new ComponentName(context, LobbyAddListActivity.class);
               intent.setComponent(componentName);
               intent.putExtra("maxCount", 3);
               intent.putExtra("appWidgetId", appWidgetId);

               PendingIntent pendingIntent;
               if (VERSION.SDK_INT > VERSION_CODES.R) {
                  // Request code appWidgetId gives one PendingIntent per widget. It does not
                  // collide with the settings PendingIntent below, which uses the same code,
                  // because the target components differ.
                  pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
               } else {
                  pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
               }

               views.setOnClickPendingIntent(id.clNoBeaconWidget, pendingIntent);

            } else {
               // No usable saved list, whether missing, empty or null after parsing: only the add
               // prompt is shown, wired to the same LobbyAddListActivity intent as above.
               views.setViewVisibility(id.clNonWidget, View.GONE);
               views.setViewVisibility(id.clNoBeaconWidget, View.VISIBLE);
               views.setViewVisibility(id.clBeacon1, View.GONE);
               views.setViewVisibility(id.clBeacon2, View.GONE);
               views.setViewVisibility(id.clBeacon3, View.GONE);

               final Intent intent = new Intent();
               ComponentName componentName = new ComponentName(context, LobbyAddListActivity.class);
               intent.setComponent(componentName);
               intent.putExtra("maxCount", 3);
               intent.putExtra("appWidgetId", appWidgetId);

               PendingIntent pendingIntent;

               if (VERSION.SDK_INT > VERSION_CODES.R) {
                  pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
               } else {
                  pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
               }

               views.setOnClickPendingIntent(id.clNoBeaconWidget, pendingIntent);

            }
         } else {
            // With no beacon stored, the saved list is never read and neither beacon buttons nor
            // the add prompt are wired.
            views.setViewVisibility(id.clNonWidget, View.VISIBLE);
            views.setViewVisibility(id.clNoBeaconWidget, View.GONE);
            views.setViewVisibility(id.clBeaconWidget, View.GONE);
            views.setViewVisibility(id.clBleOffWidget, View.GONE);
         }

         // The config icon is wired in all three states and opens LobbySettingListActivity for
         // this widget with a maxCount of three.
         Intent settingsIntent = new Intent();
         ComponentName componentName = new ComponentName(context, LobbySettingListActivity.class);
         settingsIntent.setComponent(componentName);
         settingsIntent.putExtra("appWidgetId", appWidgetId);
         settingsIntent.putExtra("maxCount", 3);

         PendingIntent pendingIntent;
         if (VERSION.SDK_INT > VERSION_CODES.R) {
            pendingIntent = PendingIntent.getActivity(context, appWidgetId, settingsIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
         } else {
            pendingIntent = PendingIntent.getActivity(context, appWidgetId, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
         }

         views.setOnClickPendingIntent(id.ivWidgetConfig, pendingIntent);
         // Each id in the loop gets its own update with the views built for it.
         appWidgetManager.updateAppWidget(appWidgetId, views);
      }
   }

}
