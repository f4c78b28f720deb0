/*
 * Settings screen for the PIN lock and the fingerprint switch, kept in the "pass_lock" and
 * "touch_id" preferences. Turning the lock on with no stored PIN opens ChangePassActivity for a
 * result under request code 4388. onActivityResult then either saves the lock or turns the switch
 * back off. The fingerprint switch is usable only while the lock is on, fingerprint hardware is
 * present and at least one fingerprint is enrolled; otherwise it is disabled and dimmed to half
 * alpha.
 */
package kr.co.evnoto.smartonepass;

import app.api.PrefsStore;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class CheckPassLockActivity extends AppCompatActivity implements
		View.OnClickListener {

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 비밀번호 잠금 등록 완료
		if (requestCode == 4388) {

			// ChangePassActivity sets RESULT_OK only after two matching entries. Any other result
			// means no PIN was saved, so the switch is turned back off, which runs its listener
			// and stores false.
			if (resultCode == RESULT_OK) {
				PrefsStore.putBoolean("pass_lock", true);

				FingerprintManager fingerprintManager = (FingerprintManager) this
						.getSystemService(Context.FINGERPRINT_SERVICE);
				// getSystemService can return null where the fingerprint service is absent, so
				// null is treated like missing hardware.
				if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
					findViewById(R.id.touch_id).setEnabled(false);
					findViewById(R.id.touch_id).setAlpha(0.5f);
				} else {
					if (!fingerprintManager.hasEnrolledFingerprints()) {
						findViewById(R.id.touch_id).setEnabled(false);
						findViewById(R.id.touch_id).setAlpha(0.5f);
					} else {
						findViewById(R.id.touch_id).setEnabled(true);
						findViewById(R.id.touch_id).setAlpha(1.0f);
					}
				}
			} else {
				((Switch) findViewById(R.id.pass_lock)).setChecked(false);
			}
		}
	}

	@Override
	public void onClick(final View view) {
		view.setEnabled(false);

		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// One-shot: the timer's thread ends after this task.
				timer.cancel();
				CheckPassLockActivity.this.runOnUiThread(new Runnable() {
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

		// Opens the entry screen in stage 0 without waiting for a result; when a PIN is stored,
		// that screen asks for the current one first.
		if (view.getId() == R.id.change_pass) {
			Intent intent = new Intent(CheckPassLockActivity.this,
					ChangePassActivity.class);
			intent.putExtra("extra_type_password", 0);
			startActivity(intent);
		}

		if (view.getId() == R.id.back_btn) {
			onBackPressed();
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_pass_lock);

		// Passcode Lock
		Switch passLock = (Switch) findViewById(R.id.pass_lock);

		// 상태변경 이벤트 리스너
		passLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					// 저장된 비밀번호 없음
					if (PrefsStore.getInt(-1, "password") < 0) {
						// 비밀번호 설정
						Intent intent = new Intent(CheckPassLockActivity.this,
								ChangePassActivity.class);
						intent.putExtra("extra_type_password", 0);
						// The lock is saved only later, in onActivityResult, once a PIN actually
						// exists.
						startActivityForResult(intent, 4388);
					}
					// 이미 등록, 비밀번호 잠금 처리
					else {
						PrefsStore.putBoolean("pass_lock", true);

						FingerprintManager fingerprintManager = (FingerprintManager) CheckPassLockActivity.this
								.getSystemService(Context.FINGERPRINT_SERVICE);
						if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
							findViewById(R.id.touch_id).setEnabled(false);
							findViewById(R.id.touch_id).setAlpha(0.5f);
						} else {
							if (!fingerprintManager.hasEnrolledFingerprints()) {
								findViewById(R.id.touch_id).setEnabled(false);
								findViewById(R.id.touch_id).setAlpha(0.5f);
							} else {
								findViewById(R.id.touch_id).setEnabled(true);
								findViewById(R.id.touch_id).setAlpha(1.0f);
							}
						}
					}

				} else {
					// Turning the lock off disables the fingerprint switch but leaves its stored
					// value unchanged.
					PrefsStore.putBoolean("pass_lock", false);

					findViewById(R.id.touch_id).setEnabled(false);
					findViewById(R.id.touch_id).setAlpha(0.5f);
				}
			}

		});
		// The listener is attached before this, so restoring a stored true runs it just as a user
		// toggle would. Restoring false on an unchecked switch fires nothing.
		passLock.setChecked(PrefsStore.getBoolean("pass_lock",
				false));

		Switch touchId = (Switch) findViewById(R.id.touch_id);
		touchId.setEnabled(passLock.isChecked());
		// The saved value is restored before TouchIdSwitchListener is attached, so restoring it
		// does not write the preference again.
		touchId.setChecked(PrefsStore.getBoolean("touch_id", false));
		if (passLock.isChecked()) {
			findViewById(R.id.touch_id).setAlpha(1.0f);
		} else {
			findViewById(R.id.touch_id).setAlpha(0.5f);
		}

		touchId.setOnCheckedChangeListener(new TouchIdSwitchListener());

		// The lock being on is not enough: the same hardware and enrollment checks as in the
		// listener decide the final enabled state.
		if (!passLock.isChecked()) {
			touchId.setEnabled(false);
			touchId.setAlpha(0.5f);
		} else {
			FingerprintManager fingerprintManager = (FingerprintManager) CheckPassLockActivity.this
					.getSystemService(Context.FINGERPRINT_SERVICE);
			if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
				touchId.setEnabled(false);
				touchId.setAlpha(0.5f);
			} else {
				if (!fingerprintManager.hasEnrolledFingerprints()) {
					touchId.setEnabled(false);
					touchId.setAlpha(0.5f);
				} else {
					touchId.setEnabled(true);
					touchId.setAlpha(1.0f);
				}
			}
		}

	}
}
