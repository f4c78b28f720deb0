/*
 * Sets up process-wide state when the process starts. It stores the application and its context in
 * static fields, opens the shared preferences, creates the beacon database helper, DAO and HTTP
 * API objects, and copies the saved login fields into static HttpApi fields. It registers a
 * receiver that opens PopupActivity with popup_mode 1 when Bluetooth is switched off, and
 * unregisters it in onTerminate. The appContext null check makes that setup run only while
 * appContext is unset. The keystore step below runs on every onCreate and creates an RSA key pair
 * under the alias "App Keystore" if none exists yet.
 */
package kr.co.evnoto.smartonepass;

import app.api.HttpApi;
import app.api.PrefsStore;

import beacon.db.BeaconDao;
import beacon.db.BeaconDbHelper;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

/**
 * @class 앱 전체 라이프사이클 관리를 위한 Application 클래스
 */
public class SmartOnePassApplication extends Application {

	public static SmartOnePassApplication instance;
	public static Context appContext;

	/**
	 * Walks the tree depth-first, but only the else branch calls delete, so a directory has its
	 * contents deleted while the directory entry itself stays. The result is false if any file
	 * deletion failed, and the walk still visits the remaining entries.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
		boolean resultOK = true;
		if(fileOrDirectory.isDirectory()) {
			String[] list = fileOrDirectory.list();
			for(int i = 0; i < list.length; i++) {
				// Checking resultOK as well keeps an earlier failure from being overwritten by a
				// later success.
				if(deleteRecursive(new File(fileOrDirectory, list[i])) == false || resultOK == false) {
					resultOK = false;
				}
			}
		} else {
			resultOK = fileOrDirectory.delete();
		}
		return resultOK;
	}

	/**
	 * The parent of the cache directory is the app's data directory, so this clears everything
	 * under it except the entry named "lib". For example, with cache, files and lib present, the
	 * first two are emptied and lib is untouched.
	 */
	public void clearCache() {
		File cacheDir = getCacheDir();
		File dataDir = new File(cacheDir.getParent());

		if(dataDir.exists()) {
			String[] fileList = dataDir.list();

			for(String fileName : fileList) {
				if(fileName.equals("lib")) {
					continue;
				}
				deleteRecursive(new File(dataDir, fileName));
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d("SmartOnePassApplication", "onCreate()");
		instance = this;

		if(appContext == null) {
			appContext = getApplicationContext();
			if(PrefsStore.preferences == null) {
				PrefsStore.preferences = appContext.getSharedPreferences("kr.co.evnoto.smartonepass", Context.MODE_PRIVATE);
			}
			// The helper is replaced each time this block runs, while the DAO and API are created
			// only when still null. It opens "ibeacon.db" at schema version 2.
			BeaconDbHelper.instance = new BeaconDbHelper(appContext, "ibeacon.db", null, 2);
			if(BeaconDao.instance == null) {
				BeaconDao.instance = new BeaconDao();
			}
			if(HttpApi.instance == null) {
				HttpApi api = new HttpApi();
				api.logTag = HttpApi.class.getSimpleName();
				HttpApi.context = appContext;
				// The device's ANDROID_ID is used as the API auth token.
				HttpApi.authToken = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
				// onCreate runs on the main thread, so this Handler posts to the main looper.
				api.handler = new Handler();
				HttpApi.instance = api;
			}

			// When no login is saved, these defaults apply: valley code "00000000", empty strings,
			// and expiredMin 0.
			HttpApi.valleyCode = PrefsStore.getString("login_valley_code", "00000000");
			HttpApi.valleyUrl = PrefsStore.getString("login_valley_url", "");
			HttpApi.valleyName = PrefsStore.getString("login_valley_name", "");
			HttpApi.accessToken = PrefsStore.getString("login_access_token", "");
			HttpApi.expiredMin = PrefsStore.getInt(0, "login_expired_min");
			HttpApi.dong = PrefsStore.getString("login_valley_dong", "");
			HttpApi.ho = PrefsStore.getString("login_valley_ho", "");
			HttpApi.nickname = PrefsStore.getString("login_nickname", "");
			SharedPreferences prefs = PrefsStore.preferences;
			// Read straight from the preferences, with a null guard, and 0 when absent.
			HttpApi.loginTime = prefs != null ? prefs.getLong("login_start_time", 0L) : 0L;

			IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			// From Android S on, RECEIVER_NOT_EXPORTED is passed so other apps cannot send
			// broadcasts to this receiver.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
				this.registerReceiver(bluetoothStateReceiver, bluetoothFilter);
			} else {
				this.registerReceiver(bluetoothStateReceiver, bluetoothFilter, Context.RECEIVER_NOT_EXPORTED);
			}
		}

		// 키스토어 생성
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			// The AndroidKeyStore must be loaded with a null parameter before aliases can be
			// queried.
			keyStore.load(null);

			// 키 스토어 화긴
			if(!keyStore.containsAlias("App Keystore")) {

				// 개인키 유효기간 설정 :: 날짜 형식
				Calendar start = Calendar.getInstance();
				Calendar end = Calendar.getInstance();
				// The certificate is valid for one year from now.
				end.add(Calendar.YEAR, 1);

				// 개인키 설정
				KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this)
					.setAlias("App Keystore")
					.setSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
					.setSerialNumber(BigInteger.ONE)
					.setStartDate(start.getTime())
					.setEndDate(end.getTime())
					.build();

				// 키페어 생성
				KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
				keyPairGenerator.initialize(spec);
				keyPairGenerator.generateKeyPair();

				Log.d("KeyStoreClass", "Create key store!!!!");
			}
			else {
				Log.d("KeyStoreClass", "Exist key store!!!!");
			}
		}
		catch(Exception e) {
			// Any keystore failure is only logged, and startup goes on without the key.
			Log.e("KeyStoreClass", Log.getStackTraceString(e));
		}
	}
	
	@Override
	public void onTerminate() {
		unregisterReceiver(bluetoothStateReceiver);

		super.onTerminate();
	}

	public final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts with any other action are ignored.
			if(!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) return;

			// A missing extra yields ERROR, which matches no case and does nothing.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

			switch(state) {
			case BluetoothAdapter.STATE_OFF: {
				Intent popupIntent = new Intent(context, PopupActivity.class);
				popupIntent.putExtra("popup_mode", 1);
				// NEW_TASK is required because the popup is started from the application context,
				// not from an activity.
				popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(popupIntent);
			}
			break;
			}
		}
	};
}
