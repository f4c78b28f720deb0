/*
 * Four-digit PIN entry screen that sets, changes or checks the stored "password" preference.
 * onCreate picks the mode from the "extra_type_password" extra. onClick turns keypad presses into
 * inputDigit calls. inputDigit keeps inputPass, digitCount and the four bullet images in step, and
 * once four digits are in it acts according to stage. A new PIN needs two matching entries (stage
 * 0, then 1); changing a stored one first checks the current PIN (stage 3); stage 2 only checks it
 * and returns RESULT_OK on a match.
 */
package kr.co.evnoto.smartonepass;

import app.api.AppUtil;
import app.api.PrefsStore;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class ChangePassActivity extends AppCompatActivity implements View.OnClickListener {

	public TextView titleTxt;

	public int stage; // 0=신규 입력, 1=신규 확인, 2=인증, 3=기존 비밀번호 확인

	/**
	 * First entry of a new PIN, held while stage 1 asks for it again.
	 */
	public int[] firstPass;
	/**
	 * Digits of the stored PIN, split out in onCreate for stages 2 and 3.
	 */
	public int[] confirmPass;

	// 입력된 비밀번호
	public int[] inputPass;

	/**
	 * Number of digits entered so far, 0 to 4; it is also the slot the next digit is written to.
	 */
	public int digitCount;

	/**
	 * CLEAR_VALUE marks an empty slot in inputPass, and passed to inputDigit it removes the last
	 * digit; DELETE_VALUE empties all four slots.
	 */
	public final int CLEAR_VALUE = -1;
	public final int DELETE_VALUE = -2;

	@Override
	public void onClick(final View view) {
		// Keypad views are locked for 50 ms and re-enabled on the UI thread, so a double tap
		// registers once.
		view.setEnabled(false);

		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				ChangePassActivity.this.runOnUiThread(new Runnable() {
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
		}, 50);

		if (view.getId() == R.id.confirm_btn) {
			if (stage == 0) {
				if (digitCount == 4) {
					onBackPressed();

					// The four digits are packed into one int; for example 0,4,2,7 becomes
					// 0*1000+4*100+2*10+7 = 427.
					PrefsStore.putInt(
							inputPass[0] * 1000 + inputPass[1] * 100
									+ inputPass[2] * 10 + inputPass[3],
							"password");

					AppUtil.showMessage(ChangePassActivity.this, "저장하였습니다.");
				} else {
					AppUtil.showMessage(ChangePassActivity.this,
							"비밀번호 설정을 완료하지 않았습니다.");
				}
			} else {
				// In any other stage the confirm button leaves the screen without saving.
				onBackPressed();
			}
		}

		if (view.getId() == R.id.back_btn) {
			onBackPressed();
		} else if (view.getId() == R.id.clear_btn) {
			// 마지막 자리 삭제
			inputDigit(digitCount, CLEAR_VALUE);
		} else if (view.getId() == R.id.delete_btn) {
			// 전체 초기화
			inputDigit(digitCount, DELETE_VALUE);
		} else if (view.getId() == R.id.key_one) {
			inputDigit(digitCount, 1);
		} else if (view.getId() == R.id.key_two) {
			inputDigit(digitCount, 2);
		} else if (view.getId() == R.id.key_three) {
			inputDigit(digitCount, 3);
		} else if (view.getId() == R.id.key_four) {
			inputDigit(digitCount, 4);
		} else if (view.getId() == R.id.key_five) {
			inputDigit(digitCount, 5);
		} else if (view.getId() == R.id.key_six) {
			inputDigit(digitCount, 6);
		} else if (view.getId() == R.id.key_seven) {
			inputDigit(digitCount, 7);
		} else if (view.getId() == R.id.key_eight) {
			inputDigit(digitCount, 8);
		} else if (view.getId() == R.id.key_nine) {
			inputDigit(digitCount, 9);
		} else if (view.getId() == R.id.key_zero) {
			inputDigit(digitCount, 0);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pass);

		titleTxt = (TextView)

		findViewById(R.id.digit_guide);

		digitCount = 0;
		inputPass = new int[4];

		firstPass = new int[4];
		confirmPass = new int[4];

		// The mode comes from the caller; without the extra the screen defaults to stage 2,
		// checking the current PIN.
		stage = getIntent().getIntExtra("extra_type_password", 2);

		if (stage == 0) {

			((TextView) findViewById(R.id.config_title))
					.setText(getString(R.string.pass_title_set));

			// 비밀번호가 지정되어 있지 않음
			if (PrefsStore.getInt(-1, "password") < 0) {
				// Sets every slot to CLEAR_VALUE and shows empty bullets; without this, inputPass
				// would start as Java's default zeros.
				inputDigit(digitCount, DELETE_VALUE);

				// 안내메시지
				titleTxt.setText(getString(R.string.pass_enter_new));

			}
			// 비밀번호가 등록되어 있음
			else {
				// 기존 비밀번호 확인 모드
				stage = 3;

				// 저장된 비밀번호를 가져옴
				String value = String.format("%04d",
						PrefsStore.getInt(-1, "password"));

				// 비밀번호를 자리수로 분리
				confirmPass[0] = Integer.valueOf(value.substring(0, 1));
				// Each substring holds one digit because %04d restored the leading zeros; a stored
				// 427 reads as "0427" and splits into 0,4,2,7.
				confirmPass[1] = Integer.valueOf(value.substring(1, 2));
				confirmPass[2] = Integer.valueOf(value.substring(2, 3));
				confirmPass[3] = Integer.valueOf(value.substring(3, 4));

				// 입력처리 초기화
				inputDigit(digitCount, DELETE_VALUE);

				// 안내메시지
				titleTxt.setText(getString(R.string.pass_enter_current));
			}

		} else {

			if (stage == 2) {

				((TextView) findViewById(R.id.config_title))
						.setText(getString(R.string.pass_title_check));

				// 저장된 비밀번호를 가져옴
				String value = String.format("%04d",
						PrefsStore.getInt(-1, "password"));

				// 비밀번호를 자리수로 분리
				confirmPass[0] = Integer.valueOf(value.substring(0, 1));
				confirmPass[1] = Integer.valueOf(value.substring(1, 2));
				confirmPass[2] = Integer.valueOf(value.substring(2, 3));
				confirmPass[3] = Integer.valueOf(value.substring(3, 4));

				// 입력처리 초기화
				inputDigit(digitCount, DELETE_VALUE);

				// 안내메시지
				titleTxt.setText(getString(R.string.pass_enter_current));

			}

		}

	}

	/**
	 * Applies one keypress: pos is the current digitCount, and digit is 0 to 9 or one of the two
	 * sentinels. After the slots and bullets are updated, four filled digits trigger the branch
	 * for the current stage. Each of the four stage branches either finishes the activity or
	 * resets the entry with a recursive DELETE_VALUE call. That call sets digitCount to 0, so the
	 * recursion stops there.
	 */
	public final void inputDigit(int pos, int digit) {

		if (digit == DELETE_VALUE) {
			digitCount = 0;

			inputPass[0] = CLEAR_VALUE;
			inputPass[1] = CLEAR_VALUE;
			inputPass[2] = CLEAR_VALUE;
			inputPass[3] = CLEAR_VALUE;

			findViewById(R.id.pass_bullet1).setBackgroundResource(
					R.drawable.pass_bullet_empty);
			findViewById(R.id.pass_bullet2).setBackgroundResource(
					R.drawable.pass_bullet_empty);
			findViewById(R.id.pass_bullet3).setBackgroundResource(
					R.drawable.pass_bullet_empty);
			findViewById(R.id.pass_bullet4).setBackgroundResource(
					R.drawable.pass_bullet_empty);
		} else if (digit == CLEAR_VALUE) {
			// pos is the count of filled slots, so pos 4 empties slot 3. For example, after three
			// digits pos is 3 and the pos > 2 branch clears inputPass[2] and bullet 3. With no
			// digit entered nothing happens.
			if (pos > 0) {
				digitCount--;

				if (pos > 3) {
					findViewById(R.id.pass_bullet4).setBackgroundResource(
							R.drawable.pass_bullet_empty);
					inputPass[3] = CLEAR_VALUE;
				} else if (pos > 2) {
					findViewById(R.id.pass_bullet3).setBackgroundResource(
							R.drawable.pass_bullet_empty);
					inputPass[2] = CLEAR_VALUE;
				} else if (pos > 1) {
					findViewById(R.id.pass_bullet2).setBackgroundResource(
							R.drawable.pass_bullet_empty);
					inputPass[1] = CLEAR_VALUE;
				} else if (pos > 0) {
					findViewById(R.id.pass_bullet1).setBackgroundResource(
							R.drawable.pass_bullet_empty);
					inputPass[0] = CLEAR_VALUE;
				}
			}
		} else {
			// The digit goes into slot pos, which equals digitCount before this increment.
			digitCount++;

			if (pos == 3) {
				inputPass[3] = digit;
				findViewById(R.id.pass_bullet4).setBackgroundResource(
						R.drawable.pass_bullet_filled);
			}

			if (pos == 2) {
				inputPass[2] = digit;
				findViewById(R.id.pass_bullet3).setBackgroundResource(
						R.drawable.pass_bullet_filled);
			}

			if (pos == 1) {
				inputPass[1] = digit;
				findViewById(R.id.pass_bullet2).setBackgroundResource(
						R.drawable.pass_bullet_filled);
			}

			if (pos == 0) {
				inputPass[0] = digit;
				findViewById(R.id.pass_bullet1).setBackgroundResource(
						R.drawable.pass_bullet_filled);
			}
		}

		// 비밀번호가 새로 설정되는 모드
		if (digitCount == 4 && stage == 0) {
			// The first entry is kept, then the slots are cleared for the repeat entry in stage 1.
			firstPass[0] = inputPass[0];
			firstPass[1] = inputPass[1];
			firstPass[2] = inputPass[2];
			firstPass[3] = inputPass[3];

			stage = 1;

			inputDigit(digitCount, DELETE_VALUE);

			// 안내메시지
			titleTxt.setText(getString(R.string.pass_confirm_again));
		}
		// 비밀번호 확인 처리
		else if (digitCount == 4 && stage == 1) {
			if (inputPass[0] == firstPass[0] && inputPass[1] == firstPass[1]
					&& inputPass[2] == firstPass[2]
					&& inputPass[3] == firstPass[3]) {
				// RESULT_OK lets a caller waiting with startActivityForResult learn that a new PIN
				// was saved.
				setResult(RESULT_OK, getIntent());

				PrefsStore.putInt(inputPass[0] * 1000 + inputPass[1] * 100
						+ inputPass[2] * 10 + inputPass[3],
						"password");

				AppUtil.showMessage(this, getString(R.string.pass_saved));

				finish();
			} else {
				// On a mismatch the screen drops back to stage 0, so both entries must be typed
				// again.
				stage = 0;

				inputDigit(0, DELETE_VALUE);
				titleTxt.setText(getString(R.string.pass_mismatch));
			}
		}
		// 기존 비밀번호 검사 중
		else if (digitCount == 4 && stage == 3) {
			if (inputPass[0] == confirmPass[0]
					&& inputPass[1] == confirmPass[1]
					&& inputPass[2] == confirmPass[2]
					&& inputPass[3] == confirmPass[3]) {
				// The current PIN matched, so the same screen continues as new-PIN entry.
				stage = 0;

				inputDigit(digitCount, DELETE_VALUE);
				titleTxt.setText(getString(R.string.pass_enter_new));
			} else {
				// Wrong current PIN: stage 3 stays and entry starts over.
				inputDigit(0, DELETE_VALUE);
				titleTxt.setText(getString(R.string.pass_mismatch));
			}
		}
		// 기존 비밀번호 검사 중
		else if (digitCount == 4 && stage == 2) {
			if (inputPass[0] == confirmPass[0]
					&& inputPass[1] == confirmPass[1]
					&& inputPass[2] == confirmPass[2]
					&& inputPass[3] == confirmPass[3]) {
				// A match reports RESULT_OK with the original intent and closes the screen.
				setResult(RESULT_OK, getIntent());
				finish();
			} else {
				inputDigit(0, DELETE_VALUE);
				titleTxt.setText(getString(R.string.pass_mismatch));
			}
		}

	}

}
