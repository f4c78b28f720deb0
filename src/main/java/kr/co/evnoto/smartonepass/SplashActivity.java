/*
 * Splash screen that gates entry to the app. onCreate shows a popup that ends the process if
 * AppUtil reports a rooted device or an invalid app; otherwise it attaches AppUpdateCallback
 * listeners to the update check. prepareSession, reached when request 1201 returns RESULT_OK,
 * picks the permission list for the SDK level, clears the stored login, and either shows the
 * policy popup or schedules proceedRunnable. proceedRunnable uses the result code of
 * checkPermissions to start ScanService and the next screen, or to route the user to settings or a
 * permission popup. Popup results come back through onActivityResult, keyed by request code, and
 * popupShowing stops the policy step from being started again while a popup is open.
 */
package kr.co.evnoto.smartonepass;

import app.api.AppUtil;
import app.api.HttpApi;
import app.api.PrefsStore;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import kr.co.evnoto.smartonepass.bluetooth.ScanService;

public class SplashActivity extends AppCompatActivity {

	public static Context context;

	/**
	 * This is a static array that prepareSession replaces on SDK 29 and above. Below 29 the two
	 * location permissions stay.
	 */
	public static String[] permissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	public final Handler handler = new Handler();
	public AppUpdateManager appUpdateManager;

	/**
	 * Set while a popup owned by this flow is open. The policy-or-proceed step in prepareSession
	 * and onRestart is skipped while it is true.
	 */
	public boolean popupShowing = false;

	/**
	 * Returns 0 when all permissions are granted and location services are on. It returns 4 when
	 * all are granted but location is off. It stops at the first denied permission and returns 2
	 * for BLUETOOTH_SCAN on SDK above 30, or for background location on SDK 29–30 with location
	 * on, and 1 otherwise. For example, on SDK 33 a denied POST_NOTIFICATIONS is checked first and
	 * yields 1, even if BLUETOOTH_SCAN is also denied.
	 */
	public static int checkPermissions(Context context, String... permissions) {
		boolean permisssionsGranted = true;
		int permStatusCheck = 0;

		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		for(String perm : permissions) {
			Log.e("SplashActivity", "permission : " + perm);

			permisssionsGranted = ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED;

			if(!permisssionsGranted) {

				if(Build.VERSION.SDK_INT > 30) {
					if(perm.equals(Manifest.permission.BLUETOOTH_SCAN)) {
						permStatusCheck = 2;
					}
					else {
						permStatusCheck = 1;
					}
				}else {
					if(Build.VERSION.SDK_INT >= 29) {
						if(perm.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
							if(locationManager.isLocationEnabled()) {
								permStatusCheck = 2;
							} else {
								permStatusCheck = 1;
							}
						} else {
							permStatusCheck = 1;
						}
					} else {
						permStatusCheck = 1;
					}
				}

				break;
			}
		}

		// Location services are checked only when no permission is missing.
		if(permStatusCheck == 0 && !locationManager.isLocationEnabled()) {
			permStatusCheck = 4;
		}

		return permStatusCheck;
	}

	public final Runnable proceedRunnable = new Runnable() {
		@Override
		public void run() {
			// Dispatches on the code from checkPermissions. 0 opens the next screen, 4 opens the
			// location source settings, 1 opens popup mode 10 whose result asks for the
			// permissions, and 2 opens the explanation popup.
			if(SplashActivity.checkPermissions(SplashActivity.this, permissions) == 0) {
				startNextScreen();
			} else {
				if(SplashActivity.checkPermissions(SplashActivity.this, permissions) == 0) {
					startNextScreen();
				} else {
					if(SplashActivity.checkPermissions(SplashActivity.this, permissions) == 4) {
						Toast.makeText(SplashActivity.this, "위치 권한을 사용해주세요", Toast.LENGTH_SHORT).show();
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					} else {
						if(SplashActivity.checkPermissions(SplashActivity.this, permissions) == 1) {
							Intent intent = new Intent(SplashActivity.context, PopupActivity.class);
							intent.putExtra("popup_mode", 10);
							SplashActivity.this.startActivityForResult(intent, 4389);
						} else {
							if(SplashActivity.checkPermissions(SplashActivity.this, permissions) == 2) {
								SplashActivity.this.showLocationPermissionPopup();
							}
						}
					}
				}
			}
		}
	};

	public void startNextScreen() {
		BluetoothAdapter bluetoothAdapter = ScanService.bluetoothAdapter;
		Log.w("SplashActivity", "Start ScanService");
		// ScanService is started as a foreground service before this activity finishes.
		startForegroundService(new Intent(SplashActivity.this, ScanService.class));

		// The key name is used as written. With no saved value the default is true, so
		// HelpActivity is shown instead of MainActivity.
		if(PrefsStore.getBoolean("shwo_smart_guide", true)) {
			startActivity(new Intent(SplashActivity.context, HelpActivity.class));
			finish();
		} else {
			startActivity(new Intent(SplashActivity.context, MainActivity.class));
			finish();
		}
	}

	public void prepareSession() {
		int version = Build.VERSION.SDK_INT;

		Log.e("SplashActivity", "mainRun Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT);

		// The lists grow by SDK level: 31+ adds the Bluetooth permissions, and 33+ also adds
		// notifications.
		if(version >= 33) {
			permissions = new String[] {
				Manifest.permission.POST_NOTIFICATIONS,
				Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_ADVERTISE,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION
			};
		} else {
			if(version >= 31) {
				permissions = new String[] {
					Manifest.permission.BLUETOOTH_SCAN,
					Manifest.permission.BLUETOOTH_CONNECT,
					Manifest.permission.BLUETOOTH_ADVERTISE,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_BACKGROUND_LOCATION
				};
			} else {
				if(version >= 29) {
					permissions = new String[] {
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.ACCESS_BACKGROUND_LOCATION,
						Manifest.permission.ACTIVITY_RECOGNITION,
					};
				}
			}
		}

		// 로그인 정보 초기화
		PrefsStore.putString("login_access_token", "");
		PrefsStore.putInt(0, "login_expired_min");
		PrefsStore.setLoginStartTime(0L);
		// The in-memory copies that the Application loaded at startup are reset too, so the
		// session starts logged out.
		HttpApi.accessToken = "";
		HttpApi.expiredMin = 0;
		HttpApi.loginTime = 0L;

		if(!popupShowing) {
			if(!PrefsStore.getBoolean("accept_policies", false)) {
				popupShowing = true;

				Intent intent = new Intent(SplashActivity.this, PopupActivity.class);
				intent.putExtra("popup_mode", 7);
				SplashActivity.this.startActivityForResult(intent, 4385);
			} else {
				// Waits 2000 ms before checking permissions.
				handler.postDelayed(proceedRunnable, 2000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each resume fetches the update info again and passes mode 0 to the callback.
		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new AppUpdateCallback(this, 0));
	}

	@Override
	public void onRestart() {
		super.onRestart();

		// Repeats the root and validity checks, then the policy-or-proceed step from
		// prepareSession, without clearing the login.
		if(!AppUtil.isRooted(this) && AppUtil.isAppValid(this)) {
			if(!popupShowing) {
				if(!PrefsStore.getBoolean("accept_policies", false)) {
					popupShowing = true;

					Intent intent = new Intent(SplashActivity.this, PopupActivity.class);
					intent.putExtra("popup_mode", 7);
					SplashActivity.this.startActivityForResult(intent, 4385);
				} else {
					handler.postDelayed(proceedRunnable, 2000L);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Forces light mode before super.onCreate so the theme takes effect when the activity is
		// created.
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// The static context is used to build later intents, including from the static helpers.
		context = getApplicationContext();

		// 업데이트 매니저 컴포넌트를 한 번만 생성
		Context applicationContext = getApplicationContext();

		appUpdateManager = AppUpdateManagerFactory.create(applicationContext);
		// The update task is fetched once. Its listeners, mode 2 on success and 3 on failure, are
		// attached only when both integrity checks pass.
		Task appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

		if(AppUtil.isRooted(this)) {
			Intent intent = new Intent(SplashActivity.this, PopupActivity.class);
			intent.putExtra("popup_mode", 2);
			intent.putExtra("popup_body_text", "루팅된 단말기입니다. 앱을 종료합니다.");
			intent.putExtra("popup_ok_button_text", getString(R.string.txt_confirm));
			// Request 4391 finishes the activity and kills the process once the popup returns.
			SplashActivity.this.startActivityForResult(intent, 4391);
		} else {
			if(!AppUtil.isAppValid(this)) {
				Intent intent = new Intent(SplashActivity.this, PopupActivity.class);
				intent.putExtra("popup_mode", 2);
				intent.putExtra("popup_body_text", "위변조 된 앱 입니다. 앱을 종료합니다.");
				intent.putExtra("popup_ok_button_text", getString(R.string.txt_confirm));
				SplashActivity.this.startActivityForResult(intent, 4391);
			} else {
				Log.e("SBS", "버전 테스트 시작!1.9.1");
				appUpdateInfoTask.addOnSuccessListener(new AppUpdateCallback(this, 2));
				appUpdateInfoTask.addOnFailureListener(new AppUpdateCallback(this, 3));
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only code 1 is handled, which is the request issued after popup 4389.
		if(requestCode != 1) {
			return;
		}

		boolean checkPermissions = true;

		for(int i = 0; i < permissions.length; ++i) {
			// A grant result of 0 is PERMISSION_GRANTED. Only the location, background location
			// (29+) and BLUETOOTH_SCAN (above 30) results are checked, so other denials do not
			// block the next screen.
			if(permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[i] != 0) {
				checkPermissions = false;
			} else if(permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION) && grantResults[i] != 0) {
				checkPermissions = false;
			} else if(Build.VERSION.SDK_INT >= 29 && permissions[i].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && grantResults[i] != 0) {
				checkPermissions = false;
			} else if(Build.VERSION.SDK_INT > 30 && permissions[i].equals(Manifest.permission.BLUETOOTH_SCAN) && grantResults[i] != 0) {
				checkPermissions = false;
			}
		}

		if(checkPermissions) {
			this.startNextScreen();
		} else {
			this.showLocationPermissionPopup();
		}
	}

	/**
	 * On SDK 29 and above the popup gets sub type "A" and a close button. Below 29 it gets sub
	 * type "B" and no cancel text.
	 */
	public void showLocationPermissionPopup() {
		popupShowing = true;

		Intent intent = new Intent(SplashActivity.context, PopupActivity.class);
		intent.putExtra("popup_mode", 2);

		if(Build.VERSION.SDK_INT > 30) {
			intent.putExtra("popup_body_text", "위치 및 근처기기 권한을 설정하지 않으면 앱 동작이 되지 않습니다.\n\n" +
				"※ 위치 및 근처기기 권한은 로비폰 내 비콘 검색을 위해서만 사용되며 근처기기는 '허용' 위치는 '항상 허용'으로 하셔야 원활한 앱 사용이 가능 합니다. 또한 위치 정보를 '사용'으로 하셔야 앱이 동작합니다.");
			intent.putExtra("popup_cancel_button_text", "닫기");
			intent.putExtra("popup_sub_type", "A");
		} else {
			if(Build.VERSION.SDK_INT >= 29) {
				intent.putExtra("popup_body_text", "위치 권한을 설정하지 않으면 앱 동작이 되지 않습니다.\n\n" +
					"※ 위치 권한은 로비폰 내 비콘 검색을 위해서만 사용되며 '항상 허용'으로 하셔야 원활한 앱 사용이 가능 합니다. 또한 위치 정보를 '사용'으로 하셔야 앱이 동작합니다.");
				intent.putExtra("popup_cancel_button_text", "닫기");
				intent.putExtra("popup_sub_type", "A");
			} else {
				intent.putExtra("popup_body_text", "위치 권한을 설정하지 않으면 앱 동작이 되지 않습니다.\n\n" +
					"※ 위치 권한은 로비폰 내 비콘 검색을 위해서만 사용되며 '허용'으로 하셔야 원활한 앱 사용이 가능 합니다.");
				intent.putExtra("popup_sub_type", "B");
			}
		}

		intent.putExtra("popup_ok_button_text", "권한 설정하기");

		SplashActivity.this.startActivityForResult(intent, 4372);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch(requestCode) {
		case 1201: {
			if(resultCode != Activity.RESULT_OK) {
				AppUtil.showMessage(SplashActivity.this, getString(R.string.txt_update_failed));
				// Shows the failure message and checks for updates again with mode 1.
				appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new AppUpdateCallback(this, 1));
			} else {
				prepareSession();
			}
		}
		break;
		case 4391: {
			finish();
			// Ends the whole process, not just this activity.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		break;
		case 4385: {
			// Once the policy is accepted, the flag is cleared and the permission check runs after
			// 2 s. Otherwise a timed popup (mode 5, 2000) is shown, and its result 4386 closes the
			// activity.
			if(PrefsStore.getBoolean("accept_policies", false)) {
				popupShowing = false;
				handler.postDelayed(proceedRunnable, 2000L);
			} else {
				Intent popupIntent = new Intent(this, PopupActivity.class);
				popupIntent.putExtra("popup_mode", 5);
				popupIntent.putExtra("popup_body_text", getString(R.string.info_reject_privacy));
				popupIntent.putExtra("popup_timeout", 2000);
				this.startActivityForResult(popupIntent, 4386);
			}
		}
		break;
		case 4371: {
			// Runs the permission check again after 1.5 s.
			handler.postDelayed(proceedRunnable, 1500L);
		}
		break;
		case 4386: {
			popupShowing = false;
			finish();
		}
		break;
		case 4389: {
			// Request code 1 matches the handler in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, SplashActivity.permissions, 1);
		}
		break;
		case 4372: {
			// On OK, the location settings open if location is off, then the app details settings
			// are started on top. On cancel, a toast is shown and the next screen starts anyway.
			if(resultCode == Activity.RESULT_OK) {
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if(!locationManager.isLocationEnabled()) {
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
				popupShowing = false;
				Intent appDetailSettings = new Intent();
				appDetailSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				appDetailSettings.setData(Uri.fromParts("package", getPackageName(), null));
				startActivity(appDetailSettings);
			} else {
				Toast.makeText(SplashActivity.this, "위치 권한을 '항상 허용' 으로 설정하셔야 앱 동작이 원활합니다.", Toast.LENGTH_LONG).show();
				this.startNextScreen();
			}
		}
		break;
		}
	}
}
