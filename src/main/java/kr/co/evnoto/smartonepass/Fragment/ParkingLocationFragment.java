/*
 * Drives a parking screen that broadcasts the selected car number through AdvertiserService for a
 * limited time. When the wireless_bell preference is on, it then logs in and looks up where that
 * car is parked. Buttons open popups with fixed request codes, and onActivityResult picks the next
 * step from each code: permission settings, a new car number, the login, or the map screen.
 * Network results are relayed as Messages to messageHandler, whose what code picks the text shown
 * and whether progress is hidden. handler, carId and carList are shared by the click listeners,
 * the runnables and the message handler.
 */
package kr.co.evnoto.smartonepass.Fragment;

import app.api.AppUtil;
import app.api.HttpApi;
import app.api.PrefsStore;
import beacon.db.ShortRecord;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import kr.co.evnoto.smartonepass.ParkingLocationActivity;
import kr.co.evnoto.smartonepass.PopupActivity;
import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.SplashActivity;
import kr.co.evnoto.smartonepass.bluetooth.AdvertiserService;

public class ParkingLocationFragment extends Fragment {

    public final String tag = ParkingLocationFragment.class.getSimpleName();



    /**
     * Created in onCreateView; both network callbacks post their results here, so it must exist
     * before startScanRunnable runs.
     */
    public UpdateMassgeHandler messageHandler;
    public TextView carLabel;
    /**
     * Current car number, 1 by default. It is sent as the CARD_ID extra when advertising, passed
     * to the QR popup and matched against park-info records as a decimal string.
     */
    public int carId = 1;
    /**
     * Filled by getParkInfo on each what-0 message and cleared first, so records from an earlier
     * lookup can't match.
     */
    public ArrayList<ShortRecord> carList;

    /**
     * Posted by startAdvertising to end the broadcast. It stops the service and opens the end
     * popup under request 4392, whose OK result may chain into the login.
     */
    public final Runnable stopAdvertisingRunnable = new Runnable() {
        public void run() {
            Log.d(tag, "stop advertising");
            getActivity().stopService(new Intent(getActivity(), AdvertiserService.class));

            Intent intent1 = new Intent(getActivity(), PopupActivity.class);
            intent1.putExtra("popup_mode", 2);
            intent1.putExtra("popup_body_text", getString(R.string.text_beacon_end));
            startActivityForResult(intent1, 4392);
        }
    };

    /**
     * The login result's type becomes the Message what, so type 0 starts the park-info lookup in
     * UpdateMassgeHandler and any other type shows its text.
     */
    public final Runnable startScanRunnable = new Runnable() {
        public void run() {
            HttpApi.instance.postLogin(new HttpApi.ResultCallback() {
                @Override
                public void onResult(int messageType, String messageBody){
                    Bundle msgBundle = new Bundle();
                    msgBundle.putString("extra_message", messageBody);
                    Message msg = new Message();
                    msg.setData(msgBundle);
                    msg.what = messageType;
                    messageHandler.sendMessage(msg);
                }
            });
        }
    };

    /**
     * new Handler() binds to the looper of the thread that creates the fragment, so both delayed
     * runnables run there.
     */
    public final Handler handler = new Handler();
    public OnFragmentInteractionListener listener;

    public ParkingLocationFragment() {
    }

    /**
     * The host must implement OnFragmentInteractionListener; any other host makes attachment fail
     * with a RuntimeException.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Same check for the Activity overload. AndroidX calls it from onAttach(Context) when the host
     * is an activity, so the listener is assigned twice.
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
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
     * carList, messageHandler and carLabel are created here, so setCarId and the message handler
     * depend on this having run.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parking_location, container, false);

        final Button advertiseButton = (Button) view.findViewById(R.id.startAdvertiserButton);

        LinearLayout parkInfoLayout = (LinearLayout) view.findViewById(R.id.layoutParkInfo);

        carList = new ArrayList<>();

        messageHandler = new UpdateMassgeHandler();

        carLabel = (TextView) view.findViewById(R.id.qr_car_id);
        // carId is a field, so a re-created view shows the number chosen before rather than
        // resetting to 1.
        setCarId(carId);


        // The QR popup gets the current carId in popup_bundle; a new choice comes back through
        // request 4376.
        view.findViewById(R.id.btnQR).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PopupActivity.class);
                intent.putExtra("popup_mode", 6);
                Bundle bundle = new Bundle();
                bundle.putInt("popup_car_id", carId);
                intent.putExtra("popup_bundle", bundle);
                intent.putExtra("popup_body_text", getString(R.string.text_popup_qr_body));
                startActivityForResult(intent, 4376);
            }
        });

        advertiseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bluetooth scan, connect and advertise are runtime permissions only above Android
                // 11 (API 30), so older versions advertise at once.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {

                    // Any result other than 0 from checkPermissions opens an explanation popup
                    // instead of advertising; its OK button leads to app settings through request
                    // 4372.
                    if (SplashActivity.checkPermissions(getActivity(), new String[]{
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_ADVERTISE
                    }) != 0) {

                        Intent intent2 = new Intent(getActivity(), PopupActivity.class);
                        intent2.putExtra("popup_mode", 2);

                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                            intent2.putExtra("popup_body_text", "위치 및 근처기기 권한을 설정하지 않으면 앱 동작이 되지 않습니다.\n\n※ 위치 및 근처기기 권한은 로비폰 내 비콘 검색을 위해서만 사용되며 근처기기는 '허용' 위치는 '항상 허용'으로 하셔야 원활한 앱 사용이 가능 합니다. 또한 위치 정보를 '사용'으로 하셔야 앱이 동작합니다.");
                            intent2.putExtra("popup_cancel_button_text", "닫기");
                            intent2.putExtra("popup_sub_type", "A");
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            intent2.putExtra("popup_body_text", "위치 권한을 설정하지 않으면 앱 동작이 되지 않습니다.\n\n※ 위치 권한은 로비폰 내 비콘 검색을 위해서만 사용되며 '항상 허용'으로 하셔야 원활한 앱 사용이 가능 합니다. 또한 위치 정보를 '사용'으로 하셔야 앱이 동작합니다.");
                            intent2.putExtra("popup_cancel_button_text", "닫기");
                            intent2.putExtra("popup_sub_type", "A");
                        } else {
                            intent2.putExtra("popup_body_text", "위치 권한을 설정하지 않으면 앱 동작이 되지 않습니다.\n\n※ 위치 권한은 로비폰 내 비콘 검색을 위해서만 사용되며 '허용'으로 하셔야 원활한 앱 사용이 가능 합니다.");
                            intent2.putExtra("popup_sub_type", "B");
                        }

                        intent2.putExtra("popup_ok_button_text", "권한 설정하기");
                        startActivityForResult(intent2, 4372);
                    } else {
                        startAdvertising(ParkingLocationFragment.this, carId);
                    }
                } else {
                    startAdvertising(ParkingLocationFragment.this, carId);
                }
            }
        });

        // The park-info row opens the map screen directly, without a lookup.
        parkInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(getActivity(), ParkingLocationActivity.class));
            }
        });

        return view;
    }

    /**
     * Shows progress, starts AdvertiserService with the car number as CARD_ID and schedules
     * stopAdvertisingRunnable. The delay comes from PrefsStore.getInt with 2000 passed alongside
     * the advertising_time key. Static, so callers pass the fragment whose handler and runnable
     * are used.
     */
    public static void startAdvertising(ParkingLocationFragment fragment, int carId) {

        AppUtil.showProgress(fragment.getActivity(),null,null);

        Log.d(fragment.tag, "start advertising");
        fragment.getActivity().startService(new Intent(fragment.getActivity(), AdvertiserService.class).putExtra("CARD_ID", carId));
        fragment.handler.postDelayed(fragment.stopAdvertisingRunnable, PrefsStore.getInt(2000, "advertising_time"));
    }

    /**
     * Ids 1 through 6 map to names, e.g. 3 gives CAR-003; any other id, including 0, leaves the
     * label empty. carLabel is set only in onCreateView, so this can't run before it.
     */
    public final void setCarId(int id) {
        carId = id;

        String carName = "";
        switch (carId) {
            case 1: carName = "CAR-001"; break;
            case 2: carName = "CAR-002"; break;
            case 3: carName = "CAR-003"; break;
            case 4: carName = "CAR-004"; break;
            case 5: carName = "CAR-005"; break;
            case 6: carName = "CAR-006"; break;
        }

        carLabel.setText(carName);
    }

    /**
     * Leaving the screen ends any broadcast at once. Removing stopAdvertisingRunnable means the
     * end popup, and the login that can follow it, never start for a broadcast cut short this way.
     */
    @Override
    public final void onPause() {
        super.onPause();

        Log.d(tag, "stop advertising");
        getActivity().stopService(new Intent(getActivity(), AdvertiserService.class));
        handler.removeCallbacks(stopAdvertisingRunnable);

        // AppUtil.timer and AppUtil.dialog are static fields; cancel then purge drops the timer's
        // scheduled tasks.
        if(AppUtil.timer!= null){
            AppUtil.timer.cancel();
            AppUtil.timer.purge();
        }

        // An IllegalArgumentException from dismiss is only printed, and the reference is cleared
        // either way.
        if (AppUtil.dialog != null) {
            try {
                AppUtil.dialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            AppUtil.dialog = null;
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // A login still queued from the end popup goes with the screen: its answer would reach a
        // detached fragment.
        handler.removeCallbacks(startScanRunnable);
    }

    /**
     * Request codes: 4372 permission popup, 4376 QR popup, 4392 advertising-end popup, 4393
     * parking-location popup. Only RESULT_OK (-1) acts; RESULT_CANCELED (0) fails each OK test and
     * breaks.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 4372:
                if (resultCode < Activity.RESULT_OK) break;
                if (resultCode == Activity.RESULT_OK) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Opens this app's details page in system settings, where the permissions can
                    // be granted.
                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    getActivity().startActivity(intent);
                    break;
                }
                break;

            case 4376:
                if (resultCode < Activity.RESULT_OK) break;
                if (resultCode == Activity.RESULT_OK) {

                    // A missing popup_car_id reads as 0 from the bundle, which sets carId to 0 and
                    // leaves the label empty.
                    Bundle myBundle = data.getBundleExtra("popup_bundle");
                    if (myBundle != null) {
                        setCarId(myBundle.getInt("popup_car_id"));
                    }
                    break;
                }
                break;

            case 4392:
                if (resultCode < Activity.RESULT_OK) break;

                if (resultCode == Activity.RESULT_OK) {
                    // The login follows only when wireless_bell is stored as true, with false as
                    // the default. The progress shown here is hidden by the message handler once a
                    // nonzero message arrives.
                    boolean isWirelessBell = PrefsStore.getBoolean("wireless_bell", false);
                    if (isWirelessBell) {
                        AppUtil.showProgress(getActivity(),"","");
                        handler.postDelayed(startScanRunnable, 2000);
                    }
                }
                break;

            case 4393:
                if (resultCode < Activity.RESULT_OK) break;
                if (resultCode == Activity.RESULT_OK) {
                    getActivity().startActivity(new Intent(getActivity(), ParkingLocationActivity.class));
                }
                break;
        }

    }


    /**
     * The host must implement this to attach; it declares no methods.
     */
    public interface OnFragmentInteractionListener {

    }


    /**
     * what 0 starts the park-info lookup. Every other code shows its text through showMessage and
     * hides progress. Park-info results arrive as 30 plus their type, e.g. type 2 becomes 32.
     */
    public class UpdateMassgeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle myBundle = msg.getData();
            String messageBody = myBundle.getString("extra_message");

            switch (msg.what) {
                case 0:
                    if(carList != null){
                        carList.clear();
                    }else{
                        carList = new ArrayList<>();
                    }

                    // The lookup adds records into carList. Its callback posts its own result
                    // first, then searches the list.
                    HttpApi.instance.getParkInfo(carList, new HttpApi.ResultCallback() {
                        @Override
                        public void onResult(int messageType, String messageBody){
                            Bundle msgBundle = new Bundle();
                            msgBundle.putString("extra_message", messageBody);
                            Message msg = new Message();
                            msg.setData(msgBundle);
                            msg.what = 30 + messageType;
                            messageHandler.sendMessage(msg);

                            // The first record whose carId string equals the current number, e.g.
                            // "3" for carId 3, opens a popup with its location and ends the
                            // search. A non-empty list without a match shows nothing more.
                            if (carList != null && carList.size() > 0) {

                                for (int id = 0; id < carList.size(); id++) {
                                    if (carList.get(id).carId.equals("" + carId)) {
                                        String message = String.format(getResources().getString(R.string.text_popup_car_parking_message), carList.get(id).location);
                                        Intent intent = new Intent(getActivity(), PopupActivity.class);
                                        intent.putExtra("popup_mode", 12);
                                        intent.putExtra("popup_body_text", message);
                                        intent.putExtra("popup_body_text2", getString(R.string.text_view_on_map));
                                        startActivityForResult(intent, 4393);
                                        return;
                                    }
                                }

                            } else {
                                Intent intent1 = new Intent(getActivity(), PopupActivity.class);
                                intent1.putExtra("popup_mode", 2);
                                intent1.putExtra("popup_body_text", getString(R.string.text_park_id_empty));
                                startActivity(intent1);
                            }
                        }
                    });


                    // This extra what=30 message with empty text is sent at once, before the
                    // park-info callback. Since 30 is not 0, handling it also runs hideProgress.
                    Bundle loadingBundle = new Bundle();
                    loadingBundle.putString("extra_message", "");
                    Message loadingMsg = new Message();
                    loadingMsg.setData(loadingBundle);
                    loadingMsg.what = 30;
                    messageHandler.sendMessage(loadingMsg);

                    break;

                // The 30-range cases, like 1 to 3 and the default, all show the message text; only
                // the code differs.
                case 30:
                    AppUtil.showMessage(getActivity(), messageBody);
                    break;
                case 31:
                    AppUtil.showMessage(getActivity(), messageBody);
                    break;
                case 32:
                    AppUtil.showMessage(getActivity(), messageBody);
                    break;
                case 33:
                    AppUtil.showMessage(getActivity(), messageBody);
                    break;

                case 1:
                    AppUtil.showMessage(getActivity(), messageBody);
                    break;

                case 2:
                    AppUtil.showMessage(getActivity(), messageBody);
                    break;
                case 3:
                    AppUtil.showMessage(getActivity(), messageBody);
                    break;
                default:
                    AppUtil.showMessage(getActivity(), messageBody);
                    break;
            }

            // Progress stays up through what 0, so it lasts until a later message of the lookup
            // arrives.
            if(msg.what != 0){
                AppUtil.hideProgress();
            }
        }
    }

}
