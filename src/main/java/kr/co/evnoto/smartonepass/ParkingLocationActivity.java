/*
 * Shows parking records as a list after a login request. onCreate passes the login result to
 * UpdateMassgeHandler as a Message. A login code of 0 makes the handler request parking info,
 * whose reply comes back through the same handler with its code raised by 30 and its records in
 * msg.obj. Every handled message redraws the screen: the list when parkingList holds records, the
 * empty-state view otherwise.
 */
package kr.co.evnoto.smartonepass;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.api.AppUtil;
import app.api.HttpApi;
import beacon.db.ShortRecord;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ParkingLocationActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Created in onCreate on the UI thread, so every message it receives, including those sent
     * from HttpApi callbacks, is handled on the UI thread.
     */
    public UpdateMassgeHandler messageHandler;
    /**
     * Records drawn by the handler; cleared when a login succeeds and filled from each fetch
     * reply's msg.obj.
     */
    public ArrayList<ShortRecord> parkingList;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_location);
        
        // 리스트 초기화
        parkingList = new ArrayList<>();
        messageHandler = new UpdateMassgeHandler();

        // Stays open until a message with a code other than 0 arrives, which spans both the login
        // and the parking fetch.
        AppUtil.showProgress(this, "", "");
        HttpApi.instance.postLogin(new HttpApi.ResultCallback() {
            @Override
            public void onResult(int code, String message)
            {
                Bundle data = new Bundle();
                data.putString("extra_message", message);
                Message messageObject = new Message();
                messageObject.setData(data);
                messageObject.what = code;
                messageHandler.sendMessage(messageObject);
            }
        });
    }

    @Override
    public final void onDestroy()
    {
        // Drops every message already queued so none is handled after the activity is gone; a null
        // token matches all of them.
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        if (parkingList != null) {
            parkingList.clear();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // 버튼 클릭시 버튼 비활성화 후 200ms 후에 활성화
        final View view = v;
        // Disabled at once and re-enabled 200 ms later to ignore repeat taps; the Timer thread
        // cannot touch views, so it goes back through runOnUiThread.
        v.setEnabled(false);
        new Timer().schedule(new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            view.setEnabled(true);
                        }
                        catch(Exception ignored) {
                            ignored.printStackTrace();
                        }
                    }
                });
            }
        }, 200);
        // Only the exit button has behaviour here; it closes the screen the same way the back key
        // does.
        if (v.getId() == R.id.button_exit) {
            onBackPressed();
        }

    }

    public class UpdateMassgeHandler extends Handler {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            String message = msg.getData().getString("extra_message");

            switch (msg.what) {
                // Login code 0 leaves the progress dialog up, because the last step hides it only
                // for non-zero codes. This message carries no obj, so the redraw below finds the
                // just-cleared list and shows the no-parking view until the fetch reply arrives.
                case 0:
                    // 이전 데이터 지우고 새로 받아오기
                    if (parkingList != null) parkingList.clear();
                    else                     parkingList = new ArrayList<>();

                    // Fetch codes are offset by 30 so they cannot collide with login codes in the
                    // same switch. Fetch code 0 arrives as 30, and fetch code 1 arrives as 31.
                    // The fetch fills its own list on the network thread; the reply message hands
                    // it to parkingList here, on the UI thread, and redraws (목록 갱신).
                    final ArrayList<ShortRecord> fetched = new ArrayList<>();
                    // Each request gets a new list, handed back as msg.obj so the handler, not the
                    // callback, merges it into parkingList.
                    HttpApi.instance.getParkInfo(fetched, new HttpApi.ResultCallback() {
                        @Override
                        public void onResult(int code, String message) {
                            Bundle data = new Bundle();
                            data.putString("extra_message", message);
                            Message messageObject = new Message();
                            messageObject.setData(data);
                            messageObject.what = code + 30;
                            messageObject.obj = fetched;
                            messageHandler.sendMessage(messageObject);
                        }
                    });
                    break;
                case 1: // fall through
                case 2: // fall through
                case 3:
                    AppUtil.showMessage(ParkingLocationActivity.this, message);
                    break;
                case 30:
                    break;
                case 31: // fall through
                case 32: // fall through
                case 33:
                    AppUtil.showMessage(ParkingLocationActivity.this, message);
                    break;
                // Unlisted codes, such as a fetch reply of 4 arriving as 34, are shown as text
                // too.
                default:
                    AppUtil.showMessage(ParkingLocationActivity.this, message);
                    break;
            }

            // A fetch reply carries the records it read.
            if (msg.obj != null) parkingList.addAll((ArrayList<ShortRecord>) msg.obj);

            // 리스트가 있으면 리스트를 표시
            if (parkingList != null && parkingList.size() > 0) {
                // Each redraw builds a fresh adapter with its own copy, so a later clear of
                // parkingList leaves the shown rows intact.
                ParkingAdapter adapter = new ParkingAdapter();
                adapter.enties = new ArrayList<>();
                for (ShortRecord entry : parkingList) adapter.enties.add(entry);
                findViewById(R.id.no_parking_info).setVisibility(View.INVISIBLE);
                ListView listView = findViewById(R.id.parking_list_view);
                listView.setVisibility(View.VISIBLE);
                listView.setDivider(null);
                listView.setDividerHeight(0);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new NoOpItemClickListener());
            }
            // 리스트가 없으면 텍스트 뷰를 표시
            else {
                findViewById(R.id.parking_list_view).setVisibility(View.INVISIBLE);
                findViewById(R.id.no_parking_info).setVisibility(View.VISIBLE);
            }

            // Login success (0) keeps the dialog open for the fetch that follows; every other
            // code, login or fetch, ends the wait.
            if (msg.what != 0) {
                AppUtil.hideProgress();
            }
        }
    }

    /**
     * Draws one list_item_parking row per record in enties, which must be set before the adapter
     * is attached; getCount on a null list would throw.
     */
    public final class ParkingAdapter extends BaseAdapter {
        public ArrayList<ShortRecord> enties;

        @Override
        public final View getView(
                final int position,
                View convertView,
                ViewGroup parent
        ) {
            Context context = parent.getContext();
            View view = convertView;
            if (view == null) {
                LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = li.inflate(R.layout.list_item_parking, parent, false);
            }

            TextView car = view.findViewById(R.id.text_view_car);
            TextView time = view.findViewById(R.id.text_view_time);
            TextView location = view.findViewById(R.id.text_view_location);

            car.setText(("CAR-00" + enties.get(position).carId));
            // reportTime is split on literal dots; with exactly six parts, a.b.c.d.e.f is shown as
            // a-b-c d시e분 and the sixth part is dropped. Any other shape is shown as it is.
            String[] t = enties.get(position).reportTime.split("\\.");
            if (t.length == 6) {
                time.setText((t[0] + "-" + t[1] + "-" + t[2] + " "  + t[3] + "시" + t[4] + "분"));
            }
            else {
                time.setText(enties.get(position).reportTime);
            }
            location.setText(enties.get(position).location);

            return view;
        }

        @Override
        public final int getCount() {
            return enties.size();
        }

        @Override
        public final Object getItem(int position) {
            return enties.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }
    }
}
