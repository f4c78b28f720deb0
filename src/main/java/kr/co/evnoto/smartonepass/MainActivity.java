/*
 * Runs the main screen: a drawer plus tab labels and icons, with section fragments swapped into
 * the body container and other activities started from here. Header views, drawer entries and
 * navigation items all funnel into onClick. onClick routes each to showSection or to a
 * PopupActivity or another activity. Most sections are gated on HttpApi's login state, and the
 * in/out history also on the pass lock settings in PrefsStore. showSection records selectedTab,
 * which later decides what the scan button does. Popup and password results return through
 * onActivityResult, keyed by request codes 4374, 4375, 4384 and 4387.
 */
package kr.co.evnoto.smartonepass;

import app.api.AppUtil;
import app.api.HttpApi;
import app.api.LogArchiver;
import app.api.PrefsStore;
import beacon.db.BeaconDao;
import beacon.db.BeaconDbHelper;
import dialog.FingerPrintDialog;
import kr.co.evnoto.smartonepass.Fragment.AccessFragment;
import kr.co.evnoto.smartonepass.Fragment.AlarmFragment;
import kr.co.evnoto.smartonepass.Fragment.AppFragment;
import kr.co.evnoto.smartonepass.Fragment.FragmentListeners;
import kr.co.evnoto.smartonepass.Fragment.HelpListFragment;
import kr.co.evnoto.smartonepass.Fragment.InoutListFragment;
import kr.co.evnoto.smartonepass.Fragment.OnboardingFragment;
import kr.co.evnoto.smartonepass.Fragment.ParkingLocationFragment;
import kr.co.evnoto.smartonepass.Fragment.TimeSettingFragment2;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for the header and drawer views and as the callback target for the
 * listed fragments and the fingerprint dialog.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        AccessFragment.OnFragmentInteractionListener, InoutListFragment.OnInoutListInteractionListener,
        ParkingLocationFragment.OnFragmentInteractionListener,
        AlarmFragment.OnFragmentInteractionListener, TimeSettingFragment2.OnTimeSettingListener,
        HelpListFragment.HelpListener, AppFragment.OnFragmentInteractionListener,
        FragmentListeners.OnFragmentInteractionListener, FingerPrintDialog.Listener
{
    public static boolean startupEnabled = true;
    /**
     * Created once in onCreate with this activity as its listener; the in/out menu shows it when
     * both pass_lock and touch_id are set in PrefsStore.
     */
    public FingerPrintDialog fingerPrintDialog;
    /**
     * Set by the first back press and cleared 2000 ms later or on every onResume; a back press
     * while it is true finishes the activity.
     */
    public boolean exitPending;

    public DrawerLayout drawerLayout;

    /**
     * Replaced by a new AccessFragment on each showSection(0).
     */
    public AccessFragment homeFragment;

    /**
     * Static, so the count is shared by all instances of this activity; counts panelHome taps
     * toward section 7 and is reset by every showSection call.
     */
    public static int tapCount;

    /**
     * Static; left null when showSection gets 7 or an index with no case, which skips the fragment
     * swap and all restyling.
     */
    public static Fragment currentFragment;

    /**
     * Last index passed to showSection; the scan button branch of onClick reads it to choose
     * between the door list, the history delete prompt and the parking guide.
     */
    public int selectedTab;

    // 배터리 최적화 예외 처리 설정
    public AlertDialog batteryDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 상태바 높이만큼 상태바 대체 레이아웃 높이 설정해준다.
        FrameLayout statusBarSubstitute = findViewById(R.id.statusBarSubstitute);
        // Looks up the platform's status bar height dimen by name; 0 means it was not found, and
        // the substitute layout then keeps the height from its layout.
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");

        if( resourceId > 0 )
        {
            int statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            ViewGroup.LayoutParams layoutParams = statusBarSubstitute.getLayoutParams();
            layoutParams.height = statusBarHeight;
            statusBarSubstitute.setLayoutParams(layoutParams);
        }

        // Must exist before any click, since the menu_inout branch of onClick may show it.
        fingerPrintDialog = new FingerPrintDialog();
        fingerPrintDialog.listener = this;

        drawerLayout = findViewById(R.id.drawerLayout);
        // Locked closed so a swipe cannot open the drawer; openDrawer from the panelMenu click
        // still opens it from code.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        NavigationView navigationView = findViewById(R.id.navigationView);
        if( navigationView != null )
        {
            MainNavigationListener navigationListener = new MainNavigationListener(this);
            navigationView.setNavigationItemSelectedListener(navigationListener);

            // Home is shown only when the navigation view exists; without it the body stays empty
            // until a click calls showSection.
            showSection(0);
        }

        findViewById(R.id.panelMenu).setOnClickListener(this);
        findViewById(R.id.logo).setOnClickListener(this);
        findViewById(R.id.panelAlert).setOnClickListener(this);
        findViewById(R.id.scan).setOnClickListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Coming back to the screen cancels a pending double-back exit.
        exitPending = false;

        try
        {
            // Wrapped so that an exception from AppUtil or LogArchiver is only printed and does
            // not escape onResume.
            LogArchiver.writeLog(this, "On Resume ScanService is running : " + AppUtil.isScanServiceRunning(this), "MainActivity", null);
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onRestart()
    {
        super.onRestart();

        try
        {
            // Blocks the UI thread for 300 ms before the battery check; an interrupt jumps to the
            // catch and skips the check entirely.
            Thread.sleep(300);

            // 배터리 최적화 예외 처리 설정 기능
            if(!HttpApi.instance.isLoginIncomplete() && !PrefsStore.getBoolean("popup_battery_optimization", false))
            {
                PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
                if( !pm.isIgnoringBatteryOptimizations(getPackageName()) )
                {
                    // A new dialog is built when none exists yet or the previous one is no longer
                    // showing, so repeated restarts do not stack two dialogs.
                    if(batteryDialog == null)
                    {
                        showBatteryDialog();
                    }
                    else if( !batteryDialog.isShowing() )
                    {
                        showBatteryDialog();
                    }
                }
            }
        }
        catch( InterruptedException e )
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Double-back to exit: the first press arms exitPending and shows a toast, and a second
        // press within 2000 ms finishes the activity.
        if( exitPending )
            finish();
        else
        {
            exitPending = true;

            AppUtil.showToast(this, getString(R.string.main_quit_application));

            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // One-shot: the timer's thread ends after this task.
                    timer.cancel();

                    // 지정된 시간 내에 두 번째 터치가 없음을 나타냄.
                    Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            exitPending = false;
                        }
                    };

                    // TimerTask runs on the timer's own thread, so the reset is posted to the UI
                    // thread, where every other read and write of exitPending happens.
                    runOnUiThread(runnable);
                }
            }, 2000);

        }
    }

    /**
     * 공통 OnClick 핸들러
     */
    @Override
    public void onClick(final View view)
    {
        // 이중 클릭 방지
        view.setEnabled(false);

        // Re-enables the clicked view after 200 ms on the UI thread; taps on it inside that window
        // are ignored because the view is disabled.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // One-shot: the timer's thread ends after this task.
                timer.cancel();

                Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            view.setEnabled(true);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                };

                runOnUiThread(runnable);
            }
        }, 200);

        if( view.getId() == R.id.open )
        {

        }
        else if( view.getId() == R.id.menuClose )
            drawerLayout.closeDrawers();
        else if( view.getId() == R.id.panelMenu )
        {
            drawerLayout.openDrawer(GravityCompat.START);
        }
        else if( view.getId() == R.id.logo )
        {
            showSection(0);
        }
        else if( view.getId() == R.id.scan )
        {
            // The scan button's action follows the shown section: 0 opens the door list or the
            // login prompt, 1 asks to delete history, and 2 opens the parking guide. showSection
            // hides the button for sections 3 to 6.
            if( selectedTab == 0 ) {    // 이용내역
                HttpApi httpApi = HttpApi.instance;

                if (httpApi.isLoginIncomplete() == true) {
                    showConfirmPopup();
                } else {
                    // 출입차량보기 화면이동
                    Intent intent = new Intent(this, DoorListActivity.class);
                    startActivity(intent);
                }
            }
            else if( selectedTab == 1 )
            {
                // 출입기록삭제 컨펌 팝업
                final Intent intent = new Intent(this, PopupActivity.class);
                // Mode 3 popup with body and button texts; an OK result comes back as 4374, where
                // the inout table is wiped.
                intent.putExtra("popup_mode", 3);
                intent.putExtra("popup_body_text", getString(R.string.inout_delete_confirm));
                intent.putExtra("popup_ok_button_text", getString(R.string.dialog_ok));
                intent.putExtra("popup_cancel_button_text", getString(R.string.dialog_cancel));
                startActivityForResult(intent, 4374);
            }
            else if( selectedTab == 2 ) {    // 위치정보
                // 주차장 화면이동
                Intent intent = new Intent(this, ParkingGuideActivity.class);
                startActivity(intent);
            }
        }
        else if( view.getId() == R.id.panelAlert )
        {
            Intent intent = new Intent(this, PopupActivity.class);
            intent.putExtra("popup_mode", 9);
            startActivity(intent);
        }
        else if( view.getId() == R.id.menu_home )
        {
            drawerLayout.closeDrawers();
            showSection(0);
        }
        else if( view.getId() == R.id.menu_inout )
        {
            drawerLayout.closeDrawers();

            // In/out history is guarded twice, first by login state and then by the pass lock.
            // With touch_id also on, the fingerprint dialog decides; otherwise the password screen
            // with type 2 does, and its OK result (4384) shows section 1.
            HttpApi httpApi = HttpApi.instance;

            if( httpApi.isLoginIncomplete() == true )
                showConfirmPopup();
            else
            {
                if( PrefsStore.getBoolean("pass_lock", false) && PrefsStore.getBoolean("touch_id", false) )
                    fingerPrintDialog.show(getFragmentManager(), "Finger Print");
                else if( PrefsStore.getBoolean("pass_lock", false) )
                {
                    Intent intent = new Intent(this, ChangePassActivity.class);
                    intent.putExtra("extra_type_password", 2);
                    startActivityForResult(intent, 4384);
                }
                else
                    showSection(1);
            }
        }
        else if( view.getId() == R.id.menu_parking )
        {
            drawerLayout.closeDrawers();

            HttpApi httpApi = HttpApi.instance;

            // Parking and notices need a finished login; help, Q&A and app settings below open
            // without one.
            if( httpApi.isLoginIncomplete() == true )
                showConfirmPopup();
            else
                showSection(2);
        }
        else if( view.getId() == R.id.menu_alarm )
        {
            drawerLayout.closeDrawers();

            HttpApi httpApi = HttpApi.instance;

            if( httpApi.isLoginIncomplete() == true )
                showConfirmPopup();
            else
                showSection(3);
        }
        else if( view.getId() == R.id.menu_help )
        {
            drawerLayout.closeDrawers();
            showSection(4);
        }
        else if( view.getId() == R.id.menu_qna )
        {
            drawerLayout.closeDrawers();
            showSection(5);
        }
        else if( view.getId() == R.id.menu_app )
        {
            drawerLayout.closeDrawers();
            showSection(6);
        }
        else if( view.getId() == R.id.menu_setting )
        {
            Intent intent = new Intent(this, PopupActivity.class);
            intent.putExtra("popup_mode", 8);
            startActivity(intent);
        }
        else if( view.getId() == R.id.panelHome )
        {
            // Third consecutive panelHome tap opens section 7; any showSection between taps resets
            // the count. Example: taps one and two return early with counts 1 and 2, then tap
            // three reaches 3, resets to 0 and calls showSection(7).
            ++tapCount;

            if( tapCount < 3 )
                return;;

            tapCount = 0;
            drawerLayout.closeDrawers();
            showSection(7);
        }
    }

    /**
     * A navigation item acts as the drawer entry of the same id, login and lock guards included.
     */
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Looks up a view whose id equals the menu item's id; if the layout has none, the item is
        // reported as not handled.
        View entry = findViewById(item.getItemId());
        if( entry == null )
            return false;
        onClick(entry);
        return true;
    }

    /**
     * The fingerprint matched: the in/out history opens, as after the password check (4384).
     */
    @Override
    public void onFingerprintAuthenticated()
    {
        // No login check here; the dialog is only shown from the menu_inout branch after login was
        // already confirmed.
        showSection(1);
    }

    /**
     * Switches the body to section 0 to 6 by building a fresh fragment with fixed param1/param2
     * arguments and replacing R.id.body. It then highlights the matching label and icon and sets
     * the header. Index 7 starts TestBeaconActivity instead, and any other index only updates
     * selectedTab and tapCount.
     */
    public void showSection(int index)
    {
        // Cleared first so a branch that builds no fragment leaves it null, which skips the swap
        // and restyling below.
        currentFragment = null;
        selectedTab = index;
        tapCount = 0;

        switch (index) {
            case 0:
                // 이용내역
                homeFragment = new AccessFragment();

                Bundle homeArgs = new Bundle();
                homeArgs.putString("param1", "1");
                homeArgs.putString("param2", "1");
                homeFragment.setArguments(homeArgs);

                // Home 진입 시 블루투스 켜져있는지 확인
                if (!AppUtil.checkBluetoothEnabled(getBaseContext())) {
                    Intent intent = new Intent(getBaseContext(), PopupActivity.class);
                    intent.putExtra("popup_mode", 1);
                    startActivityForResult(intent, 4371);
                }

                currentFragment = homeFragment;
                break;
            case 1:
                // 이용(출)입내역
                InoutListFragment inoutListFragment = new InoutListFragment();

                Bundle inoutArgs = new Bundle();
                inoutArgs.putString("param1", "1");
                inoutArgs.putString("param2", "1");
                inoutListFragment.setArguments(inoutArgs);

                currentFragment = inoutListFragment;
                break;
            case 2:
                // 위치등록 메뉴 클릭시 블루투스 켜져있는지 확인
                if (!AppUtil.checkBluetoothEnabled(getBaseContext())) {
                    Intent intent = new Intent(getBaseContext(), PopupActivity.class);
                    intent.putExtra("popup_mode", 1);
                    startActivityForResult(intent, 4371);
                }

                // 위치정보
                ParkingLocationFragment parkingLocationFragment = new ParkingLocationFragment();

                Bundle parkingArgs = new Bundle();
                parkingArgs.putString("param1", "1");
                parkingArgs.putString("param2", "1");
                parkingLocationFragment.setArguments(parkingArgs);

                currentFragment = parkingLocationFragment;
                break;
            case 3:
                // 공지사항
                AlarmFragment alarmFragment = new AlarmFragment();

                Bundle alarmArgs = new Bundle();
                alarmArgs.putString("param1", "1");
                alarmArgs.putString("param2", "1");
                alarmFragment.setArguments(alarmArgs);

                currentFragment = alarmFragment;
                break;
            case 4:
                // 도움말
                OnboardingFragment onboardingFragment = new OnboardingFragment();

                Bundle onboardingArgs = new Bundle();
                onboardingArgs.putString("param1", "1");
                onboardingArgs.putString("param2", "1");
                onboardingFragment.setArguments(onboardingArgs);

                currentFragment = onboardingFragment;
                break;
            case 5:
                // Q&A
                Fragment helpListFragment = new HelpListFragment();

                Bundle helpListArgs = new Bundle();
                helpListArgs.putString("param1", "1");
                helpListArgs.putString("param2", "1");
                helpListFragment.setArguments(helpListArgs);

                currentFragment = helpListFragment;
                break;
            case 6:
                // 앱설정
                Fragment appFragment = new AppFragment();

                Bundle appArgs = new Bundle();
                appArgs.putString("param1", "1");
                appArgs.putString("param2", "1");
                appFragment.setArguments(appArgs);

                currentFragment = appFragment;
                break;
            case 7:
                // Starts an activity without touching the body, header or tab highlight, since
                // currentFragment stays null.
                Intent intent = new Intent(this, TestBeaconActivity.class);
                startActivity(intent);
                break;
        }

        if( currentFragment != null )
        {
            // replace removes whatever fragment R.id.body held; commit is asynchronous, so the new
            // fragment attaches later on the main thread.
            getSupportFragmentManager().beginTransaction().replace(R.id.body, currentFragment).commit();

            // Array slots follow section indexes 0 to 6, so the loop below highlights the slot
            // equal to index.
            TextView[] labels = new TextView[7];
            labels[0] = findViewById(R.id.homeLabel);   // home
            labels[1] = findViewById(R.id.inoutLabel

            );   // inout
            labels[2] = findViewById(R.id.parkingLabel);    // parking
            labels[3] = findViewById(R.id.timeLabel     // time
            );    // time
            labels[4] = findViewById(R.id.helpLabel);   // help
            labels[5] = findViewById(R.id.infoLabel);   // info
            labels[6] = findViewById(R.id.noticeLabel); // notice

            ImageView[] icons = new ImageView[7];
            icons[0] = findViewById(R.id.home);
            icons[1] = findViewById(R.id.inout);
            icons[2] = findViewById(R.id.parking);
            icons[3] = findViewById(R.id.alarm);
            icons[4] = findViewById(R.id.help);
            icons[5] = findViewById(R.id.app);
            icons[6] = findViewById(R.id.notice);

            // The selected slot gets the accent color and image level 1, every other slot the dark
            // color and level 0.
            for( int i = 0; i < 7; ++i )
            {
                if( i == index )
                {
                    labels[i].setTextColor(Color.rgb(251, 168, 60));
                    icons[i].setImageLevel(1);
                }
                else
                {
                    labels[i].setTextColor(Color.rgb(66, 65, 60));
                    icons[i].setImageLevel(0);
                }
            }

            // Header per section: 0 shows the home title, alert panel and QR scan button on the
            // selected background. 1 and 2 show a text title with the scan button as delete or
            // pin. 3 to 6 show only a title, with scan hidden.
            switch (index) {
                case 0:
                    ((ImageView) findViewById(R.id.logoImage)).setImageLevel(1);
                    findViewById(R.id.bar).setBackgroundColor(getResources().getColor(R.color.selected_background));
                    findViewById(R.id.homeTitle).setVisibility(View.VISIBLE);
                    findViewById(R.id.title).setVisibility(View.INVISIBLE);
                    findViewById(R.id.logo).setVisibility(View.INVISIBLE);
                    findViewById(R.id.panelAlert).setVisibility(View.VISIBLE);
                    findViewById(R.id.scan).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.scan)).setImageResource(R.drawable.btn_qr);
                    break;
                case 1:
                    ((ImageView) findViewById(R.id.logoImage)).setImageLevel(0);
                    findViewById(R.id.bar).setBackgroundColor(getResources().getColor(R.color.default_background));
                    findViewById(R.id.homeTitle).setVisibility(View.INVISIBLE);
                    findViewById(R.id.title).setVisibility(View.VISIBLE);
                    findViewById(R.id.logo).setVisibility(View.VISIBLE);
                    findViewById(R.id.panelAlert).setVisibility(View.INVISIBLE);
                    findViewById(R.id.scan).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.scan)).setImageResource(R.drawable.top_btn_delete);
                    ((TextView) findViewById(R.id.title)).setText(getString(R.string.inout_title));
                    break;
                case 2:
                    ((ImageView) findViewById(R.id.logoImage)).setImageLevel(0);
                    findViewById(R.id.bar).setBackgroundColor(getResources().getColor(R.color.default_background));
                    findViewById(R.id.homeTitle).setVisibility(View.INVISIBLE);
                    findViewById(R.id.title).setVisibility(View.VISIBLE);
                    findViewById(R.id.logo).setVisibility(View.VISIBLE);
                    findViewById(R.id.panelAlert).setVisibility(View.INVISIBLE);
                    findViewById(R.id.scan).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.scan)).setImageResource(R.drawable.top_btn_pin);
                    ((TextView) findViewById(R.id.title)).setText(getString(R.string.parking_title));
                    break;
                case 3:
                    ((ImageView) findViewById(R.id.logoImage)).setImageLevel(0);
                    findViewById(R.id.bar).setBackgroundColor(getResources().getColor(R.color.default_background));
                    findViewById(R.id.homeTitle).setVisibility(View.INVISIBLE);
                    findViewById(R.id.title).setVisibility(View.VISIBLE);
                    findViewById(R.id.logo).setVisibility(View.VISIBLE);
                    findViewById(R.id.panelAlert).setVisibility(View.INVISIBLE);
                    findViewById(R.id.scan).setVisibility(View.INVISIBLE);
                    ((TextView) findViewById(R.id.title)).setText(getString(R.string.notice_list_title1));
                    break;
                case 4:
                    ((ImageView) findViewById(R.id.logoImage)).setImageLevel(0);
                    findViewById(R.id.bar).setBackgroundColor(getResources().getColor(R.color.default_background));
                    findViewById(R.id.homeTitle).setVisibility(View.INVISIBLE);
                    findViewById(R.id.title).setVisibility(View.VISIBLE);
                    findViewById(R.id.logo).setVisibility(View.VISIBLE);
                    findViewById(R.id.panelAlert).setVisibility(View.INVISIBLE);
                    findViewById(R.id.scan).setVisibility(View.INVISIBLE);
                    ((TextView) findViewById(R.id.title)).setText(getString(R.string.help_list_title1));
                    break;
                case 5:
                    ((ImageView) findViewById(R.id.logoImage)).setImageLevel(0);
                    findViewById(R.id.bar).setBackgroundColor(getResources().getColor(R.color.default_background));
                    findViewById(R.id.homeTitle).setVisibility(View.INVISIBLE);
                    findViewById(R.id.title).setVisibility(View.VISIBLE);
                    findViewById(R.id.logo).setVisibility(View.VISIBLE);
                    findViewById(R.id.panelAlert).setVisibility(View.INVISIBLE);
                    findViewById(R.id.scan).setVisibility(View.INVISIBLE);
                    ((TextView) findViewById(R.id.title)).setText(getString(R.string.qna_title));
                    break;
                case 6:
                    ((ImageView) findViewById(R.id.logoImage)).setImageLevel(0);
                    findViewById(R.id.bar).setBackgroundColor(getResources().getColor(R.color.default_background));
                    findViewById(R.id.homeTitle).setVisibility(View.INVISIBLE);
                    findViewById(R.id.title).setVisibility(View.VISIBLE);
                    findViewById(R.id.logo).setVisibility(View.VISIBLE);
                    findViewById(R.id.panelAlert).setVisibility(View.INVISIBLE);
                    findViewById(R.id.scan).setVisibility(View.INVISIBLE);
                    ((TextView) findViewById(R.id.title)).setText(getString(R.string.title_activity_app));
                    break;
            }
        }
    }

    /**
     * Builds and shows a three-button dialog. Neutral stores popup_battery_optimization so
     * onRestart stops asking. Positive opens the system request to ignore battery optimizations
     * for this package. Negative only shows a warning toast. The dialog is kept in batteryDialog
     * so onRestart can tell whether one is on screen.
     */
    public void showBatteryDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("추가 설정이 필요합니다.");
        builder.setMessage(Html.fromHtml("<br>어플의 원활한 사용을 위해서<br><b><big>\"배터리 사용량 최적화 중지\"</big></b> 를 권고 드립니다.<br>"));
        builder.setNeutralButton("다시보지않기", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefsStore.putBoolean("popup_battery_optimization", true); // 팝업을 보지않기 설정
                Toast.makeText(MainActivity.this, "\"배터리 최적화 중지\" 미처리시 자동문열림 동작이 원활하지 않을 수 있습니다.", Toast.LENGTH_LONG).show();
            }
        });
        builder.setPositiveButton("설정 이동", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The system request screen needs this app's package: URI to know which app to
                // exempt.
                intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                startActivity(intent);
            }
        });
        builder.setNegativeButton("취소", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(MainActivity.this, "\"배터리 최적화 중지\" 미처리시 자동문열림 동작이 원활하지 않을 수 있습니다.", Toast.LENGTH_LONG).show();
            }
        });
        // Back presses and outside taps do not dismiss it; one of the three buttons must be
        // chosen.
        builder.setCancelable(false);
        batteryDialog = builder.create();
        batteryDialog.show();
    }

    /**
     * Prompts a user whose login is incomplete; OK returns under 4387, which opens
     * DeviceRegActivity.
     */
    public void showConfirmPopup()
    {
        final Intent intent = new Intent(this, PopupActivity.class);
        intent.putExtra("popup_mode", 3);
        intent.putExtra("popup_body_text", getString(R.string.main_login_incomplete));
        intent.putExtra("popup_ok_button_text", getString(R.string.main_login_now));
        intent.putExtra("popup_cancel_button_text", getString(R.string.dialog_no));
        startActivityForResult(intent, 4387);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Each case matches one startActivityForResult call above; other codes, such as 4371 from
        // the Bluetooth prompt, go to default.
        switch(requestCode)
        {
            case 4374:
                if( resultCode == RESULT_OK )
                {
                    // Locks on the BeaconDao class so this delete does not overlap other code that
                    // synchronizes on the same class.
                    synchronized (BeaconDao.class)
                    {
                        SQLiteDatabase db = BeaconDbHelper.instance.getWritableDatabase();

                        // A null where clause deletes every row of the inout table.
                        db.delete("inout", null, null);
                        db.close();
                    }

                    // Reports the wipe with a mode 5 popup and a 2000 ms timeout; its OK result
                    // (4375) rebuilds section 1 so the list is reloaded.
                    int popupMode = 5;

                    Intent intent = new Intent(this, PopupActivity.class);
                    intent.putExtra("popup_mode", popupMode);
                    intent.putExtra("popup_body_text", getString(R.string.main_inout_history_cleaned2));
                    intent.putExtra("popup_timeout", 2000);
                    startActivityForResult(intent, 4375);
                    // This break sits inside the if. When the delete prompt returns anything but
                    // RESULT_OK, control continues into case 4375, whose own RESULT_OK test then
                    // fails, so nothing happens.
                    break;
                }
            case 4375:
                if( resultCode == RESULT_OK )
                {
                    showSection(1);
                }
                break;
            // Password screen type 2 succeeded, so the in/out history opens, the same path the
            // fingerprint callback takes.
            case 4384:
                if( resultCode == RESULT_OK )
                {
                    showSection(1);
                }
                break;
            case 4387:
                if( resultCode == RESULT_OK )
                {
                    Intent intent = new Intent(this, DeviceRegActivity.class);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }
}
