/*
 * Single-beacon widget. onUpdate reads the list saved under "door_area_one" plus the widget id and
 * shows only its first beacon as one button, or else an add prompt that opens LobbyAddOneActivity.
 * A button tap comes back as a "ButtonClick" broadcast; onReceive requests a login, and
 * ButtonClickCallback posts the beacon with postOnePassWidget once login returns 0. onDeleted
 * removes the stored entry of each deleted widget.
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
import kr.co.evnoto.smartonepass.Widget.LobbyAddOneActivity;
import kr.co.evnoto.smartonepass.Widget.LobbySettingActivity;
import kr.co.evnoto.smartonepass.bluetooth.Beacon;

public final class DoorAreaOneWidgetProvider extends AppWidgetProvider {
   /**
    * Holds the tap's intent until the login answer arrives. Only code 0 leads on to
    * postOnePassWidget, and the message is logged in every case.
    */
   public static final class ButtonClickCallback implements HttpApi.ResultCallback {
      private final Intent intent;

      public ButtonClickCallback(Intent intent) {
         super();
         this.intent = intent;
      }

      @Override
      public final void onResult(int resultCode, String responseMessage) {
         if (resultCode == 0) {
            Serializable beacon = intent.getSerializableExtra("beacon");
            HttpApi.instance.postOnePassWidget((Beacon) beacon, new OpenDoorCallback());
         }
         Log.w("OnepassWidget_1", "isValidLoginInfo msg : " + responseMessage);
      }

      /**
       * Only logs the reply to the beacon request; nothing is redrawn.
       */
      public static final class OpenDoorCallback implements HttpApi.ResultCallback {
         @Override
         public final void onResult(int resultCode, String responseMessage) {
            Log.w("OnepassWidget_1", "openDoor msg : " + responseMessage);
         }
      }
   }
   public static final Gson gson;

   public DoorAreaOneWidgetProvider() {
      super();
   }

   /**
    * Static list, overwritten for every widget in onUpdate and left null when fromJson returns
    * null.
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
      for (int appWidgetId : appWidgetIds) {

         // Same key format onUpdate reads, so widget 7 uses "door_area_one7".
         final String prefsKey = "door_area_one" + appWidgetId;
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
      if ("ButtonClick".equals(intent.getAction())) {
         // Login comes first; the beacon is sent only from the callback.
         HttpApi.instance.postLogin(new ButtonClickCallback(intent));
      } else {
         // Every id of this provider is looked up, so an update broadcast refreshes all instances,
         // not only the ids it carries.
         widgetid = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context.getPackageName(),
         DoorAreaOneWidgetProvider.class.getName()));
         if (intent.getAction().equals("android.appwidget.action.APPWIDGET_UPDATE")) {
            if (widgetid != null && widgetid.length > 0) {
               onUpdate(context, AppWidgetManager.getInstance(context), widgetid);
            }
         }
      }
      // Forwarded in every case so AppWidgetProvider still dispatches deletion and its other
      // standard callbacks.
      super.onReceive(context,intent);
   }

   @Override
   public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
      int i = 0;
      for (int length = appWidgetIds.length; i < length; ++i) {
         int appWidgetId = appWidgetIds[i];

         final RemoteViews views = new RemoteViews(context.getPackageName(), layout.appwidget_door_area_1x1);
         final Intent guideClickIntent = new Intent("android.intent.action.VIEW");
         guideClickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         guideClickIntent.setComponent(new ComponentName(context, SplashActivity.class));
         // Request code 0 for every widget, so all of them share one PendingIntent to
         // SplashActivity.
         final PendingIntent guideClickPi = PendingIntent.getActivity(context, 0, guideClickIntent, PendingIntent.FLAG_IMMUTABLE);
         views.setOnClickPendingIntent(id.llGuide, guideClickPi);
         // Without any beacon in BeaconDao, the saved list is never read and only clNonWidget is
         // shown.
         if (BeaconDao.getAllBeacons().size() > 0) {
            final Type type = (new BeaconListTypeToken()).getType();
            final String json = PrefsStore.getString("door_area_one" + appWidgetId, "");
            beaconList = gson.fromJson(json, type);


            PendingIntent buttonPendingIntent;
            // The shown-beacon case breaks out of this block and skips the add prompt; a null or
            // empty list falls through to the prompt.
            showBeacon:
            {
               if (beaconList != null) {
                  if (beaconList.size() > 0) {
                     views.setViewVisibility(id.clNonWidget, View.GONE);
                     views.setViewVisibility(id.clNoBeaconWidget, View.GONE);
                     views.setViewVisibility(id.clBeaconWidget, View.VISIBLE);

                     Intent buttonIntent = (new Intent(context, DoorAreaOneWidgetProvider.class)).setAction("ButtonClick");
                     // Only element 0 is used, even when the saved list holds more.
                     views.setTextViewText(id.tvName, beaconList.get(0).getName());
                     buttonIntent.putExtra("beacon", beaconList.get(0));
                     if (VERSION.SDK_INT > VERSION_CODES.R) {
                        // A single button per widget needs only appWidgetId as its request code.
                        // As a broadcast, this PendingIntent stays apart from the activity
                        // PendingIntents that share the same code.
                        buttonPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                     } else {
                        buttonPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                     }

                     views.setOnClickPendingIntent(id.btnBeacon, buttonPendingIntent);

                     break showBeacon;
                  }
               }

               // Default prompt text, shown while no beacon is saved for this widget.
               String defaultText = "원패스 선호 구역을\n추가해주세요";
               views.setTextViewText(id.tvWidgetText, defaultText);
               views.setViewVisibility(id.clNonWidget, View.GONE);
               views.setViewVisibility(id.clNoBeaconWidget, View.VISIBLE);
               views.setViewVisibility(id.clBeaconWidget, View.GONE);

               // The add prompt passes only the widget id, with no maxCount extra.
               Intent intent = new Intent();
               ComponentName componentName = new ComponentName(context, LobbyAddOneActivity.class);
               intent.setComponent(componentName);
               intent.putExtra("appWidgetId", appWidgetId);

               PendingIntent pendingIntent;
               if (VERSION.SDK_INT > VERSION_CODES.R) {
                  pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
               } else {
                  pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
               }

               // Here the prompt's click is bound to ivWidgetButton, not to the clNoBeaconWidget
               // container.
               views.setOnClickPendingIntent(id.ivWidgetButton, pendingIntent);
            }
         } else {
            views.setViewVisibility(id.clNonWidget, View.VISIBLE);
            views.setViewVisibility(id.clNoBeaconWidget, View.GONE);
            views.setViewVisibility(id.clBeaconWidget, View.GONE);
            views.setViewVisibility(id.clBleOffWidget, View.GONE);
         }

         Intent settingsIntent = new Intent();
         ComponentName componentName = new ComponentName(context, LobbySettingActivity.class);
         settingsIntent.setComponent(componentName);
         settingsIntent.putExtra("appWidgetId", appWidgetId);

         PendingIntent pendingIntent;
         if (VERSION.SDK_INT > VERSION_CODES.R) {
            // On API 31 and later this settings PendingIntent is created with FLAG_MUTABLE,
            // whereas the beacon button uses FLAG_IMMUTABLE.
            pendingIntent = PendingIntent.getActivity(context, appWidgetId, settingsIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
         } else {
            pendingIntent = PendingIntent.getActivity(context, appWidgetId, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
         }

         views.setOnClickPendingIntent(id.ivWidgetConfig, pendingIntent);
         // Each widget id receives the views built for it in this iteration.
         appWidgetManager.updateAppWidget(appWidgetId, views);
      }
   }
}
