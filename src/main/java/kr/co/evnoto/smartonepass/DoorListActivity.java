/*
 * Shows the door list fetched through HttpApi and routes button taps to going back, refreshing or
 * a diagnosis screen. On create and on refresh it shows a progress dialog and posts a login
 * through DoorListResponseCallback. A message with what 0 makes the handler clear vRecords and ask
 * HttpApi.getDoorList to fill it; that call's result returns to the same handler as what 20 plus
 * the result code. After each message, if vRecords holds records, the handler rebuilds the
 * ListView adapter from them, so vRecords is the state shared between the network callbacks and
 * the UI. The diagnose button checks Bluetooth permissions first and may detour through a popup to
 * the app's settings page.
 */
package kr.co.evnoto.smartonepass;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.api.AppUtil;
import app.api.HttpApi;
import beacon.db.DetailRecord;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DoorListActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Filled by HttpApi.getDoorList and read by the handler to build the list; reused and cleared
	 * rather than replaced once it exists.
	 */
	public ArrayList<DetailRecord> vRecords;
	/**
	 * Created in onCreate on the main thread, so its messages run there and may touch views;
	 * network callbacks post to it instead of touching the UI directly.
	 */
	public UpdateMassgeHandler messageHandler;

	/**
	 * Message codes: 0 starts a door list fetch, 20 to 23 carry a getDoorList result code of 0 to
	 * 3, and any other code just shows the bundled "extra_message" text.
	 */
	public class UpdateMassgeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Bundle bd = msg.getData();
			String m = bd.getString("extra_message");

			switch (msg.what) {
			case 20:
			case 21:
			case 22:
			case 23:
				AppUtil.showMessage(DoorListActivity.this, m);
				break;

			// Clears in place when the list exists, so records from a previous fetch never mix
			// with the new ones.
			case 0:
				if(vRecords != null)  vRecords.clear();
				else                  vRecords = new ArrayList<DetailRecord>();

				HttpApi.instance.getDoorList(vRecords, new HttpApi.ResultCallback() {

					@Override
					public void onResult(int result, String message) {
						Bundle       bd = new Bundle();
						bd.putString("extra_message", message);

						Message msg     = new Message();
						msg.setData(bd);
						// Offsets the result code into the handler's own range, for example result
						// 2 becomes what 22 and falls into the message case above.
						msg.what        = 20 + result;
						messageHandler.sendMessage(msg);
					}
				});
				break;

			default:
				AppUtil.showMessage(DoorListActivity.this, m);
				break;
			}

			// Runs after every message, not only after a fetch, so each message rebuilds the
			// adapter from whatever vRecords holds at that moment; an empty list leaves the
			// previous adapter and count text in place.
			if(vRecords != null && vRecords.size() > 0) {
				DoorListAdapter adapter   = new DoorListAdapter();
				adapter.doorNames         = new ArrayList<String>();

				for(DetailRecord rec : vRecords) {
					String       doorName = rec.name;
					adapter.doorNames.add(doorName);
				}

				ListView       vList      = (ListView) findViewById(R.id.door_list_view);
				vList.setDivider(null);
				vList.setDividerHeight(0);
				vList.setAdapter(adapter);

				TextView vCount           = (TextView) findViewById(R.id.door_count_view);
				// With three records this reads the door label, a space, "3" and then the unit
				// string.
				vCount.setText(getString(R.string.text_smart_door) + " " + adapter.doorNames.size() + getString(R.string.text_count_unit));

				vList.setOnItemClickListener(new NoOpItemClickListener());
			}

			// The progress dialog stays up through a what 0 message because the fetch is still
			// pending; the later result message (20 and up) closes it.
			if(msg.what != 0) AppUtil.hideProgress();
		}
	}
	
	/**
	 * Holds only door names copied from vRecords, so later changes to vRecords do not show until
	 * the handler builds a new adapter.
	 */
	public final class DoorListAdapter extends BaseAdapter {
		
		public ArrayList<String> doorNames;

		@Override
		public int getCount() {
			return doorNames.size();
		}

		@Override
		public Object getItem(int position) {
			return doorNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup p) {
			Context ctx        = p.getContext();

			// Reuses a recycled row when the ListView supplies one and inflates a new row only
			// otherwise.
			if(convertView == null) {
				LayoutInflater inflater    = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView                = inflater.inflate(R.layout.door_list_item, p, false);
			}

			TextView vDoorName             = (TextView) convertView.findViewById(R.id.smart_door_name);
			vDoorName.setText(doorNames.get(position));

			ImageView vDoorIcon            = (ImageView) convertView.findViewById(R.id.smart_door_icon);
			// Cycles the icon through six image levels by row, for example row 7 gets level 1.
			vDoorIcon.setImageLevel(position % 6);

			return convertView;
		}
	}
	
	/**
	 * Handles the return from the permission popup started in onClick with request code 4372; on
	 * RESULT_OK it opens this app's details page in system settings so the user can grant the
	 * permissions there.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	switch (requestCode) {
			case 4372: {
				if (resultCode == RESULT_OK) {
					Intent appIntent = new Intent();  
					appIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);  
					appIntent.setData(Uri.fromParts("package", getPackageName(), null));
					startActivity(appIntent);
				}
			}
			break;
    	}    	
    }

	@Override
	public void onClick(View v) {
		final View view = v;
		// Disables the tapped view for about 200 ms to swallow repeated taps; the timer below
		// turns it back on.
		v.setEnabled(false);

		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// One-shot: the timer's thread ends after this task.
				timer.cancel();
				Runnable r = new Runnable() {
					@Override
					public void run() {
						try {
							view.setEnabled(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};

				// The TimerTask runs on the Timer's own thread, so re-enabling the view is posted
				// to the UI thread.
				runOnUiThread(r);
			}

		}, 200);	
		
		if(v.getId() == R.id.header_left_button) {  
			onBackPressed();
		}
		else if ( v.getId() == R.id.header_button_init ) {
			// Refresh repeats the same login-then-fetch sequence as onCreate.
			AppUtil.showProgress(this, "", "");
			HttpApi.instance.postLogin(new DoorListResponseCallback(this));
		}
		else if ( v.getId() == R.id.setting_btn_diagnose) {
			int osVersion = android.os.Build.VERSION.SDK_INT;
			if (osVersion > android.os.Build.VERSION_CODES.R) {
				// Android 12 or higher
				String[] permissions = {
						"android.permission.BLUETOOTH_SCAN",
						"android.permission.BLUETOOTH_CONNECT",
						"android.permission.BLUETOOTH_ADVERTISE"
				};

				// A result of 0 from checkPermissions is taken to mean all three permissions are
				// held, so the diagnosis screen opens directly.
				if(SplashActivity.checkPermissions(this, permissions) == 0) {
					startActivity(new Intent(this, DoorDiagnoseActivity.class));
				}
				else {
					Intent popupIntent = new Intent(this, PopupActivity.class);
					popupIntent.putExtra("popup_mode", 2);

					if (osVersion > android.os.Build.VERSION_CODES.R) {
						popupIntent.putExtra("popup_body_text", "\uc704\uce58 \ubc0f \uadfc\ucc98\uae30\uae30 \uad8c\ud55c\uc744 \uc124\uc815\ud558\uc9c0 \uc54a\uc73c\uba74 \uc571 \ub3d9\uc791\uc774 \ub418\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.\n\n\u203b \uc704\uce58 \ubc0f \uadfc\ucc98\uae30\uae30 \uad8c\ud55c\uc740 \ub85c\ube44\ud3f0 \ub0b4 \ube44\ucf58 \uac80\uc0c9\uc744 \uc704\ud574\uc11c\ub9cc \uc0ac\uc6a9\ub418\uba70 \uadfc\ucc98\uae30\uae30\ub294 '\ud5c8\uc6a9' \uc704\uce58\ub294 '\ud56d\uc0c1 \ud5c8\uc6a9'\uc73c\ub85c \ud558\uc154\uc57c \uc6d0\ud65c\ud55c \uc571 \uc0ac\uc6a9\uc774 \uac00\ub2a5 \ud569\ub2c8\ub2e4. \ub610\ud55c \uc704\uce58 \uc815\ubcf4\ub97c '\uc0ac\uc6a9'\uc73c\ub85c \ud558\uc154\uc57c \uc571\uc774 \ub3d9\uc791\ud569\ub2c8\ub2e4.");
						popupIntent.putExtra("popup_cancel_button_text", "\ub2eb\uae30");
						popupIntent.putExtra("popup_sub_type", "A");
					}
					else if (osVersion >= android.os.Build.VERSION_CODES.Q) {
						popupIntent.putExtra("popup_body_text", "\uc704\uce58 \uad8c\ud55c\uc744 \uc124\uc815\ud558\uc9c0 \uc54a\uc73c\uba74 \uc571 \ub3d9\uc791\uc774 \ub418\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.\n\n\u203b \uc704\uce58 \uad8c\ud55c\uc740 \ub85c\ube44\ud3f0 \ub0b4 \ube44\ucf58 \uac80\uc0c9\uc744 \uc704\ud574\uc11c\ub9cc \uc0ac\uc6a9\ub418\uba70 '\ud56d\uc0c1 \ud5c8\uc6a9'\uc73c\ub85c \ud558\uc154\uc57c \uc6d0\ud65c\ud55c \uc571 \uc0ac\uc6a9\uc774 \uac00\ub2a5 \ud569\ub2c8\ub2e4. \ub610\ud55c \uc704\uce58 \uc815\ubcf4\ub97c '\uc0ac\uc6a9'\uc73c\ub85c \ud558\uc154\uc57c \uc571\uc774 \ub3d9\uc791\ud569\ub2c8\ub2e4.");
						popupIntent.putExtra("popup_cancel_button_text", "\ub2eb\uae30");
						popupIntent.putExtra("popup_sub_type", "A");
					}
					else {
						popupIntent.putExtra("popup_body_text", "\uc704\uce58 \uad8c\ud55c\uc744 \uc124\uc815\ud558\uc9c0 \uc54a\uc73c\uba74 \uc571 \ub3d9\uc791\uc774 \ub418\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.\n\n\u203b \uc704\uce58 \uad8c\ud55c\uc740 \ub85c\ube44\ud3f0 \ub0b4 \ube44\ucf58 \uac80\uc0c9\uc744 \uc704\ud574\uc11c\ub9cc \uc0ac\uc6a9\ub418\uba70 '\ud5c8\uc6a9'\uc73c\ub85c \ud558\uc154\uc57c \uc6d0\ud65c\ud55c \uc571 \uc0ac\uc6a9\uc774 \uac00\ub2a5 \ud569\ub2c8\ub2e4.");
						popupIntent.putExtra("popup_sub_type", "B");
					}

					popupIntent.putExtra("popup_ok_button_text", "\uad8c\ud55c \uc124\uc815\ud558\uae30");
					// The request code must match the case in onActivityResult, or the settings
					// page is never opened.
					startActivityForResult(popupIntent, 4372);
				}
			}
			else {
				startActivity(new Intent(this, DoorDiagnoseActivity.class));
			}
		}
	}
	
	@Override
    public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_doorlist);

		// Both fields are set before the login starts, so any message that arrives later finds the
		// list and the handler ready.
		vRecords        = new ArrayList<DetailRecord>();
		messageHandler  = new UpdateMassgeHandler();
		AppUtil.showProgress(this, "", "");
		HttpApi.instance.postLogin(new DoorListResponseCallback(this));	
	}
	
	@Override
	public final void onDestroy() {
		// Drops pending messages so none runs handleMessage and touches views after the activity
		// is gone.
		if(messageHandler != null) messageHandler.removeCallbacksAndMessages(null);
		if(vRecords != null) vRecords.clear();
		super.onDestroy();
	}
}
