/*
 * Fragment for the app information section: it shows the installed version name, the registration
 * time stored under reg_date_time and, once a background scrape of the Play Store page finishes,
 * the store version when it differs from the installed one. Its logout button opens a confirmation
 * popup, and on OK the results chain into a second, timed popup; only after that one returns OK is
 * the scan service stopped and the splash screen started. Logging out clears the static login
 * fields in HttpApi, the preferences, every stored beacon and the application cache. The hosting
 * activity must implement OnFragmentInteractionListener or attaching throws.
 */
package kr.co.evnoto.smartonepass.Fragment;

import app.api.AppUtil;
import app.api.HttpApi;
import app.api.PrefsStore;
import beacon.db.BeaconDao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kr.co.evnoto.smartonepass.DeviceRegActivity;
import kr.co.evnoto.smartonepass.PopupActivity;
import kr.co.evnoto.smartonepass.R;
import kr.co.evnoto.smartonepass.SmartOnePassApplication;
import kr.co.evnoto.smartonepass.SplashActivity;
import kr.co.evnoto.smartonepass.bluetooth.ScanService;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AppFragment extends Fragment {

    public final String TAG = AppFragment.class.getSimpleName();

    /**
     * Installed version name; set to an empty string when the package lookup fails, which
     * onPostExecute treats as "do not compare".
     */
    public String versionName;
    /**
     * Kept as a field so GetVersionCode.onPostExecute can reach it after onCreateView has
     * returned; it is made visible only when a differing store version arrives.
     */
    public TextView storeVersionView;
    public TextView regDateView;

    // ---------------------------------------------------------------------------------------
    // region Constructions
    public AppFragment() {

    }
    // endregion

    // ---------------------------------------------------------------------------------------
    // region Activity Lifecycles
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String param1 = getArguments().getString("param1");
            String param2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app, container, false);

        Button btnLogout = view.findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PopupActivity.class);

                // Popup mode 3 with OK and cancel texts; the answer comes back in onActivityResult
                // under request code 4370.
                intent.putExtra("popup_mode", 3);
                intent.putExtra("popup_body_text", getString(R.string.logout_confirm));
                intent.putExtra("popup_ok_button_text", getString(R.string.logout_ok));
                intent.putExtra("popup_cancel_button_text", getString(R.string.logout_cancel));

                startActivityForResult(intent, 4370);
            }
        });

        // getPackageInfo throws NameNotFoundException for an unknown package; the version text is
        // then left untouched and versionName becomes empty.
        try {
            PackageManager pm = getActivity().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
            this.versionName = pi.versionName;

            TextView versionView = view.findViewById(R.id.tv_appver);
            String version_text = getString(R.string.app_version_prefix) + versionName;
            versionView.setText(version_text);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            this.versionName = "";
        }

        this.storeVersionView = view.findViewById(R.id.tv_storever);
        this.regDateView = view.findViewById(R.id.tv_reg_date);

        // The registration line is only filled in when a time has been stored; an empty preference
        // leaves the layout's own text.
        String reg_date = PrefsStore.getString("reg_date_time", "");
        if (!reg_date.isEmpty()) {
            regDateView.setText("월패드 인증 : " + reg_date);
        }

        // Starts the Play Store lookup on an AsyncTask; its result is applied in onPostExecute on
        // the main thread.
        new GetVersionCode().execute();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads enforce the same rule, so attaching to a host without the
        // listener interface fails at once with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 로그아웃 확인
            case 4370:
                // Confirmed logout: reset HttpApi's static session fields, then the persisted
                // preferences, every stored beacon and the application cache, and only then open
                // the completion popup.
                if (resultCode == Activity.RESULT_OK) {

                    // 로그인 정보 초기화
                    HttpApi.valleyCode = "00000000";
                    HttpApi.valleyUrl = "";
                    HttpApi.valleyName = "";
                    HttpApi.accessToken = "";
                    HttpApi.expiredMin = 0;
                    HttpApi.dong = "";
                    HttpApi.ho = "";
                    HttpApi.nickname = "";
                    HttpApi.loginTime = 0L;

                    PrefsStore.resetDefaults();
                    BeaconDao.deleteAllBeacons();
                    SmartOnePassApplication.instance.clearCache();

                    Intent intent = new Intent(getActivity(), PopupActivity.class);

                    // Mode 5 with a timeout value of 2000; this popup's OK result under request
                    // code 4369 drives the final step.
                    intent.putExtra("popup_mode", 5);
                    intent.putExtra("popup_body_text", getString(R.string.logout_done));
                    intent.putExtra("popup_timeout", 2000);

                    startActivityForResult(intent, 4369);
                }
                break;

            // 로그아웃 완료
            case 4369:
                    if (resultCode == Activity.RESULT_OK) {
                        // 스캔 중단
                        try {
                            if (AppUtil.isScanServiceRunning(getActivity())) {
                                Intent scanIntent = new Intent(getActivity(), ScanService.class);
                                getActivity().stopService(scanIntent);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // 첫 화면으로 이동
                        Intent splashIntent = new Intent(getActivity(), SplashActivity.class);
                        startActivity(splashIntent);

                        getActivity().finish();
                    }
                break;

            // 새 기기 등록
            case 4387:
                if (resultCode == Activity.RESULT_OK) {
                    Intent intent = new Intent(this.getActivity(), DeviceRegActivity.class);
                    startActivity(intent);
                }
                break;
        }

    }

    // endregion

    // ---------------------------------------------------------------------------------------
    // region Interactions
    public OnFragmentInteractionListener listener;

    public interface OnFragmentInteractionListener {
    }

    /**
     * 앱 버전 가져오기
     */
    public class GetVersionCode extends AsyncTask<Void, String, String> {

        @Override
        public String doInBackground(Void... voids) {

            String versionStr = null;
            try {
                // Fetches the app's public Play Store page and keeps the trimmed text of the
                // element at index 6 among those with class htlgb; any exception, network or
                // parse, is swallowed and null is returned.
                Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())
                        .get();
                Elements versionElements = doc.select(".htlgb").eq(6);
                // eq narrows the selection to at most one element, so the loop runs zero or one
                // time; with no match versionStr stays null.
                for (Element subElement : versionElements) {

                    versionStr = subElement.text().trim();
                }

            } catch (Exception ignored) {
            }

            return versionStr;
        }

        @Override
        public void onPostExecute(String storeVersion) {
            // The store version is shown only when both versions are known and differ as strings,
            // e.g. installed 1.0.3 against store 1.0.4; equal strings or a failed lookup leave the
            // view unchanged.
            super.onPostExecute(storeVersion);
            // 현재 버전과 스토어 버전 비교
            if (!versionName.isEmpty() && storeVersion != null && !storeVersion.isEmpty() && !versionName.equals(storeVersion)) {
                // The view's context: the fragment may be detached (another section chosen) by now.
                String msg = storeVersionView.getContext().getString(R.string.store_version_prefix) + storeVersion;
                storeVersionView.setText(msg);
                storeVersionView.setVisibility(View.VISIBLE);
            }

            Log.w(TAG, "Current version " + versionName + " / playstore version " + storeVersion);
        }
    }

    // endregion
}
