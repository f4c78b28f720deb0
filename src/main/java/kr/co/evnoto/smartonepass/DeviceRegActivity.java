/*
 * Device registration screen whose actions are going back and opening UserRegActivity. Each click
 * locks the tapped view for 200 ms and then re-enables it on the UI thread.
 */
package kr.co.evnoto.smartonepass;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceRegActivity extends AppCompatActivity implements View.OnClickListener {

	@Override
	public void onClick(final View view) {
		view.setEnabled(false);

		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// One-shot: the timer's thread ends after this task.
				timer.cancel();
				DeviceRegActivity.this.runOnUiThread(new Runnable() {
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

		// Back closes this screen. The registration button stacks UserRegActivity on top, so
		// pressing back there returns here.
		if (view.getId() == R.id.back_btn) {
			onBackPressed();
		} else if (view.getId() == R.id.user_reg_btn) {
			startActivity(new Intent(DeviceRegActivity.this,
					UserRegActivity.class));
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_reg);

	}
}
