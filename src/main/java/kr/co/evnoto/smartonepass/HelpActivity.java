/*
 * Shows a swipeable help guide built from two pages and records whether the guide should appear
 * again. onCreate inflates one tile per page from the drawable list and the two string arrays and
 * adds it to the ViewFlipper. The touch listener compares where a touch went down and up to flip
 * forward or back, and it refreshes the dot indicator after every touch event. The confirm button
 * saves the preference from the checkbox and moves on to MainActivity.
 */
package kr.co.evnoto.smartonepass;

import app.api.PrefsStore;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class HelpActivity extends AppCompatActivity implements View.OnClickListener {
	public View indicatorFirst;
	public View indicatorSecond;
	public View indicatorThird;
	public ViewFlipper viewFlipper;
	public CheckBox hideGuideCheckBox;

	/**
	 * X position of the last ACTION_DOWN, used as the start point of a swipe.
	 */
	public int touchStartX          = 0;
	public final View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				touchStartX          = (int) event.getX();
			}

			if (event.getAction() == MotionEvent.ACTION_UP) {
				int moveX            = (int) event.getX();
				// Finger moved left: show the next page unless already on the last one. Equal X on
				// up and down counts as no swipe.
				if(moveX < touchStartX) {
					if (viewFlipper.getDisplayedChild() < viewFlipper.getChildCount() - 1) {
						viewFlipper.setInAnimation(AnimationUtils.loadAnimation(HelpActivity.this, R.anim.drawer_slide_in_right));
						viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(HelpActivity.this, R.anim.drawer_slide_out_left));
						viewFlipper.showNext();
					}
				}
				else if(moveX > touchStartX) {
					if (viewFlipper.getDisplayedChild() > 0) {
						viewFlipper.setInAnimation(AnimationUtils.loadAnimation(HelpActivity.this, R.anim.drawer_slide_in_left));
						viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(HelpActivity.this, R.anim.drawer_slide_out_right));
						viewFlipper.showPrevious();
					}
				}
				// Returning true for every event keeps ACTION_DOWN consumed, which Android needs
				// in order to keep sending the following move and up events here.
				touchStartX          = moveX;
			}

			updatePageIndicator(viewFlipper.getDisplayedChild());
			return true;
		}
	};

	// 페이지 인디케이터 업데이트
	public final void updatePageIndicator(int index) {
		// Lights exactly one of the three dots for index 0, 1 or 2; any other index leaves the
		// dots as they were.
		switch(index) {
			case 0 :
				indicatorFirst.setBackgroundResource(R.drawable.indicator_dot_on);
				indicatorSecond.setBackgroundResource(R.drawable.indicator_dot_off);
				indicatorThird.setBackgroundResource(R.drawable.indicator_dot_off);
				break;

			case 1 :
				indicatorFirst.setBackgroundResource(R.drawable.indicator_dot_off);
				indicatorSecond.setBackgroundResource(R.drawable.indicator_dot_on);
				indicatorThird.setBackgroundResource(R.drawable.indicator_dot_off);
				break;

			case 2 :
				indicatorFirst.setBackgroundResource(R.drawable.indicator_dot_off);
				indicatorSecond.setBackgroundResource(R.drawable.indicator_dot_off);
				indicatorThird.setBackgroundResource(R.drawable.indicator_dot_on);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		final View view = v;
		// Disables the tapped view for about 200 ms to ignore repeated taps, re-enabling it on the
		// UI thread.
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

				runOnUiThread(r);
			}

		}, 200);

		if(v.getId() == R.id.help_btn_confirm) {
			// 스마트원패스 가이드 팝업창 차단하기
			PrefsStore.putBoolean("shwo_smart_guide", !hideGuideCheckBox.isChecked());

			// Finishing after starting MainActivity removes the guide from the back stack.
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_help);

		indicatorFirst       = findViewById(R.id.page_indicator_first);
		indicatorSecond      = findViewById(R.id.page_indicator_second);
		indicatorThird       = findViewById(R.id.page_indicator_third);
		viewFlipper          = (ViewFlipper) findViewById(R.id.help_pager);
		hideGuideCheckBox    = (CheckBox) findViewById(R.id.page_indicator_checkbox);

		// Clears any children from the layout so the flipper holds only the pages built below.
		viewFlipper.removeAllViews();

		int[] help_icon_resid      = { R.drawable.help_smart_1, R.drawable.help_smart_2 };
		String[] help_text_header  = getResources().getStringArray(R.array.help_text_header);
		String[] help_text_body    = getResources().getStringArray(R.array.help_text_body);

		// Builds two pages, so help_icon_resid and both string arrays must hold at least two
		// entries or indexing throws.
		for (int i = 0; i < 2; i++) {
			View page               = LayoutInflater.from(this).inflate(R.layout.help_page_tile, null);
			ImageView vIcon         = (ImageView) page.findViewById(R.id.help_page_icon);
			vIcon.setImageResource(help_icon_resid[i]);

			TextView vTextTop       = (TextView) page.findViewById(R.id.help_page_text_top);
			vTextTop.setText(help_text_header[i]);

			TextView vTextBottom    = (TextView) page.findViewById(R.id.help_page_text_bottom);
			vTextBottom.setText(help_text_body[i]);

			viewFlipper.addView(page);
		}

		viewFlipper.setOnTouchListener(touchListener);
		// Sets the dots for the first page shown before any touch.
		updatePageIndicator(viewFlipper.getDisplayedChild());
	}
}
