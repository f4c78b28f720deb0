/*
 * Builds a settings screen whose controls mostly write straight to PrefsStore keys or to static
 * fields of ScanService, so each control's effect lives in those shared stores rather than in the
 * fragment. onCreateView reads each stored value to set the starting state of a switch, spinner or
 * seek bar, then attaches a listener class from this package that writes changes back. The
 * geofence section has its own logic. Turning its switch on saves the radius shown under the seek
 * bar and registers one circular geofence around the stored login_valley coordinates through the
 * Play services GeofencingClient, with transitions delivered to GeofenceBroadcastReceiver. Turning
 * it off removes that geofence and, depending on ScanService flags, asks for BLE scanning to start
 * by broadcast. A background task turns the stored coordinates into an address for display.
 */
package kr.co.evnoto.smartonepass.Fragment;

import app.api.AppUtil;
import app.api.PrefsStore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import kr.co.evnoto.smartonepass.CheckPassLockActivity;
import kr.co.evnoto.smartonepass.PopupActivity;
import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.bluetooth.ScanService;
import kr.co.evnoto.smartonepass.receiver.GeofenceBroadcastReceiver;

public class AlarmFragment extends Fragment {

    /**
     * Static, so it is shared by every instance. Each time the geofence switch is turned on, it is
     * overwritten with the number in radiusText and also saved as login_valley_radius.
     */
    public static float defaultRadius = 3000f;                    // 지오펜스 사용시 기본 반경
    /**
     * Raw list that is handed to GeofencingRequest.Builder.addGeofences. It is recreated in
     * onCreateView and again when the geofence switch is turned off.
     */
    public ArrayList geofences = new ArrayList();              // 지오펜스 변수

    public GeofencingClient geofencingClient;
    /**
     * Built in onCreateView from request code 0 and a fixed action. A PendingIntent with the same
     * request code and an equal intent matches one made earlier, so removeGeofences can clear
     * geofences that a previous instance of this screen registered.
     */
    public PendingIntent geofencePendingIntent;

    public OnFragmentInteractionListener listener;
    public SeekBar radiusSeekBar;
    public TextView radiusText;
    public TextView addressText;

    public AlarmFragment() {
        // Required empty public constructor
    }

    /**
     * Turns a pair of boxed Doubles (latitude, longitude) into a circle of radius metres that
     * never expires and reports both entering and leaving. A pair holding any other type fails the
     * cast with ClassCastException. The responsiveness of 30000 ms lets events arrive up to 30
     * seconds late. Every geofence built here gets the same request id.
     */
    public static Geofence buildGeofence(Pair latLong, float radius) {
        double latitude = (double) latLong.first;
        double longitude = (double) latLong.second;
        return new Geofence.Builder()
                .setRequestId("onepassGeofaence")
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setNotificationResponsiveness(30000)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }

    /**
     * The host must implement OnFragmentInteractionListener; otherwise attaching throws a
     * RuntimeException.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Same check for the Activity overload of the attach callback.
     */
    @Override
    public final void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Reacts only to request code 4390, the code the battery button uses to start PopupActivity.
     * Whatever the result code, it then opens this app's page in the system application settings.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4390) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    /**
     * Each switch gets its stored value before its listener is attached, so setting the starting
     * state does not write it back. BatteryLife is suppressed for the direct battery-optimisation
     * request further down.
     */
    @Override
    @SuppressLint("BatteryLife")
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.fragment_alarm, container, false);

        TextView aospTextView = view.findViewById(R.id.fragment_alarm_aos_text);
        aospTextView.setText("나의 안드로이드 버전 : " + Build.VERSION.RELEASE);

        final Switch alarmSwitch = view.findViewById(R.id.fragment_alarm_alarm_switch);
        alarmSwitch.setChecked(PrefsStore.getBoolean("alarm", true));
        alarmSwitch.setOnCheckedChangeListener(new AlarmSwitchListener());

        final Switch scanSwitch = view.findViewById(R.id.fragment_alarm_scan_switch);
        // Mirrors the in-memory ScanService.isReady flag rather than a stored preference.
        scanSwitch.setChecked(ScanService.isReady);
        scanSwitch.setOnCheckedChangeListener(new ScanSwitchListener());

        String[] types = {"가까이", "보통", "멀리"};
        Spinner rssiSpinner = view.findViewById(R.id.fragment_alarm_rssi_spinner);
        ArrayAdapter stateSpinnerAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, types);

        stateSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rssiSpinner.setAdapter(stateSpinnerAdapter);
        // The default is -85 when nothing is stored. The stored value maps as -80 to position 0
        // and -85 to position 1; any other value, such as -90 or an unexpected -70, falls to
        // position 2. A Spinner can report its starting selection to the listener, so a stored -70
        // could then be rewritten as -90.
        int rssiValue = PrefsStore.getInt(-85, "rssi_setting");
        int rssiDefaultPosition = 0;
        if (rssiValue == -80) {
            rssiDefaultPosition = 0;
        } else if (rssiValue == -85)  {
            rssiDefaultPosition = 1;
        } else {
            rssiDefaultPosition = 2;
        }
        rssiSpinner.setSelection(rssiDefaultPosition);
        rssiSpinner.setOnItemSelectedListener(new RssiSpinnerListener());

        String[] pows = {"약함", "중간", "강함"};
        Spinner powSpinner = view.findViewById(R.id.fragment_alarm_tx_pow_spinner);
        ArrayAdapter powSpinnerAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, pows);

        powSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        powSpinner.setAdapter(powSpinnerAdapter);
        // Positions must line up with TxPowerSpinnerListener. An unrecognised stored level falls
        // back to position 0, ultra-low.
        int powValue = PrefsStore.getInt(AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW, "advertising_tx_power_level");
        int powDefaultPosition = 0;
        if (powValue == AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW) {
            powDefaultPosition = 0;
        } else if (powValue == AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)  {
            powDefaultPosition = 1;
        } else if (powValue == AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)  {
            powDefaultPosition = 2;
        } else {
            powDefaultPosition = 0;
        }
        powSpinner.setSelection(powDefaultPosition);
        powSpinner.setOnItemSelectedListener(new TxPowerSpinnerListener());

        RelativeLayout batteryFinishBtn = view.findViewById(R.id.fragment_alarm_battery_btn);
        batteryFinishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Started for result with 4390 so that, when the popup closes, onActivityResult
                // sends the user on to the app settings page.
                Intent intent = new Intent(getContext(), PopupActivity.class);
                intent.putExtra("popup_mode", 10);
                startActivityForResult(intent, 4390);
            }
        });

        RelativeLayout batteryFinishAndroidBtn = view.findViewById(R.id.fragment_alarm_battery_android_btn);
        batteryFinishAndroidBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getContext();
                // If the app is not yet exempt from battery optimisation, this opens the system
                // request for this package directly. Otherwise it only shows a toast.
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                boolean isWhiteListing = false;
                isWhiteListing = pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
                if (!isWhiteListing) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(),"배터리 최적화 중지 상태입니다.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        RelativeLayout timeSettingBtn = view.findViewById(R.id.fragment_alarm_time_setting_btn);
        timeSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces the activity's R.id.body container with TimeSettingFragment2 and
                // retitles the activity's shared R.id.title header. The host layout must have both
                // ids, or setText fails on a null view.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                // enter / exit / pop enter / pop exit animations
                transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left,
                        R.animator.slide_in_right, R.animator.slide_out_right);
                TimeSettingFragment2 settingFragment = new TimeSettingFragment2();
                Bundle args = new Bundle();
                args.putString("param1", "1");
                args.putString("param2", "1");
                settingFragment.setArguments(args);
                transaction.replace(R.id.body, settingFragment);
                transaction.commit();

                TextView headerTitle = (TextView) getActivity().findViewById(R.id.title);
                headerTitle.setText("문열림 시간 설정");
            }
        });

        // The PIN / fingerprint lock of the in/out history is turned on in CheckPassLockActivity.
        view.findViewById(R.id.fragment_alarm_pass_lock_btn).setOnClickListener(
                v -> startActivity(new Intent(getContext(), CheckPassLockActivity.class)));


        // Defaults to true when the key has never been stored.
        boolean moveCheck = PrefsStore.getBoolean( "move_check", true);
        final Switch moveSwitch = view.findViewById(R.id.fragment_alarm_move_switch);
        moveSwitch.setChecked(moveCheck);

        moveSwitch.setOnCheckedChangeListener(new MoveCheckListener());



        radiusText = view.findViewById(R.id.fragment_alarm_geofence_radius);
        geofences = new ArrayList();
        Intent intent = new Intent(getActivity(), GeofenceBroadcastReceiver.class);
        intent.setAction("kr.co.evnoto.smartonepass.GeofenceBroadcastReceiver");
        // From Android 12 a PendingIntent must declare its mutability. FLAG_MUTABLE lets the
        // location service add the geofence event to the delivered intent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            geofencePendingIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            geofencePendingIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        geofencingClient = LocationServices.getGeofencingClient(getActivity());

        boolean geofenceCheck = PrefsStore.getBoolean( "geofence_check", false);
        final Switch geofenceSwitch = view.findViewById(R.id.fragment_alarm_geofence_switch);
        geofenceSwitch.setChecked(geofenceCheck);
        SharedPreferences prefs = PrefsStore.preferences;
        // Falls back to 3000 if the key is missing or PrefsStore.preferences is null. The text
        // shows the whole-number part, so 2500.0 becomes "2500".
        Float radius = prefs != null ? prefs.getFloat("login_valley_radius", 3000.0F) : 3000.0F;
        radiusText.setText(radius.intValue() + "");
        geofenceSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            // The switch state is stored first, so it is saved even if the registration below
            // fails.
            PrefsStore.putBoolean("geofence_check", checked);
            if (checked) {
                // The text is kept at multiples of 100 by the seek bar, so "2300" parses to
                // 2300.0. commit() writes the preference synchronously before registration starts.
                defaultRadius = Float.valueOf(radiusText.getText().toString());
                SharedPreferences radiusPrefs = PrefsStore.preferences;
                if (radiusPrefs != null) {
                    SharedPreferences.Editor editor = radiusPrefs.edit();
                    editor.putFloat("login_valley_radius", defaultRadius);
                    editor.commit();
                }

                // Drops whatever was registered earlier under this PendingIntent, so the new
                // radius replaces the old circle.
                geofencingClient.removeGeofences(geofencePendingIntent);
                String lat =  PrefsStore.getString("login_valley_lat", "");
                String lng = PrefsStore.getString("login_valley_lng", "");
                // Empty or non-numeric coordinates throw NumberFormatException. It is caught and
                // printed, so no geofence is added on this toggle.
                try {
                    double latDouble = Double.valueOf(lat);
                    double lngDouble = Double.valueOf(lng);
                    geofences.add(buildGeofence(new Pair(latDouble, lngDouble), defaultRadius));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.w("AlarmFragment", "addGeofences Start");
                GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
                // With both initial triggers, Play services reports enter or exit straight after
                // registration, based on the current position, instead of waiting for the next
                // crossing.
                builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT);
                builder.addGeofences(geofences);
                // Registration runs asynchronously, and success or failure is only logged.
                geofencingClient.addGeofences(builder.build(), geofencePendingIntent)
                        .addOnSuccessListener(unused -> Log.w("AlarmFragment", "addGeofences onSuccess"))
                        .addOnFailureListener(e -> {
                            e.printStackTrace();
                            Log.w("AlarmFragment", "addGeofences onFailure");
                        });
            } else {
                geofencingClient.removeGeofences(geofencePendingIntent);
                geofences = new ArrayList();

                // If ScanService says a geofence is registered or the device is inside one, only
                // the registered flag is cleared. Otherwise pending callbacks on both ScanService
                // handlers are cancelled, and a handler is created where one is missing, on the UI
                // thread's looper because this runs on the main thread. Then the start-scan
                // broadcast is sent, limited to this app's package.
                if (ScanService.geofenceRegistered || ScanService.inGeofence) {
                    ScanService.geofenceRegistered = false;
                } else {
                    if(ScanService.restartHandler != null) {
                        ScanService.restartHandler.removeCallbacksAndMessages(null);
                    } else {
                        ScanService.restartHandler = new Handler();
                    }
                    if(ScanService.scanHandler != null) {
                        ScanService.scanHandler.removeCallbacksAndMessages(null);
                    } else {
                        ScanService.scanHandler = new Handler();
                    }
                    Intent startBleIntent = new Intent("kr.co.evnoto.smartonepass.RECEIVER_START_SCAN_BLE");
                    startBleIntent.setPackage(ScanService.appContext.getPackageName());
                    ScanService.appContext.sendBroadcast(startBleIntent);
                }
                // In both cases inGeofence is then set to true, and the address is greyed and
                // unbolded, the same style the address callback uses when no geofence is
                // registered.
                ScanService.inGeofence = true;
                addressText.setTextColor(Color.parseColor("#999999"));
                addressText.setPaintFlags(0);
            }
        });


        radiusSeekBar = view.findViewById(R.id.fragment_alarm_geofence_seekbar);
        radiusSeekBar.setProgress(radius.intValue());
        // The seek bar only updates the text. The radius is saved and applied only at the moment
        // the geofence switch is turned on.
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                // snap the radius to steps of 100
                if(progress % 100 == 0) {
                    radiusText.setText(progress + "");
                } else {
                    // Example: progress 2370 becomes 2300 here. setProgress calls this listener
                    // again with 2300, a multiple of 100, so the text ends at "2300". Any progress
                    // below 100 snaps to 0.
                    radiusSeekBar.setProgress((progress / 100) * 100);
                    radiusText.setText((progress / 100) * 100 + "");
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        final TextView addressTextTitle = view.findViewById(R.id.fragment_alarm_geofence_address_text);
        // Must be bound before the geofence switch can be forced off below, because the off branch
        // uses it.
        addressText = view.findViewById(R.id.fragment_alarm_address_geofence);


        // Stored empty strings are replaced by "0", so Double.valueOf below gets a number and the
        // title shows 0 instead of nothing.
        String lat =  PrefsStore.getString("login_valley_lat", "0");
        if(TextUtils.isEmpty(lat)){
            lat = "0";
        }
        String lng =  PrefsStore.getString("login_valley_lng", "0");
        if(TextUtils.isEmpty(lng)){
            lng = "0";
        }

        final TextView valleyTextTitle = view.findViewById(R.id.fragment_alarm_geofence_title);
        valleyTextTitle.setText("위/경도 : " + lat + " / " + lng);

        // Runs on a new thread. The callback colours the address blue and bold when
        // ScanService.geofenceRegistered is set and grey otherwise, and shows the detail in
        // parentheses, or "()" when it is null.
        AppUtil.LocationCheckTask locationCheckTask = new AppUtil.LocationCheckTask(getActivity(),
                Double.valueOf(lat), Double.valueOf(lng), new AppUtil.AddressCallback(){
            @Override
            public void onResult(String shortAddress, String detailAddr) {
                addressTextTitle.setText("주소 : " + shortAddress);

                if(ScanService.geofenceRegistered) {
                    addressText.setTextColor(Color.parseColor("#61A7DD"));
                    addressText.setPaintFlags(addressText.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
                } else {
                    addressText.setTextColor(Color.parseColor("#999999"));
                    addressText.setPaintFlags(0);
                }

                if(detailAddr != null) {
                    addressText.setText("(" + detailAddr + ")");
                } else {
                    addressText.setText("()");
                }
            }
        });

        new Thread(locationCheckTask).start();

        // With no stored location, the switch is disabled and forced off. Its listener is already
        // attached, so a switch that was on runs the off branch here and stores geofence_check as
        // false.
        if("".equals(lat) || "0".equals(lat) || "".equals(lng) || "0".equals(lng)) {
            geofenceSwitch.setEnabled(false);
            geofenceSwitch.setChecked(false);
        }
        // The adapter panel is hidden, yet its three buttons still get listeners below.
        LinearLayout bluetoothAdapter = view.findViewById(R.id.fragment_alarm_bluetooth_adapter);
        bluetoothAdapter.setVisibility(View.GONE);

        Button bluetoothAdapterDefaultButton = view.findViewById(R.id.fragment_alarm_bluetooth_adapter_Default);
        bluetoothAdapterDefaultButton.setOnClickListener(new BluetoothAdapterDefaultClickListener());

        Button bluetoothAdapterRealButton = view.findViewById(R.id.fragment_alarm_bluetooth_adapter_real);
        bluetoothAdapterRealButton.setOnClickListener(new BluetoothAdapterRealClickListener());

        Button bluetoothAdapterPinButton = view.findViewById(R.id.fragment_alarm_bluetooth_adapter_pin);
        bluetoothAdapterPinButton.setOnClickListener(new BluetoothAdapterPinClickListener());

        TextView scanIntervalTitle = view.findViewById(R.id.fragment_alarm_scan_interval_title);
        // Integer division shows whole seconds, for example 3000 ms as 3. The preset listeners
        // rewrite this same title.
        scanIntervalTitle.setText("모니터링 간격 테스트 검색(" + ScanService.loopIntervalMs/1000 + ")/대기(" + ScanService.scanStopDelayMs/1000 + ")");

        Button scanIntervalPreset5sButton = view.findViewById(R.id.fragment_alarm_scan_interval_preset_5s);
        scanIntervalPreset5sButton.setOnClickListener(new ScanIntervalPreset5sListener(scanIntervalTitle));

        Button scanIntervalPreset4sButton = view.findViewById(R.id.fragment_alarm_scan_interval_preset_4s);
        scanIntervalPreset4sButton.setOnClickListener(new ScanIntervalPreset4sListener(scanIntervalTitle));

        Button scanIntervalPreset3sButton = view.findViewById(R.id.fragment_alarm_scan_interval_preset_3s);
        scanIntervalPreset3sButton.setOnClickListener(new ScanIntervalPreset3sListener(scanIntervalTitle));

        Button scanIntervalPreset2sButton = view.findViewById(R.id.fragment_alarm_scan_interval_preset_2s);
        scanIntervalPreset2sButton.setOnClickListener(new ScanIntervalPreset2sListener(scanIntervalTitle));

        Button scanIntervalPreset1sButton = view.findViewById(R.id.fragment_alarm_scan_interval_preset_1s);
        scanIntervalPreset1sButton.setOnClickListener(new ScanIntervalPreset1sListener(scanIntervalTitle));

        return view;
    }

    /**
     * Has no methods; onAttach still requires the host to implement it.
     */
    public interface OnFragmentInteractionListener {
    }
}
