/*
 * Shows the access screen: whether the device is registered, the user line built from
 * HttpApi.dong, ho and nickname, the nearest door beacon, and a door button with its animation.
 * onCreateView binds the views, asks the three widget providers to refresh, sets a provisional
 * layout from HttpApi's static login fields, and then runs a login. The login's result code
 * chooses between a status refresh, a message, a logout popup or a registration prompt. While the
 * fragment is resumed it is ScanService.beaconSink, so each scan update calls updateStatus. Popup
 * answers return through onActivityResult, keyed by three request codes.
 */
package kr.co.evnoto.smartonepass.Fragment;

import app.api.AppUtil;
import app.api.HttpApi;
import app.api.PrefsStore;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import beacon.db.BeaconDao;

import kr.co.evnoto.smartonepass.DeviceRegActivity;
import kr.co.evnoto.smartonepass.MainActivity;
import kr.co.evnoto.smartonepass.PopupActivity;
import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.SmartOnePassApplication;
import kr.co.evnoto.smartonepass.SplashActivity;
import kr.co.evnoto.smartonepass.bluetooth.ScanService;

import app.service.ActionRunnable;
import app.service.ScanListener;
import app.widget.DoorAreaListWidgetProvider;
import app.widget.DoorAreaOneWidgetProvider;
import app.widget.OnepassWidgetProvider;

/**
 * StatusRunnable, stopDoorAnimation and the door-button callbacks in this package read and write
 * the public view fields and the static animating flag directly. So the views must have been bound
 * by onCreateView before any of them run.
 */
public class AccessFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public final String tag = AccessFragment.class.getSimpleName();

    /**
     * Must be set before onCreateView runs, because onCreateView calls activity.getPackageName()
     * and the login callback posts through activity.runOnUiThread.
     */
    public FragmentActivity activity = null;

    /**
     * Set in onAttach. Attaching fails with a RuntimeException unless the host implements the
     * empty OnFragmentInteractionListener.
     */
    public OnFragmentInteractionListener mListener;

    public AccessFragment() {
        // Required empty public constructor
    }

    public Button registerButton;
    public Button openDoorButton;
    public FrameLayout animationLayout;
    public LinearLayout notRegisteredLayout;
    public LinearLayout registeredLayout;
    public TextView userInfoText;
    public TextView beaconText;
    public TextView beaconDetailText;
    public ImageView signalIcon1;
    public ImageView signalIcon2;
    public ImageView doorIconAnim;
    public ImageView signalIcon3;

    /**
     * Static, so every instance shares it. Mode 0 of StatusRunnable first clears it through
     * stopDoorAnimation(f, true) and then sets it true when it starts the animation. The delayed
     * mode-1 run sets it true again through stopDoorAnimation(owner, false), and onPause clears
     * it.
     */
    public static boolean animating = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_access, container, false);

        // The fields bound here are the ones StatusRunnable and stopDoorAnimation change later, so
        // no updateStatus call may run before this point.
        registerButton = (Button) rootView.findViewById(R.id.btn_register);
        openDoorButton = (Button) rootView.findViewById(R.id.btn_open_door);
        animationLayout = (FrameLayout) rootView.findViewById(R.id.layout_animation);
        notRegisteredLayout = (LinearLayout) rootView.findViewById(R.id.layout_not_registered);
        registeredLayout = (LinearLayout) rootView.findViewById(R.id.layout_registered);
        userInfoText = (TextView) rootView.findViewById(R.id.txt_user_info);
        beaconText = (TextView) rootView.findViewById(R.id.txt_door_name);
        beaconDetailText = (TextView) rootView.findViewById(R.id.txt_beacon_info);
        signalIcon1 = (ImageView) rootView.findViewById(R.id.img_signal_1);
        signalIcon2 = (ImageView) rootView.findViewById(R.id.img_signal_2);
        doorIconAnim = (ImageView) rootView.findViewById(R.id.img_door_anim);
        signalIcon3 = (ImageView) rootView.findViewById(R.id.img_signal_3);

        Intent oneWIntent = new Intent(getActivity(), DoorAreaOneWidgetProvider.class);
        Intent listWIntent = new Intent(getActivity(), DoorAreaListWidgetProvider.class);
        Intent onepassIntent = new Intent(getActivity(), OnepassWidgetProvider.class);

        // Ask every home screen widget to refresh itself
        oneWIntent.setPackage(activity.getPackageName());
        listWIntent.setPackage(activity.getPackageName());
        onepassIntent.setPackage(activity.getPackageName());

        oneWIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        listWIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        onepassIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        // Each broadcast carries the standard widget update action and, because of setPackage
        // above, is delivered only to receivers in this app.
        getActivity().sendBroadcast(oneWIntent);
        getActivity().sendBroadcast(listWIntent);
        getActivity().sendBroadcast(onepassIntent);

        // Opens registration directly, the same screen that a confirmed startup registration
        // prompt opens through onActivityResult.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DeviceRegActivity.class);
                getActivity().startActivity(intent);
            }
        });

        // Pressing the door button hides the animation and runs a second login; only a successful
        // login leads on to the open-door request in LoginCallback.
        openDoorButton.setOnClickListener(new OpenDoorClickListener(AccessFragment.this));

        // Sets the layout before the server answers. With insufficient login info only
        // notRegisteredLayout shows. Otherwise the user line is filled from HttpApi and the beacon area
        // starts empty: no door button and all signal levels 0.
        if (HttpApi.isLoginIncomplete()) {
            animationLayout.setVisibility(View.INVISIBLE);
            notRegisteredLayout.setVisibility(View.VISIBLE);
            registeredLayout.setVisibility(View.INVISIBLE);
        } else {
            animationLayout.setVisibility(View.INVISIBLE);
            notRegisteredLayout.setVisibility(View.INVISIBLE);
            registeredLayout.setVisibility(View.VISIBLE);
            // Example: with dong "101", ho "1203" and nickname "user", the text is 101, then
            // suffix_dong, a space, 1203, then suffix_ho, a space, and user. StatusRunnable builds
            // the same line.
            userInfoText.setText(HttpApi.dong + getString(R.string.suffix_dong) + " " + HttpApi.ho + getString(R.string.suffix_ho) + " " + HttpApi.nickname);
            beaconText.setText(getString(R.string.access_no_door));
            beaconDetailText.setVisibility(View.INVISIBLE);
            openDoorButton.setVisibility(View.INVISIBLE);
            signalIcon1.setImageLevel(0);
            signalIcon2.setImageLevel(0);
            signalIcon3.setImageLevel(0);
        }

        // 로그인 체크
        HttpApi.instance.postLogin(new HttpApi.ResultCallback() {
            @Override
            public void onResult(final int result, final String msg) {
                // A fresh login answers on an OkHttp thread; the views and popups below need the
                // UI thread, and an attached fragment (as in updateStatus).
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            onLoginResult(result, msg);
                        }
                    }
                });
            }

            public void onLoginResult(int result, String msg) {
                switch (result) {
                    case 0:
                        // Only queues a StatusRunnable, which redraws from the login fields and
                        // the last target beacon.
                        updateStatus(AccessFragment.this);
                        break;
                    case 1:
                        AppUtil.showMessage(getActivity(), msg);
                        break;
                    case 2:
                        AppUtil.showMessage(getActivity(), msg);
                        // The logout offer needs three things: complete login info, no access
                        // token, and a message containing this exact text. If the server wording
                        // changes, this branch is never taken.
                        if (!HttpApi.isLoginIncomplete() && HttpApi.accessToken.isEmpty() && msg.contains("장치 정보가 없습니다.")) {
                            animationLayout.setVisibility(View.INVISIBLE);
                            notRegisteredLayout.setVisibility(View.VISIBLE);
                            registeredLayout.setVisibility(View.INVISIBLE);

                            Intent intent = new Intent(getActivity(), PopupActivity.class);
                            intent.putExtra("popup_mode", 11);
                            intent.putExtra("popup_body_text", getString(R.string.access_no_device_info));
                            intent.putExtra("popup_ok_button_text", getString(R.string.access_logout_ok));
                            // The user's answer comes back to onActivityResult as
                            // ACTION_REQ_LOGOUT. Returning here skips the startup registration
                            // prompt and the log line.
                            startActivityForResult(intent, ACTION_REQ_LOGOUT);
                            return;
                        }
                        break;
                    case 3:
                        AppUtil.showMessage(getActivity(), msg);
                        break;
                    case 44:
                        // Ends silently, with no message, no startup check and no log line.
                        return;
                    case 45:
                        MainActivity mainActivity = (MainActivity) getActivity();
                        try {
                            // Action code 3 is run on MainActivity's UI thread; any exception
                            // while posting it is only printed.
                            mainActivity.runOnUiThread(new ActionRunnable(3, mainActivity));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    default:
                        break;
                }

                // startupEnabled is one-shot: the first login answer that reaches here clears it.
                // As a result the registration prompt is offered only on that answer, and only if
                // the login info is still incomplete.
                if (MainActivity.startupEnabled) {
                    MainActivity.startupEnabled = false;
                    if (HttpApi.isLoginIncomplete()) {
                        animationLayout.setVisibility(View.INVISIBLE);
                        notRegisteredLayout.setVisibility(View.VISIBLE);
                        registeredLayout.setVisibility(View.INVISIBLE);
                        Intent intent = new Intent(getActivity(), PopupActivity.class);
                        intent.putExtra("popup_mode", 3);
                        intent.putExtra("popup_body_text", getString(R.string.access_reg_prompt));
                        intent.putExtra("popup_ok_button_text", getString(R.string.access_reg_ok));
                        intent.putExtra("popup_cancel_button_text", getString(R.string.access_reg_cancel));
                        // A confirm comes back as ACTION_REQ_DEVICE_REG, which opens
                        // DeviceRegActivity.
                        startActivityForResult(intent, ACTION_REQ_DEVICE_REG);
                    }
                }

                Log.w(tag, "isValidLoginInfo : msg =  " + msg + " / expiredMin : " + HttpApi.expiredMin);
            }
        });
        return rootView;
    }


    // Request codes of the popups started from this fragment
    private static final int ACTION_REQ_RESTART = 0x1111;
    private static final int ACTION_REQ_LOGOUT = 0x1112;
    private static final int ACTION_REQ_DEVICE_REG = 0x1123;

    /**
     * Dispatches on the request code. A confirmed restart notice stops ScanService if it is
     * running, starts SplashActivity and finishes the host. The logout popup clears the in-memory
     * HttpApi login fields whatever the user answers. A confirmed registration prompt opens
     * DeviceRegActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTION_REQ_RESTART) {
            if (resultCode == Activity.RESULT_OK) {
                // Any exception while checking or stopping the service is printed, and the restart
                // still goes ahead.
                try {
                    if (AppUtil.isScanServiceRunning(getActivity())) {
                        Intent i = new Intent(getActivity(), ScanService.class);
                        getActivity().stopService(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(getActivity(), SplashActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        } else if (requestCode == ACTION_REQ_LOGOUT) {
            // clear the stored login info
            HttpApi.valleyCode = "00000000";
            HttpApi.valleyUrl = "";
            HttpApi.valleyName = "";
            HttpApi.accessToken = "";
            HttpApi.expiredMin = 0;
            HttpApi.dong = "";
            HttpApi.ho = "";
            HttpApi.nickname = "";
            HttpApi.loginTime = 0L;

            // Persistent state is reset only on confirm: PrefsStore goes back to defaults,
            // BeaconDao deletes all beacons, and the application cache is cleared. After that a
            // notice with popup_timeout 2000 is shown.
            if (resultCode == Activity.RESULT_OK) {
                PrefsStore.resetDefaults();
                BeaconDao.deleteAllBeacons();
                SmartOnePassApplication.instance.clearCache();

                Intent intent = new Intent(getActivity(), PopupActivity.class);
                intent.putExtra("popup_mode", 5);
                intent.putExtra("popup_body_text", getString(R.string.access_logout_done));
                intent.putExtra("popup_timeout", 2000);
                // Its result re-enters this method as ACTION_REQ_RESTART, which performs the
                // restart.
                startActivityForResult(intent, ACTION_REQ_RESTART);
            } else {
                // On cancel only notRegisteredLayout stays visible, as for missing login info.
                animationLayout.setVisibility(View.INVISIBLE);
                notRegisteredLayout.setVisibility(View.VISIBLE);
                registeredLayout.setVisibility(View.INVISIBLE);
            }
        } else if (requestCode == ACTION_REQ_DEVICE_REG && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(getActivity(), DeviceRegActivity.class);
            startActivity(intent);
        }
    }

    // Hides the door animation; the animation flag becomes the opposite of the argument
    public static void stopDoorAnimation(AccessFragment fragment, boolean delayed) {
        try {
            // delayed true, passed by StatusRunnable mode 0 and StopAnimationRunnable, clears
            // animating; false, passed by the delayed mode-1 run, sets it true. This assignment
            // happens before anything that can throw.
            animating = !delayed;
            fragment.doorIconAnim.setVisibility(View.GONE);
            fragment.animationLayout.setVisibility(View.INVISIBLE);
            // The cast requires the door image's background to be an AnimationDrawable. Any
            // exception in this block is caught and printed, so callers carry on.
            AnimationDrawable frameAnimation = (AnimationDrawable) fragment.doorIconAnim.getBackground();
            if (frameAnimation.isRunning()) {
                frameAnimation.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Refreshes the login and beacon state on the UI thread
    public static void updateStatus(AccessFragment fragment) {
        // Does nothing when the fragment is detached. Otherwise the redraw is queued on the UI
        // thread, so scan and network callbacks can call it from any thread.
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new StatusRunnable(fragment, 0));
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // beaconSink is static, so the most recently resumed instance replaces any earlier one.
        // Scan updates reach this fragment only between onResume and onPause, which sets the sink
        // back to null.
        ScanService.beaconSink = new ScanListener() {
            @Override
            public void onScanUpdate() {
                updateStatus(AccessFragment.this);
            }
        };
    }

    @Override
    public void onPause() {
        ScanService.beaconSink = null;
        animating = false;
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The androidx onAttach(Context) calls onAttach(Activity) when the host is an activity, so
        // both overloads run the same check.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener { }
}
