/*
 * Alarm settings screen. onCreate sets the alarm switch from the stored "alarm" flag, which counts
 * as on when it was never saved. A tap on the back button closes the screen.
 */
package kr.co.evnoto.smartonepass;

import app.api.PrefsStore;
import kr.co.evnoto.smartonepass.Fragment.AlarmSwitchListener;

import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class AlarmActivity extends AppCompatActivity implements View.OnClickListener {

	@Override
	public void onClick(final View view) {
		// The tapped view is locked, then re-enabled 200 ms later; runOnUiThread is needed because
		// the timer task runs off the UI thread.
		view.setEnabled(false);

		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				AlarmActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							view.setEnabled(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}, 200);

		if (view.getId() == R.id.back_btn) {
			onBackPressed();
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);

		Switch alarm = (Switch) findViewById(R.id.alarm);
		alarm.setChecked(PrefsStore.getBoolean("alarm", true));
		// Attached after setChecked, so restoring the saved value does not fire the listener.
		alarm.setOnCheckedChangeListener(new AlarmSwitchListener());
	}

}
