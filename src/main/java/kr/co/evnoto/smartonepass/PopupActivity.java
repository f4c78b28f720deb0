/*
 * Shows one of several popup layouts chosen by the popup_mode extra and reports the outcome
 * through setResult. onCreate fills the layout for the mode; every mode but 12 then wires both
 * buttons to onClick, applies optional button texts and sets cutout and inset handling, while mode
 * 12 sets its own listeners and returns early. OK returns RESULT_OK with the launching intent,
 * carrying back the popup_bundle that modes 4 and 6 update; cancel returns RESULT_CANCELED with no
 * data. When a timeout runs, a Timer fires TimeoutTask, which posts FinishRunnable to handler so
 * the popup closes with RESULT_OK on the UI thread.
 */
package kr.co.evnoto.smartonepass;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.api.AppUtil;

import java.util.Timer;
import java.util.TimerTask;

public class PopupActivity extends AppCompatActivity implements View.OnClickListener {
    public final static int DEFAULT_MODE = 0;

    /**
     * This activity, set first in onCreate and used from the Timer thread in onClick to get back
     * to the UI thread.
     */
    public PopupActivity self;
    public Button okButton;
    public Button cancelButton;
    /**
     * Only mode 4 sets it; onClick reads it for that mode alone.
     */
    public EditText inputField;
    public String bodyText;
    public String subBodyText;
    public String subType;
    /**
     * Delay in milliseconds before the popup closes itself with RESULT_OK; 0 or less means it
     * never does, and only modes 2, 3, 4 and 5 read it.
     */
    public int timeout;
    /**
     * Caller's popup_bundle, possibly null; modes 4 and 6 read initial values from it and write
     * the user's choice back before it is returned on OK.
     */
    public Bundle extras;
    /**
     * At most one pending timeout; scheduleTimeout cancels the previous Timer before starting
     * another.
     */
    public Timer timer;
    /**
     * Created on the UI thread only in modes 1 to 5 (in 2 to 5 only when timeout is positive);
     * TimeoutTask posts to it, so scheduleTimeout must not run before it exists.
     */
    public Handler handler;
    public int mode;
    /**
     * Car slot 1 to 6 chosen in mode 6; returned as popup_car_id.
     */
    public int selectedCar = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mode = DEFAULT_MODE;

        self = this;

        Intent intent = getIntent();
        // Missing extras fall back to DEFAULT_MODE and a timeout of 0, which turns the self-close
        // off.
        mode = intent.getIntExtra("popup_mode", DEFAULT_MODE);
        timeout = intent.getIntExtra("popup_timeout", 0);
        extras = intent.getBundleExtra("popup_bundle");

        // Modes 2, 3 and 5 share the title-and-two-buttons layout with caller-given text; mode 2's
        // progress bar and cancel button are set further down.
        if (mode == 2 ||
                mode == 3 ||
                mode == 5) {

            setContentView(R.layout.layout_popup_title_and_two_buttons);

            bodyText = intent.getStringExtra("popup_body_text");
            subType = intent.getStringExtra("popup_sub_type");

            TextView tv = findViewById(R.id.popup_body_text);
            tv.setText(bodyText);

            // Sub-types A and B left-align the body; any other value, or none, keeps the layout's
            // own gravity.
            if (subType != null && (subType.equals("A") || subType.equals("B"))) {
                tv.setGravity(Gravity.LEFT);
            }

            // Mode 5 removes the close button and horizontal_split_1 with GONE, so neither keeps
            // its space.
            if (mode == 5) {
                View button = findViewById(R.id.popup_close_button);
                button.setVisibility(View.GONE);
                View gap = findViewById(R.id.horizontal_split_1);
                gap.setVisibility(View.GONE);
            }

            if (timeout > 0) {
                handler = new Handler();
                scheduleTimeout(timeout);
            }
        } else if (mode == 1) {

            setContentView(R.layout.layout_popup_title_and_two_buttons);

            // Mode 1 always needs a handler, because its OK button may schedule a 2000 ms timeout
            // after turning Bluetooth on.
            handler = new Handler();

            TextView tv = findViewById(R.id.popup_body_text);
            tv.setText(getString(R.string.popup_ble_unavailable));
        } else if (mode == 4) {
            setContentView(R.layout.layout_popup_title_subtitle_input_and_two_buttons);

            bodyText = intent.getStringExtra("popup_body_text");
            subBodyText = intent.getStringExtra("popup_body_text2");
            TextView tv1 = findViewById(R.id.popup_body_text);
            TextView tv2 = findViewById(R.id.popup_body2_text);
            tv1.setText(bodyText);
            tv2.setText(subBodyText);

            inputField = findViewById(R.id.input_first_name);
            // This value is always replaced just below, by the bundle's popup_input or by an empty
            // string.
            inputField.setText(intent.getStringExtra("popup_input"));
            inputField.setOnKeyListener(new EnterKeyListener());
            if (extras != null) {
                String s = extras.getString("popup_input");
                inputField.setText(s);
            } else {
                inputField.setText("");
            }

            if (timeout > 0) {
                handler = new Handler();
                scheduleTimeout(timeout);
            }
        } else if (mode == 6) {
            setContentView(R.layout.layout_popup_title_and_input_and_two_buttons);

            bodyText = intent.getStringExtra("popup_body_text");
            TextView tv = findViewById(R.id.popup_body_text);
            tv.setText(bodyText);

            if (extras != null) {
                // A missing popup_car_id selects car 1, as does a null bundle.
                int id = extras.getInt("popup_car_id", 1);
                selectCar(id);
            } else {
                selectCar(1);
            }
        } else if (mode == 11) {
            setContentView(R.layout.layout_popup_logout);

            bodyText = intent.getStringExtra("popup_body_text");
            subType = intent.getStringExtra("popup_sub_type");
            TextView tv = findViewById(R.id.popup_body_text);
            tv.setText(bodyText);

        } else if (mode == 10) {
            setContentView(R.layout.layout_popup_notice_permission);
            // On API 33 (TIRAMISU) and later, both texts are replaced by the versions in these
            // string resources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                TextView tv1 = findViewById(R.id.popup_body_text);
                TextView tv2 = findViewById(R.id.popup_permission_info);
                tv1.setText(R.string.background_location_permission_granted_usage);
                tv2.setText(R.string.popup_permssions_tiramisu_info);
            }
        } else if (mode == 7) {
            setContentView(R.layout.layout_popup_policies);
            loadTerms();
            CheckBox checkBox = findViewById(R.id.check_box_confirm);
            // Only mode 7 records agreement; modes 8 and 88 hide the checkbox and its label and
            // just show the terms.
            checkBox.setOnCheckedChangeListener(new PolicyCheckListener());
        } else if (mode == 8 || mode == 88) {
            setContentView(R.layout.layout_popup_policies);
            TextView tv = findViewById(R.id.popup_confirm);
            tv.setVisibility(View.INVISIBLE);
            CheckBox checkBox = findViewById(R.id.check_box_confirm);
            checkBox.setVisibility(View.INVISIBLE);
            loadTerms();
        } else if (mode == 9) {
            setContentView(R.layout.layout_popup_alert);
        } else  if (mode == 12) {
            // Mode 12 sets its own listeners instead of onClick, so it has no repeat-tap guard and
            // returns no intent data; the early return skips the shared button wiring, button
            // texts and cutout setup.
            setContentView(R.layout.layout_popup_title_subtitle_and_two_buttons);

            bodyText = intent.getStringExtra("popup_body_text");
            subBodyText = intent.getStringExtra("popup_body_text2");
            TextView tv1 = findViewById(R.id.popup_body_text);
            TextView tv2 = findViewById(R.id.popup_body2_text);
            tv1.setText(bodyText);
            tv2.setText(subBodyText);

            okButton = findViewById(R.id.popup_ok_button);
            cancelButton = findViewById(R.id.popup_cancel_button);

            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    setResult(RESULT_OK, null);
                    finish();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    setResult(RESULT_CANCELED, null);
                    finish();
                }
            });

            // 바로 리턴
            return;
        }

        // Every layout reaching here must hold popup_ok_button and popup_cancel_button, as both
        // get listeners unconditionally.
        okButton = findViewById(R.id.popup_ok_button);
        cancelButton = findViewById(R.id.popup_cancel_button);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Caller-given button texts override the layout's; mode 1 then replaces the OK text
        // anyway.
        if (intent.getStringExtra("popup_ok_button_text") != null) {
            okButton.setText(intent.getStringExtra("popup_ok_button_text"));
        }

        if (intent.getStringExtra("popup_cancel_button_text") != null) {
            cancelButton.setText(intent.getStringExtra("popup_cancel_button_text"));
        }

        if (mode == 1) {
            cancelButton.setVisibility(View.GONE);
            okButton.setText(getString(R.string.popup_ble_enable));
        } else if (mode == 2) {
            // Only sub-type A shows the progress bar and cancel button; B, any other value and a
            // null sub-type all hide both.
            subType = intent.getStringExtra("popup_sub_type");
            if (subType != null) {
                if (subType.equals("A")) {
                    View layout = findViewById(R.id.progress_bar_layout);
                    layout.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                } else if (subType.equals("B")) {
                    View layout = findViewById(R.id.progress_bar_layout);
                    layout.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                } else {
                    View layout = findViewById(R.id.progress_bar_layout);
                    layout.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                }
            } else {
                View layout = findViewById(R.id.progress_bar_layout);
                layout.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            }
        }

        /* 디스플레이 컷아웃 영역 사용 안 함, 인셋 처리 */
        {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            getWindow().setAttributes(layoutParams);

            View view = findViewById(android.R.id.content);
            // The content is padded by the system-bar insets.
            AppUtil.setupRootView(this, view);
        }
    }

    /**
     * Arms a one-shot timeout of the given milliseconds; a second call replaces the first rather
     * than adding to it. When it fires, TimeoutTask runs on the Timer thread and posts
     * FinishRunnable to handler, which hides the progress dialog and finishes with RESULT_OK.
     * Needs handler to be set.
     */
    public final void scheduleTimeout(int timeout) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimeoutTask(this), timeout);
    }

    /**
     * Stores id and marks only that one of the six car buttons selected, clearing the rest; an id
     * outside 1 to 6 is stored but leaves every button as it was. The layout must contain all six
     * car buttons.
     */
    public final void selectCar(int id) {
        selectedCar = id;
        switch (id) {
            case 1: {
                findViewById(R.id.button_car_1).setSelected(true);
                findViewById(R.id.button_car_2).setSelected(false);
                findViewById(R.id.button_car_3).setSelected(false);
                findViewById(R.id.button_car_4).setSelected(false);
                findViewById(R.id.button_car_5).setSelected(false);
                findViewById(R.id.button_car_6).setSelected(false);
            }
            break;
            case 2: {
                findViewById(R.id.button_car_1).setSelected(false);
                findViewById(R.id.button_car_2).setSelected(true);
                findViewById(R.id.button_car_3).setSelected(false);
                findViewById(R.id.button_car_4).setSelected(false);
                findViewById(R.id.button_car_5).setSelected(false);
                findViewById(R.id.button_car_6).setSelected(false);
            }
            break;
            case 3:{
                findViewById(R.id.button_car_1).setSelected(false);
                findViewById(R.id.button_car_2).setSelected(false);
                findViewById(R.id.button_car_3).setSelected(true);
                findViewById(R.id.button_car_4).setSelected(false);
                findViewById(R.id.button_car_5).setSelected(false);
                findViewById(R.id.button_car_6).setSelected(false);
            }
            break;
            case 4: {
                findViewById(R.id.button_car_1).setSelected(false);
                findViewById(R.id.button_car_2).setSelected(false);
                findViewById(R.id.button_car_3).setSelected(false);
                findViewById(R.id.button_car_4).setSelected(true);
                findViewById(R.id.button_car_5).setSelected(false);
                findViewById(R.id.button_car_6).setSelected(false);
            }
            break;
            case 5: {
                findViewById(R.id.button_car_1).setSelected(false);
                findViewById(R.id.button_car_2).setSelected(false);
                findViewById(R.id.button_car_3).setSelected(false);
                findViewById(R.id.button_car_4).setSelected(false);
                findViewById(R.id.button_car_5).setSelected(true);
                findViewById(R.id.button_car_6).setSelected(false);
            }
            break;
            case 6: {
                findViewById(R.id.button_car_1).setSelected(false);
                findViewById(R.id.button_car_2).setSelected(false);
                findViewById(R.id.button_car_3).setSelected(false);
                findViewById(R.id.button_car_4).setSelected(false);
                findViewById(R.id.button_car_5).setSelected(false);
                findViewById(R.id.button_car_6).setSelected(true);
            }
            break;
        }
    }

    /**
     * Loads the terms page with caching off and JavaScript allowed to run and open windows; the
     * current layout must contain web_view_policies.
     */
    public final void loadTerms() {
        WebView webView = (WebView)findViewById(R.id.web_view_policies);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.loadUrl("https://terms.example/terms?channel=mobile&term=POPR");
    }

    /**
     * Handles the shared OK and cancel buttons and the six car buttons. A clicked view is disabled
     * for 500 ms to drop repeat taps, and the Timer thread re-enables it through runOnUiThread.
     */
    @Override
    public void onClick(View v) {
        // 버튼 클릭시 버튼 비활성화 후 500ms 후에 활성화
        final View view = v;
        v.setEnabled(false);
        new Timer().schedule(new TimerTask() {
            public void run() {
                if (self != null) {
                    self.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                view.setEnabled(true);
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }
                        }
                    });
                }
            }
        }, 500);
        if (v.getId() == R.id.popup_ok_button) {
            // An empty name keeps the popup open; the input reaches the caller only when a
            // popup_bundle was supplied, since it travels inside extras.
            if (mode == 4) {
                if (inputField.getText().toString().length() == 0 ||
                        inputField.getText().toString().isEmpty()) return;

                if (extras != null) {
                    extras.putString("popup_input", inputField.getText().toString());
                }
            } else if (mode == 6) {
                if (extras != null) {
                    extras.putInt("popup_car_id", selectedCar);
                }
            }
            // The launching intent is returned as the result, so the caller gets back the extras
            // it sent plus the updated popup_bundle.
            Intent intent = getIntent();
            // Mode 1: if Bluetooth is missing or off, it asks the adapter to turn on, shows
            // progress and closes with RESULT_OK after 2000 ms whether or not it came on; if
            // already on, it closes at once.
            if (mode == 1) {
                BluetoothManager bluetoothManager = (BluetoothManager) self.getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null ||
                        bluetoothManager.getAdapter() == null ||
                        !bluetoothManager.getAdapter().isEnabled()) {
                    AppUtil.showProgress(this, null, null);
                    BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    if (bm != null && bm.getAdapter() != null && !bm.getAdapter().isEnabled()) {
                        bm.getAdapter().enable();
                    }
                    scheduleTimeout(2000);
                } else {
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                if (extras != null) {
                    intent.putExtra("popup_bundle", extras);
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (v.getId() == R.id.popup_cancel_button) {
            // Cancel returns no data, so changes made to extras are not passed back.
            setResult(RESULT_CANCELED, null);
            finish();
        } else if (v.getId() == R.id.button_car_1) {
            selectCar(1);
        } else if (v.getId() == R.id.button_car_2) {
            selectCar(2);
        } else if (v.getId() == R.id.button_car_3) {
            selectCar(3);
        } else if (v.getId() == R.id.button_car_4) {
            selectCar(4);
        } else if (v.getId() == R.id.button_car_5) {
            selectCar(5);
        } else if (v.getId() == R.id.button_car_6) {
            selectCar(6);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Cancelling stops a pending timeout from finishing an activity that is already destroyed.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Ignores the back key, so the popup closes only through its buttons or a timeout.
     */
    @Override
    public final void onBackPressed() {
    }
}
