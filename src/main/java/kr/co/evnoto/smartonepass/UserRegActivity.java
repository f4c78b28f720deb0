/*
 * Runs the first registration step. onCreate fetches the site list into valleyList, the handler
 * groups and sorts its locations into the first spinner, and picking a location fills the second
 * spinner with that location's site names. Submitting checks the dong, ho and nickname fields,
 * finds the matching record and posts a registration whose result returns through the same
 * handler, offset by 10. Every network result, success or failure, is posted as a Message so UI
 * work runs on the main thread, and each one hides the progress dialog. A successful registration
 * forwards the record, inputs and returned transaction to VerifyActivity.
 */
package kr.co.evnoto.smartonepass;

import app.api.ApiRequests;
import app.api.AppUtil;
import app.api.HttpApi;
import app.api.RegistrationResponseHandler;
import app.api.ValleyListResponseHandler;
import beacon.db.LongRecord;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class UserRegActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Created in onCreate on the main thread, so its Looper is the main one; every network
     * callback goes through it to reach the views.
     */
    public UpdateMassgeHandler handler;

    /**
     * Passed to ValleyListResponseHandler in onCreate. Case 0 of the handler reads it to build the
     * location groups, and onItemSelected and the submit branch search it by location and name.
     */
    public ArrayList<LongRecord> valleyList;
    /**
     * valleySpinner lists locations and nameSpinner lists the site names for the selected
     * location.
     */
    public Spinner valleySpinner, nameSpinner;
    /**
     * Backing list of the location spinner's adapter; created on the first code-0 message and
     * afterwards cleared and refilled in place.
     */
    public ArrayList<String> cityItems;
    /**
     * Location most recently reported by the location spinner; null until the first selection, and
     * until then the submit search matches no record.
     */
    public String selectedCity;
    /**
     * Backing list of the name spinner's adapter. It must stay the same instance after case 0
     * builds that adapter, because onItemSelected refills it in place and only calls
     * notifyDataSetChanged.
     */
    public ArrayList<String> nameItems;

    /**
     * Handles only request code 4377, the code onClick uses to open the nickname popup. An OK
     * result carrying popup_bundle writes its popup_input text into the nickname field and sets
     * the field to colour text_color_1.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4377:
                if(resultCode == RESULT_OK){
                    // popup setting text
                    Bundle settingInfo = data.getBundleExtra("popup_bundle");
                    // A result without the bundle leaves the field unchanged.
                    if(settingInfo != null){
                        ((TextView)UserRegActivity.this.findViewById(R.id.reg_nick_input)).setTextColor(getResources().getColor(R.color.text_color_1));
                        ((TextView)UserRegActivity.this.findViewById(R.id.reg_nick_input)).setText(settingInfo.getString("popup_input"));
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(final View view) {
        // Each click disables the tapped view and re-enables it 200 ms later, which drops repeated
        // taps in that window; the rest of the method dispatches on the view id.
        view.setEnabled(false);
        final java.util.Timer timer = new java.util.Timer();
        timer.schedule(
                new java.util.TimerTask() {
                    @Override
                    public void run() {
                        // One-shot: the timer's thread ends after this task.
                        timer.cancel();
                        Runnable runnable = new Runnable() {
                            public void run() {
                                try {
                                    view.setEnabled(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        // TimerTask runs on the timer's own thread, so the re-enable is posted to
                        // the UI thread.
                        UserRegActivity.this.runOnUiThread(runnable);
                    }
                },
                200
        );

        // Opens the popup in mode 4 for request code 4377 and pre-fills popup_input with the
        // current nickname. It passes an empty string when the field is empty or still shows the
        // hint text.
        if (view.getId() == R.id.reg_nick_input) {
            // nick popup
            Intent intent = new Intent(UserRegActivity.this, PopupActivity.class);
            intent.putExtra("popup_mode", 4);
            Bundle bundle = new Bundle();
            // Text equal to the hint string counts as no nickname, both here and in the submit
            // check.
            if(((TextView)UserRegActivity.this.findViewById(R.id.reg_nick_input)).getText().toString().length() == 0 || ((TextView)UserRegActivity.this.findViewById(R.id.reg_nick_input)).getText().toString().equals(getString(R.string.valley_reg_valley_nickname_hint))){
                bundle.putString("popup_input", "");
            }else{
                bundle.putString("popup_input", ((TextView)UserRegActivity.this.findViewById(R.id.reg_nick_input)).getText().toString());
            }
            intent.putExtra("popup_bundle", bundle);
            intent.putExtra("popup_body_text", getString(R.string.valley_reg_popup_text));
            intent.putExtra("popup_body_text2", getString(R.string.input));
            startActivityForResult(intent, 4377);
        } else if (view.getId() == R.id.btn_back) {
            UserRegActivity.this.onBackPressed();
        } else if (view.getId() == R.id.submit_btn) {
            ((TextView)UserRegActivity.this.findViewById(R.id.reg_nick_input)).setError(null);
            ((EditText)UserRegActivity.this.findViewById(R.id.dong_text)).setError(null);
            ((EditText)UserRegActivity.this.findViewById(R.id.ho_text)).setError(null);

            // Checks run in a fixed order (dong, ho, then nickname), and only the first empty one
            // is reported, as a mode 5 popup with popup_timeout 2000. Nothing is sent until all
            // three pass.
            if(((EditText)UserRegActivity.this.findViewById(R.id.dong_text)).getText().toString().length() == 0) {
                Intent intent = new Intent(UserRegActivity.this, PopupActivity.class);
                intent.putExtra("popup_mode", 5);
                intent.putExtra("popup_body_text", getString(R.string.valley_reg_dong_empty));
                intent.putExtra("popup_timeout", 2000);
                startActivity(intent);
            } else if(((EditText)UserRegActivity.this.findViewById(R.id.ho_text)).getText().toString().length() == 0) {
                Intent intent = new Intent(UserRegActivity.this, PopupActivity.class);
                intent.putExtra("popup_mode", 5);
                intent.putExtra("popup_body_text", getString(R.string.valley_reg_ho_empty));
                intent.putExtra("popup_timeout", 2000);
                startActivity(intent);
            } else if(((TextView)UserRegActivity.this.findViewById(R.id.reg_nick_input)).getText().toString().length() == 0 || ((TextView)UserRegActivity.this.findViewById(R.id.reg_nick_input)).getText().toString().equals(getString(R.string.valley_reg_valley_nickname_hint))){
                Intent intent = new Intent(UserRegActivity.this, PopupActivity.class);
                intent.putExtra("popup_mode", 5);
                intent.putExtra("popup_body_text", getString(R.string.valley_reg_nickname_empty));
                intent.putExtra("popup_timeout", 2000);
                startActivity(intent);
            } else {
                // The round trip through Integer drops leading zeros, so a dong of 0101 is sent
                // and stored as 101; only text that parses as an int gets past this line.
                String dong = String.valueOf(Integer.valueOf(((EditText)UserRegActivity.this.findViewById(R.id.dong_text)).getText().toString()));
                String ho = String.valueOf(Integer.valueOf(((EditText)UserRegActivity.this.findViewById(R.id.ho_text)).getText().toString()));
                // Held in locals that the callback captures and writes into the Bundle after the
                // request completes.
                final String nickname = ((TextView)UserRegActivity.this.findViewById(R.id.reg_nick_input)).getText().toString();
                // Sends for the first record whose location and name match both spinners. If none
                // matches, no request is sent and no progress dialog appears.
                for (final LongRecord valley : valleyList) {
                    if(valley.location.equals(selectedCity) && valley.name.equals(nameSpinner.getSelectedItem().toString())){
                        // regist process
                        AppUtil.showProgress(this, "", "");

                        HttpApi httpApi = HttpApi.instance;
                        // Adds 10 to the response code so the shared handler can tell registration
                        // results from list-fetch results, which use the raw code. Example: a
                        // registration code of 0 arrives as 10 and opens VerifyActivity.
                        HttpApi.ResultCallback callback = new HttpApi.ResultCallback(){
                            @Override
                            public void onResult(int response_code, String response_body) {
                                Bundle bundle = new Bundle();
                                bundle.putString("extra_address", valley.address);
                                bundle.putString("extra_code", valley.code);
                                bundle.putString("extra_location", valley.location);
                                bundle.putString("extra_name", valley.name);
                                bundle.putString("extra_url", valley.url);
                                bundle.putString("extra_vendor", valley.vendor);
                                bundle.putString("extra_nickname", nickname);
                                bundle.putString("extra_dong", dong);
                                bundle.putString("extra_ho", ho);
                                // The response body goes in twice: as transaction for
                                // VerifyActivity and as extra_message for the message branches.
                                bundle.putString("transaction", response_body);
                                bundle.putString("extra_message", response_body);

                                Message message = new Message();
                                message.setData(bundle);
                                message.what = response_code + 10;
                                handler.sendMessage(message);
                            }
                        };
                        try {
                            // Registration sends the stored auth token in the Authorization
                            // header; the fetch in onCreate sends only a client header.
                            String[] headers = {"Authorization", HttpApi.authToken};
                            // The body is a JSON object: site is the record's code, identifier is
                            // dong and ho joined by a slash, and alias is the nickname. Example:
                            // dong 101 and ho 1203 give identifier 101/1203.
                            ApiRequests.sendPost("https://api.service.example//v3/auth/registration", headers,
                                    new StringBuilder("{\"site\":\"").append(valley.code)
                                            .append("\",\"identifier\":\"").append(dong + "/" + ho).append("\",\"alias\":\"") + nickname
                                            + "\"}",
                                    new RegistrationResponseHandler(httpApi, callback));
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e(httpApi.logTag, "HttpApi.PostRegistration - onResponse() : IOException");
                            // A send that fails before any response is reported through the same
                            // callback with code 3. The handler receives it as 13 and only shows
                            // the message, so the form stays open.
                            callback.onResult(3, "\ub2e8\uc9c0 \uc815\ubcf4 \uc870\ud68c \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4.");
                        }
                        // Stops at the first match, so each tap posts at most one registration.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sets up the views and the handler, then starts the site-list fetch. The handler must exist
     * before the request is sent, because the callback posts to it.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_valley_reg);

        AppUtil.setupRootView(this, findViewById(R.id.layout_root));

        handler = new UpdateMassgeHandler();

        valleyList = new ArrayList<>();
        valleySpinner = findViewById(R.id.city_spinner);
        nameSpinner = findViewById(R.id.name_spinner);

        // The dialog stays up until the handler processes the fetch result, since every handled
        // message ends with hideProgress.
        AppUtil.showProgress(this, null, null);

        HttpApi httpApi = HttpApi.instance;
        // Passes the raw code, so 0 reaches the list-building branch and any other code shows the
        // message and leaves the screen.
        HttpApi.ResultCallback callback = new HttpApi.ResultCallback() {
            @Override
            public void onResult(int response_code, String response_body) {
                Bundle bundle = new Bundle();
                bundle.putString("extra_message", response_body);

                Message message = new Message();
                message.setData(bundle);
                message.what = response_code;
                handler.sendMessage(message);
            }
        };
        try {
            // valleyList is handed to the response handler here; case 0 of UpdateMassgeHandler
            // reads it once this callback reports code 0.
            ApiRequests.fetchValley("https://api.service.example/v3/auth/valley", new String[]{"X-UA", "onepass"},
                    new ValleyListResponseHandler(httpApi, callback, valleyList));
        } catch (IOException e) {
            e.printStackTrace();
            // A send failure becomes code 3, which takes the handler's show-and-close branch.
            callback.onResult(3, "\ub2e8\uc9c0 \uc815\ubcf4 \uc870\ud68c \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4.");
        }
    }

    /**
     * Drops queued handler messages first, so a result still waiting in the queue does not touch
     * views after destruction; then empties the lists.
     */
    @Override
    public final void onDestroy() {
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if(valleyList != null){
            valleyList.clear();
        }
        if(cityItems != null){
            cityItems.clear();
        }
        if(nameItems != null){
            nameItems.clear();
        }

        super.onDestroy();
    }

    /**
     * Only selections on the location spinner do work. They record the location, rebuild nameItems
     * from every record with that location, sort it, and refresh the name spinner's adapter.
     */
    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        switch (adapterView.getId()){
            case R.id.city_spinner:
                selectedCity = (String)adapterView.getItemAtPosition(i);

                // Cleared rather than replaced because the name spinner's adapter from case 0
                // wraps this exact list.
                if(nameItems != null){
                    nameItems.clear();
                }else{
                    nameItems = new ArrayList<>();
                }
                // Names are not deduplicated, so each matching record adds one entry.
                for (LongRecord valley:valleyList
                ) {
                    if(selectedCity.equals(valley.location)){
                        nameItems.add(valley.name);
                    }
                }
                Collections.sort(nameItems);
                ((ArrayAdapter)nameSpinner.getAdapter()).notifyDataSetChanged();
                break;
            case R.id.name_spinner:
                break;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Runs every network outcome on the main thread, with what choosing the branch. 0 builds the
     * spinners, 10 opens VerifyActivity, and 11 to 13 show the message. Any other value, including
     * a registration code offset to 14 or more, shows the message and leaves the screen.
     */
    public class UpdateMassgeHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String message = bundle.getString("extra_message");
            switch (msg.what) {
                case 0:
                    // Listeners and adapters are detached before the backing lists are cleared and
                    // refilled. They are reattached only after new adapters wrap the lists, so
                    // onItemSelected cannot run against a half-built list.
                    valleySpinner.setOnItemSelectedListener(null);
                    nameSpinner.setOnItemSelectedListener(null);
                    valleySpinner.setAdapter(null);
                    nameSpinner.setAdapter(null);


                    if(cityItems != null){
                        cityItems.clear();
                    }else{
                        cityItems = new ArrayList<>();
                    }
                    if(nameItems != null){
                        nameItems.clear();
                    }else{
                        nameItems = new ArrayList<>();
                    }

                    // The four groups set the location order. seoulNameList, cityNameList and
                    // provinceNameList are each sorted, then appended in that order, with
                    // testNameList last.
                    ArrayList<String> seoulNameList = new ArrayList<>();
                    ArrayList<String> cityNameList = new ArrayList<>();
                    ArrayList<String> provinceNameList = new ArrayList<>();
                    ArrayList<String> testNameList = new ArrayList<>();

                    // Each location is checked against fixed strings and its last character. Five
                    // or more characters ending in the first suffix go to cityNameList, and
                    // exactly three ending in it go to seoulNameList. A four-character location
                    // ending in that suffix joins neither, and a location ending in the second
                    // suffix joins provinceNameList. A location matching no rule never appears in
                    // the spinner.
                    for (LongRecord valley:valleyList
                    ) {
                        // The first record with this exact location is added and skips the other
                        // checks. A repeat falls through, and the three-character rule finds it
                        // already listed.
                        if(!seoulNameList.contains(valley.location) && valley.location.equals("\uc11c\uc6b8\uc2dc")){
                            seoulNameList.add(valley.location);
                            continue;
                        }
                        // Every group checks contains before adding, so a location shared by many
                        // records appears once.
                        if(valley.location.length() >= 5 && valley.location.substring(valley.location.length()-1,valley.location.length()).equals("\uc2dc")){
                            if(!cityNameList.contains(valley.location)){
                                cityNameList.add(valley.location);
                            }
                        }else if(valley.location.length() == 3 && valley.location.substring(valley.location.length()-1,valley.location.length()).equals("\uc2dc")){
                            if(!seoulNameList.contains(valley.location)){
                                seoulNameList.add(valley.location);
                            }
                        }
                        if(!provinceNameList.contains(valley.location) && valley.location.substring(valley.location.length()-1,valley.location.length()).equals("\ub3c4")){
                            provinceNameList.add(valley.location);
                        }
                        if(!testNameList.contains(valley.location) && valley.location.equals("\ud14c\uc2a4\ud2b8")){
                            testNameList.add(valley.location);
                        }
                    }

                    // testNameList is not sorted, since it can only hold its one fixed value.
                    Collections.sort(seoulNameList);
                    Collections.sort(cityNameList);
                    Collections.sort(provinceNameList);
                    cityItems.addAll(seoulNameList);
                    cityItems.addAll(cityNameList);
                    cityItems.addAll(provinceNameList);
                    cityItems.addAll(testNameList);

                    valleySpinner.setAdapter(new ArrayAdapter<String>(UserRegActivity.this, android.R.layout.simple_spinner_dropdown_item, cityItems));
                    // The name spinner starts empty; onItemSelected fills it once a location is
                    // selected.
                    nameSpinner.setAdapter(new ArrayAdapter<String>(UserRegActivity.this, android.R.layout.simple_spinner_dropdown_item, nameItems));
                    valleySpinner.setOnItemSelectedListener(UserRegActivity.this);
                    nameSpinner.setOnItemSelectedListener(UserRegActivity.this);
                    break;
                // Fetch failures, and any code without its own case, show the server text and
                // close the screen.
                case 1:
                case 2:
                case 3:
                default:
                    AppUtil.showMessage(UserRegActivity.this, message);
                    UserRegActivity.this.onBackPressed();
                    break;
                // Forwards every value captured for the request, plus the response body as
                // transaction, under extra_reg_valley_* keys. This screen is not finished, so it
                // stays below the verify screen.
                case 10:
                    Intent intent = new Intent(UserRegActivity.this, VerifyActivity.class);
                    intent.putExtra("extra_reg_valley_address", msg.getData().getString("extra_address"));
                    intent.putExtra("extra_reg_valley_code", msg.getData().getString("extra_code"));
                    intent.putExtra("extra_reg_valley_location", msg.getData().getString("extra_location"));
                    intent.putExtra("extra_reg_valley_name", msg.getData().getString("extra_name"));
                    intent.putExtra("extra_reg_valley_url", msg.getData().getString("extra_url"));
                    intent.putExtra("extra_reg_valley_vendor", msg.getData().getString("extra_vendor"));
                    intent.putExtra("extra_reg_valley_nickname", msg.getData().getString("extra_nickname"));
                    intent.putExtra("extra_reg_valley_dong", msg.getData().getString("extra_dong"));
                    intent.putExtra("extra_reg_valley_ho", msg.getData().getString("extra_ho"));
                    intent.putExtra("transaction", msg.getData().getString("transaction"));
                    startActivity(intent);
                    break;
                // Registration failures only show the message and keep the form filled in for
                // another submit.
                case 11:
                    AppUtil.showMessage(UserRegActivity.this, message);
                    break;
                case 12:
                    AppUtil.showMessage(UserRegActivity.this, message);
                    break;
                case 13:
                    AppUtil.showMessage(UserRegActivity.this, message);
                    break;
            }
            // Every branch reaches this call, so each network result ends the progress dialog
            // shown for it.
            AppUtil.hideProgress();
        }
    }
}
