/*
 * Runs a test screen for beacon scanning. onCreate asks for coarse location permission, checks
 * Bluetooth, fills the list from BeaconDao and broadcasts an intent inside this package. Between
 * onResume and onPause, a ScanListener stored in ScanService.beaconSink posts a
 * BeaconStatusUpdater to the main thread on each scan update. Button clicks show or hide two
 * panels, save scan tuning values to PrefsStore, or check a typed beacon and insert it into the
 * local database. BeaconAdapter holds the rows shown in the ListView; reloadBeacons refills it
 * from BeaconDao, and each row's delete button removes its database row and reloads the list.
 */
package kr.co.evnoto.smartonepass;

import app.api.PrefsStore;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Pattern;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.api.AppUtil;
import app.service.ScanListener;
import beacon.db.BeaconDao;
import beacon.db.BeaconDbHelper;

import kr.co.evnoto.smartonepass.bluetooth.Beacon;
import kr.co.evnoto.smartonepass.bluetooth.ScanService;

public class TestBeaconActivity extends AppCompatActivity implements
        View.OnClickListener {

    public static final int ZERO = 0;

    public final String TAG = "MainActivity";

    /**
     * Created in onCreate before the first reloadBeacons call. reloadBeacons and the row delete
     * buttons refill its list in place.
     */
    public BeaconAdapter adapter;

    @Override
    public final void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_beacon);


        AppUtil.setupRootView(TestBeaconActivity.this, findViewById(R.id.mView_main));


        // The permission request is asynchronous, so onCreate continues without waiting for the
        // user's answer.
        ActivityCompat.requestPermissions(TestBeaconActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);


        // Initializes a Bluetooth adapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "블루투스를 지원하지 않는 장치입니다.", Toast.LENGTH_SHORT).show();
            finish();
        } else if (!mBluetoothAdapter.isEnabled()) {
            // Started with startActivity rather than for a result, so the system enable dialog's
            // outcome never comes back here and setup continues at once.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
        }

        // The adapter must be assigned before reloadBeacons, which reads adapter.beacons straight
        // away.
        adapter = new BeaconAdapter();
        ((ListView) findViewById(R.id.listview_beacons)).setAdapter(adapter);
        reloadBeacons();

        final String action = "kr.co.evnoto.smartonepass.RECEIVER_START_RESEND_SERVICE";
        Intent newaction = new Intent(action);
        // setPackage limits delivery to receivers in this app's own package.
        newaction.setPackage(getPackageName());
        sendBroadcast(newaction);
    }

    @Override
    public final void onResume () {
        super.onResume();
        // The service reports through a static field, so only the screen that last resumed
        // receives callbacks. The update is posted with runOnUiThread so it runs on the main
        // thread whatever thread calls onScanUpdate.
        ScanService.beaconSink = new ScanListener() {
            @Override
            public final void onScanUpdate() {
                runOnUiThread(new BeaconStatusUpdater(TestBeaconActivity.this));
            }
        };
    }

    @Override
    public final void onPause () {
        super.onPause();
        // Clearing the sink means a paused screen gets no scan callbacks; onResume installs a
        // fresh listener each time the screen returns.
        ScanService.beaconSink = null;
    }


    /**
     * Refills the adapter's list in place, so the ListView keeps the same list object. For
     * example, if BeaconDao returns 3 beacons, the list ends with exactly those 3.
     */
    public final void reloadBeacons () {
        if (adapter.beacons != null)
            adapter.beacons.clear();
        else
            adapter.beacons = new ArrayList<Beacon>();

        ArrayList<Beacon> beacons = BeaconDao.getAllBeacons();
        // With an empty result the list stays cleared, and notifyDataSetChanged still runs, so
        // rows removed from the database disappear from the screen.
        if(beacons.size() > 0) {
            for (Beacon b : beacons) {
                adapter.beacons.add(b);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void onClick (View view) {
        switch (view.getId()) {
            case R.id.mButton_insertCustomSetting: {
                String slow = ((EditText) findViewById(R.id.mEditText_scanTime1)).getText().toString();
                // The values are stored one at a time. If a later field fails to parse (empty or
                // not a number), the keys saved before it keep their new values and the rest keep
                // their old ones; the parameter toast shows and the panel stays open.
                try {
                    // slow was read before the try block; it is the first value parsed and stored.
                    PrefsStore.putInt(Integer.valueOf(slow), "restart_scan_slow_time");
                    int fast = Integer.valueOf(((EditText) findViewById(R.id.mEditText_scanTime2)).getText().toString());
                    PrefsStore.putInt(fast, "restart_scan_fast_time");
                    int rssiNear = Integer.valueOf(((EditText) findViewById(R.id.mEditText_rssiNear)).getText().toString());
                    PrefsStore.putInt(rssiNear, "rssi_near");
                    int notScanTime = Integer.valueOf(((EditText) findViewById(R.id.mEditText_notScanTime)).getText().toString());
                    PrefsStore.putInt(notScanTime, "not_scan_time");
                    int expire_time = Integer.valueOf(((EditText) findViewById(R.id.mEditText_expiredTime)).getText().toString());
                    PrefsStore.putInt(expire_time, "expire_time");
                    int scanning_time = Integer.valueOf(((EditText) findViewById(R.id.mEditText_scanningTime)).getText().toString());
                    PrefsStore.putInt(scanning_time, "scanning_time");
                    int retry_open_door_time = Integer.valueOf(((EditText) findViewById(R.id.mEditText_retryOpenDoorTime)).getText().toString());
                    PrefsStore.putInt(retry_open_door_time, "retry_open_door_time");
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "파라미터 값이 옳바르지 않습니다.", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Reached only when all seven numbers parsed, because the catch breaks out of the
                // case first.
                String test_udid = ((EditText) findViewById(R.id.mEditText_udid)).getText().toString();
                PrefsStore.putString("test_udid", test_udid);

                // Saving the settings also overwrites the stored login. The code becomes
                // "00000000", the other text fields become empty, and the expiry and login start
                // time become 0.
                PrefsStore.putString("login_valley_code", "00000000");
                PrefsStore.putString("login_valley_name", "");
                PrefsStore.putString("login_valley_url", "");
                PrefsStore.putString("login_valley_dong", "");
                PrefsStore.putString("login_valley_ho", "");
                PrefsStore.putString("login_nickname", "");
                PrefsStore.putString("login_access_token", "");
                PrefsStore.putInt(0, "login_expired_min");
                PrefsStore.setLoginStartTime(0L);
                // The panel is hidden only after a successful save.
                findViewById(R.id.mView_customSetting).setVisibility(View.GONE);
                Toast.makeText(this, "설정값이 저장 되었습니다.", Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.mButton_changeCustomSettingVisibility: {
                // The same button both opens and closes the panel. Opening reloads every field
                // from PrefsStore, so edits that were never saved are lost.
                boolean isVisibilityCustomSetting = findViewById(R.id.mView_customSetting).getVisibility() == View.VISIBLE;

                if (isVisibilityCustomSetting) {
                    findViewById(R.id.mView_customSetting).setVisibility(View.GONE);
                } else {
                    // The first argument is the value used when the key was never stored. For
                    // example, a fresh install shows 1000, 2000, -90, 3000, 3000, 3000 and 121000.
                    int startScanTime = PrefsStore.getInt(1000, "restart_scan_slow_time");
                    ((EditText) findViewById(R.id.mEditText_scanTime1)).setText(String.valueOf(startScanTime));
                    int restartScanTime = PrefsStore.getInt(2000, "restart_scan_fast_time");
                    ((EditText) findViewById(R.id.mEditText_scanTime2)).setText(String.valueOf(restartScanTime));
                    int rssiNear = PrefsStore.getInt(-90, "rssi_near");
                    ((EditText) findViewById(R.id.mEditText_rssiNear)).setText(String.valueOf(rssiNear));
                    int notScanTime = PrefsStore.getInt(3000, "not_scan_time");
                    ((EditText) findViewById(R.id.mEditText_notScanTime)).setText(String.valueOf(notScanTime));
                    int expiredTime = PrefsStore.getInt(3000, "expire_time");
                    ((EditText) findViewById(R.id.mEditText_expiredTime)).setText(String.valueOf(expiredTime));
                    int scanningTime = PrefsStore.getInt(3000, "scanning_time");
                    ((EditText) findViewById(R.id.mEditText_scanningTime)).setText(String.valueOf(scanningTime));

                    int retry_open_door_time = PrefsStore.getInt(121000, "retry_open_door_time");
                    ((EditText) findViewById(R.id.mEditText_retryOpenDoorTime)).setText(String.valueOf(retry_open_door_time));

                    // Unlike getInt, getString takes the key first and the default second.
                    String test_udid = PrefsStore.getString("test_udid", "6e06edb170d0e5e8");
                    ((EditText) findViewById(R.id.mEditText_udid)).setText(test_udid);

                    findViewById(R.id.mView_customSetting).setVisibility(View.VISIBLE);
                }
                break;
            }
            case R.id.mButton_changeBeaconSettingVisibility: {
                // The panel and the insert button are toggled together, so the insert button is
                // visible only while the panel is open.
                boolean isVisibilityBeaconSetting = findViewById(R.id.mView_beaconSetting).getVisibility() == View.VISIBLE;

                if (isVisibilityBeaconSetting) {
                    findViewById(R.id.mView_beaconSetting).setVisibility(View.GONE);
                    findViewById(R.id.mButton_insertBeacon).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.mView_beaconSetting).setVisibility(View.VISIBLE);
                    findViewById(R.id.mButton_insertBeacon).setVisibility(View.VISIBLE);
                }
                break;
            }
            case R.id.mButton_insertBeacon: {
                boolean isValidBeaconUuid = false;
                boolean isValidMajor = false;
                boolean isValidMinor = false;

                // Each part is parsed as a decimal int and then zero-padded, so "42" becomes
                // "00000042". Padding never truncates: 123456789 stays nine characters, and -5
                // with %04d becomes "-005". Either one then fails the pattern below, and so does
                // a part that Integer.valueOf refuses (empty, non-numeric or out of range): the
                // joined UUID stays empty.
                String total_uuid = "";
                try {
                    String uuid1 = String.format("%08d", Integer.valueOf(((EditText) findViewById(R.id.mEditText_uuidPart1)).getText().toString()));
                    String uuid2 = String.format("%04d", Integer.valueOf(((EditText) findViewById(R.id.mEditText_uuidPart2)).getText().toString()));
                    String uuid3 = String.format("%04d", Integer.valueOf(((EditText) findViewById(R.id.mEditText_uuidPart3)).getText().toString()));
                    String uuid4 = String.format("%02d", Integer.valueOf(((EditText) findViewById(R.id.mEditText_uuidPart4)).getText().toString()));
                    total_uuid = Beacon.buildUuid(uuid1, uuid2, uuid3, uuid4);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // The pattern needs five hyphen-separated hex groups of 8, 4, 4, 4 and 12
                // characters. When any part failed to parse, total_uuid is still "" and fails
                // here, so the error is shown on the first part field.
                if (!Pattern.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}", total_uuid)) {
                    ((EditText) findViewById(R.id.mEditText_uuidPart1)).setError(getString(R.string.test_beacon_uuid_error_message));
                    isValidBeaconUuid = false;
                } else {
                    ((EditText) findViewById(R.id.mEditText_uuidPart1)).setError(null);
                    isValidBeaconUuid = true;
                }
                // Major and minor are only tested for emptiness here. Their text is parsed to int
                // when the Beacon is built below.
                if (TextUtils.isEmpty(((EditText) findViewById(R.id.mEditText_major)).getText().toString())) {
                    ((EditText) findViewById(R.id.mEditText_major)).setError(getString(R.string.test_beacon_major_error_message));
                    isValidMajor = false;
                } else {
                    ((EditText) findViewById(R.id.mEditText_major)).setError(null);
                    isValidMajor = true;
                }
                if (TextUtils.isEmpty(((EditText) findViewById(R.id.mEditText_minor)).getText().toString())) {
                    ((EditText) findViewById(R.id.mEditText_minor)).setError(getString(R.string.test_beacon_minor_error_message));
                    isValidMinor = false;
                } else {
                    ((EditText) findViewById(R.id.mEditText_minor)).setError(null);
                    isValidMinor = true;
                }

                // All three checks run before this test, so every invalid field gets its error
                // marker on the same click.
                if (isValidBeaconUuid && isValidMajor && isValidMinor) {
                    // The parts are parsed again here. This happens only after the UUID matched
                    // the pattern, which means each part had already parsed once.
                    String major_uuid1 = String.format("%08d", Integer.valueOf(((EditText) findViewById(R.id.mEditText_uuidPart1)).getText().toString()));
                    String major_uuid2 = String.format("%04d", Integer.valueOf(((EditText) findViewById(R.id.mEditText_uuidPart2)).getText().toString()));
                    String major_uuid3 = String.format("%04d", Integer.valueOf(((EditText) findViewById(R.id.mEditText_uuidPart3)).getText().toString()));
                    String major_uuid4 = String.format("%02d", Integer.valueOf(((EditText) findViewById(R.id.mEditText_uuidPart4)).getText().toString()));

                    // Looks up the built UUID first. If the UUID is already stored, the Beacon is
                    // not inserted and the duplicate toast is shown instead.
                    Beacon beacon = BeaconDao.findBeaconByUuid(Beacon.buildUuid(major_uuid1, major_uuid2, major_uuid3, major_uuid4));
                    if (beacon == null) {
                        // The dong and ho texts are stored exactly as typed, even when they are
                        // empty.
                        BeaconDao.insertBeacon(new Beacon(Beacon.buildUuid(major_uuid1, major_uuid2, major_uuid3, major_uuid4),
                                Integer.valueOf(((EditText) findViewById(R.id.mEditText_major)).getText().toString()),
                                Integer.valueOf(((EditText) findViewById(R.id.mEditText_minor)).getText().toString()),
                                0,
                                ((EditText) findViewById(R.id.mEditText_dong)).getText().toString(),
                                ((EditText) findViewById(R.id.mEditText_ho)).getText().toString(), -1));
                        // Reloads from the database so the new row appears in the list.
                        reloadBeacons();
                    } else {
                        Toast.makeText(this, "이미 존재하는 UUID 입니다.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "파라미터 값이 옳바르지 않습니다.", Toast.LENGTH_SHORT).show();
                }

                break;
            }
        }
    }


    /**
     * Backs the ListView with the beacons list. reloadBeacons replaces the list's contents and
     * then calls notifyDataSetChanged.
     */
    public final class BeaconAdapter extends BaseAdapter {

        /**
         * Shared with the outer activity, which clears and refills this list rather than replacing
         * it.
         */
        public ArrayList<Beacon> beacons = new ArrayList<Beacon>();

        @Override
        public final int getCount () {
            return beacons.size();
        }

        @Override
        public final Object getItem (int i) {
            return beacons.get(i);
        }

        @Override
        public final long getItemId (int i) {
            // The id is simply the position, so a given beacon's id changes when the list is
            // reloaded in a different order.
            return i;
        }

        @Override
        public final View getView (int i, View view, ViewGroup viewGroup) {
            final Context context = viewGroup.getContext();

            // A recycled row view is reused when the ListView supplies one. Otherwise a new one is
            // inflated without attaching it, because the ListView adds it itself.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.test_beacon_item, viewGroup, false);
            }

            TextView mTextView_position = view.findViewById(R.id.mTextView_position);
            TextView mTextView_uuid = view.findViewById(R.id.mTextView_uuid);
            TextView mTextView_major = view.findViewById(R.id.mTextView_major);
            TextView mTextView_minor = view.findViewById(R.id.mTextView_minor);
            TextView mTextView_rssi = view.findViewById(R.id.mTextView_rssi);
            TextView mTextView_status = view.findViewById(R.id.mTextView_status);
            Button mButton_delete = view.findViewById(R.id.mButton_delete);

            Beacon beacon = beacons.get(i);

            // Shows the zero-based list position, not anything stored with the beacon.
            mTextView_position.setText(String.valueOf(i));
            mTextView_uuid.setText(beacon.getUuid().toString());
            mTextView_major.setText("Maj:" + String.valueOf(beacon.getMajor()));
            mTextView_minor.setText("Min:" + String.valueOf(beacon.getMinor()));
            mTextView_rssi.setText("Rssi:" + String.valueOf(beacon.getRssi()));
            // Classification 2 shows "near", 1 shows "entered", and any other value shows "out".
            mTextView_status.setText(beacon.getClassification() == 2 ? "가까움" : beacon.getClassification() == 1 ? "진입" : "아웃");

            // The UUID is captured now, so the delete listener removes the beacon that was bound
            // to this row when getView ran.
            final String uuid = beacon.getUuid().toString();

            mButton_delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick (View view) {

                    // Remove the beacon row from the local database
                    synchronized (BeaconDao.class) {
                        // The where argument is upper-cased. SQLite compares text case-sensitively
                        // by default, so only a row whose stored uuid matches the upper-case form
                        // is deleted.
                        String[] whereArgs = {uuid.toUpperCase()};
                        SQLiteDatabase db = BeaconDbHelper.instance.getWritableDatabase();
                        db.delete("ibeacon", "uuid == ?", whereArgs);
                        db.close();
                    }
                    // Click listeners already run on the main thread. In that case runOnUiThread
                    // runs the reload immediately, and the list is refilled from the database
                    // after the delete.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run () {
                            reloadBeacons();
                        }
                    });
                }
            });

            return view;
        }
    }
}
