package kr.co.evnoto.smartonepass;

import android.util.Log;

import app.api.AppUtil;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Callback for an app update info request. mode picks the check: 0 resumes an update already in
 * progress, 1 checks for a flexible update, and any other value checks for an immediate update.
 */
public final class AppUpdateCallback implements OnSuccessListener, OnFailureListener {

    public final int mode;
    public final SplashActivity activity;

    public AppUpdateCallback(SplashActivity act, int _mode) {
        this.mode = _mode;
        this.activity = act;
    }

    @Override
    public void onSuccess(Object result) {
        // appUpdateInfo : 현재 설치된 SW 와 구글스토어의 버전 정보를 포함하고 있다.
        AppUpdateInfo appUpdateInfo = (AppUpdateInfo) result;
        switch (mode) {
            case 0: {
                // 진행 중인 업데이트가 있으면 이어서 진행
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    AppUtil.showToast(activity, activity.getString(R.string.txt_update_in_progress));
                    // An exception here is printed and swallowed. Modes 0 and 1 then do nothing
                    // more, so the screen stays where it is.
                    try {
                        activity.appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, 1201);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 1: {
                // 유연한 업데이트가 가능하면 업데이트 시작
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    try {
                        activity.appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, 1201);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            // Only this branch and onFailure call prepareSession. Modes 0 and 1 never move on
            // to the next screen, whatever the result.
            default: {
                // 즉시 업데이트가 가능하면 업데이트 시작, 아니면 다음 화면으로 진행
                Log.e("SBS", "appUpdateInfo.updateAvailability() : " + appUpdateInfo.updateAvailability());
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    Log.e("SBS", "11");
                    // If this call throws, the app goes on to prepareSession as without an update.
                    try {
                        activity.appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, 1201);
                    } catch (Exception e) {
                        e.printStackTrace();
                        activity.prepareSession();
                    }
                } else {
                    Log.e("SBS", "22");
                    activity.prepareSession();
                }
                break;
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        activity.prepareSession();
    }
}
