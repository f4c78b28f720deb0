/*
 * Runs the second registration step. It shows the site and unit passed in by UserRegActivity,
 * takes the password field, and posts it together with the registration transaction. When the code
 * is 0, the result callback stores the site, dong, ho and nickname in PrefsStore and in HttpApi's
 * static fields, then forwards the result to the main-thread handler. On success the handler
 * starts MainActivity as a fresh task; any other result only shows the server message.
 */
package kr.co.evnoto.smartonepass;

import app.api.ApiRequests;
import app.api.AppUtil;
import app.api.HttpApi;
import app.api.PrefsStore;
import app.api.VerifyResponseHandler;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import org.json.JSONObject;

public class VerifyActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Empty defaults; onCreate replaces them with the extras written by UserRegActivity's success
     * branch.
     */
    public String valleyCode = "";
    public String valleyLocation = "";
    public String valleyName = "";
    public String valleyUrl = "";
    public String nickname = "";
    public String dong = "";
    public String ho = "";
    /**
     * Response body of the registration request, sent back unchanged as transaction in the verify
     * body.
     */
    public String transaction = "";

    /**
     * Created on the main thread in onCreate; the result callback posts to it so that UI work runs
     * there.
     */
    public UpdateMassgeHandler handler;

    /**
     * Disables the tapped view for 200 ms to drop repeated taps, and posts the re-enable to the UI
     * thread because TimerTask runs on the timer's thread.
     */
    @Override
    public void onClick(final View view) {
        view.setEnabled(false);
        new java.util.Timer().schedule(
                new java.util.TimerTask() {
                    @Override
                    public void run() {
                        Runnable runnable = new Runnable() {
                            public void run() {
                                try {
                                    view.setEnabled(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        VerifyActivity.this.runOnUiThread(runnable);
                    }
                },
                200
        );

        if (view.getId() == R.id.btn_back) {
            VerifyActivity.this.onBackPressed();
        }else if(view.getId() == R.id.password_button){
            String password = ((EditText)findViewById(R.id.password_text)).getText().toString();
            // An empty password shows a field error and sends nothing.
            if(password.length() == 0){
                ((EditText)findViewById(R.id.password_text)).setError("\uc778\uc99d\ucf54\ub4dc\ub97c \uc785\ub825\ud558\uc138\uc694.");
            }else{
                AppUtil.showProgress(this, null, null);
                HttpApi httpApi = HttpApi.instance;
                HttpApi.ResultCallback callback = new HttpApi.ResultCallback(){
                    @Override
                    public void onResult(int response_code, String response_body) {
                        // The login values are saved before the message is posted, so PrefsStore
                        // and HttpApi hold them by the time the handler opens MainActivity. Other
                        // codes leave both untouched.
                        if(response_code == 0){
                            PrefsStore.putString("login_valley_code", valleyCode);
                            PrefsStore.putString("login_valley_name", valleyName);
                            PrefsStore.putString("login_valley_url", valleyUrl);
                            PrefsStore.putString("login_valley_dong", dong);
                            PrefsStore.putString("login_valley_ho", ho);
                            PrefsStore.putString("login_nickname", nickname);
                            HttpApi.valleyCode = valleyCode;
                            HttpApi.valleyUrl = valleyUrl;
                            HttpApi.valleyName = valleyName;
                            HttpApi.dong = dong;
                            HttpApi.ho = ho;
                            HttpApi.nickname = nickname;
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString("extra_message", response_body);

                        Message message = new Message();
                        message.setData(bundle);
                        message.what = response_code;
                        handler.sendMessage(message);
                    }
                };
                try {
                    String[] headers = {"Authorization", HttpApi.authToken};
                    // JSONObject.quote wraps each value in quotes and escapes the characters JSON
                    // requires, so a password containing a quote still yields valid JSON.
                    ApiRequests.sendPost("https://api.service.example/v3/auth/verify", headers,
                            "{\"transaction\":" + JSONObject.quote(transaction) + ",\"password\":" + JSONObject.quote(password) + "}",
                            new VerifyResponseHandler(httpApi, callback));
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(httpApi.logTag, "HttpApi.PostVerify - onResponse() : IOException");
                    // A failed send reports code 3, which reaches the handler's default branch:
                    // the text is shown and the screen stays open.
                    callback.onResult(3, "\ub2e8\uc9c0 \uc815\ubcf4 \uc870\ud68c \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4.");
                }
            }
        }
    }

    /**
     * Reads the registration values from the intent, then shows the location, the name, dong and
     * ho with their unit labels, and the nickname.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);

        AppUtil.setupRootView(this, findViewById(R.id.layout_root));

        handler = new UpdateMassgeHandler();

        // 회원 아파트 정보
        String valleyAddress = getIntent().getStringExtra("extra_reg_valley_address");
        valleyCode = getIntent().getStringExtra("extra_reg_valley_code");
        valleyLocation = getIntent().getStringExtra("extra_reg_valley_location");
        valleyName = getIntent().getStringExtra("extra_reg_valley_name");
        valleyUrl = getIntent().getStringExtra("extra_reg_valley_url");
        String valleyVendor = getIntent().getStringExtra("extra_reg_valley_vendor");
        nickname = getIntent().getStringExtra("extra_reg_valley_nickname");
        dong = getIntent().getStringExtra("extra_reg_valley_dong");
        ho = getIntent().getStringExtra("extra_reg_valley_ho");

        transaction = getIntent().getStringExtra("transaction");

        // set textView
        ((TextView)VerifyActivity.this.findViewById(R.id.info_body)).setText(valleyLocation);
        ((TextView)VerifyActivity.this.findViewById(R.id.info_body2)).setText(valleyName);
        ((TextView)VerifyActivity.this.findViewById(R.id.reg_body)).setText(dong + getString(R.string.dong) + " " + ho + getString(R.string.ho));
        ((TextView)VerifyActivity.this.findViewById(R.id.reg_nick_input)).setText(nickname);
    }

    /**
     * Clears messages already queued so a waiting verify result is not handled after destruction.
     */
    @Override
    public final void onDestroy() {
        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * On code 0 it shows the message, starts MainActivity with NEW_TASK and CLEAR_TASK (which
     * removes this screen and the registration screen below it), and finishes. Every other code
     * only shows the message, and both paths hide the progress dialog.
     */
    public class UpdateMassgeHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String message = bundle.getString("extra_message");
            switch (msg.what) {
                case 0: // success
                    AppUtil.showMessage(VerifyActivity.this, message);
                    Intent intent = new Intent(VerifyActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                    break;
                default:
                    AppUtil.showMessage(VerifyActivity.this, message);
            }
            AppUtil.hideProgress();
        }
    }
}
