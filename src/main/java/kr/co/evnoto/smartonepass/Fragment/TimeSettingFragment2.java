/*
 * Screen that lists up to two time ranges, lets the user add, edit and delete them, and keeps them
 * in PrefsStore under "time_setting" as a JSON array. onCreateView builds the list and loads the
 * saved ranges. The add button, the per-row edit buttons and their dialog listeners in this
 * package change timeItems and addedCount directly and then call notifyDataSetChanged. Redrawing
 * rows writes the list back to storage, because getView serializes the whole list each time.
 * Deletion goes through a confirmation popup whose result comes back in onActivityResult, with
 * selectedIndex remembering the row.
 */
package kr.co.evnoto.smartonepass.Fragment;

import app.api.PrefsStore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import kr.co.evnoto.smartonepass.Data.TimeSettingItem;
import kr.co.evnoto.smartonepass.PopupActivity;
import kr.co.evnoto.smartonepass.R;
import com.google.gson.reflect.TypeToken;

public class TimeSettingFragment2 extends Fragment {
    public OnTimeSettingListener mListener;

    /**
     * Shared with the listener classes, which add, modify and sort it; onCreateView replaces this
     * instance with the loaded list.
     */
    public ArrayList<TimeSettingItem> timeItems = new ArrayList<>();
    /**
     * Count used for the two-range cap; it is set from the loaded list size, raised on add and
     * lowered on delete.
     */
    public int addedCount = 0;
    public TimeSettingAdapter adapter;

    /**
     * Row chosen for deletion, stored before the confirmation popup opens so that onActivityResult
     * knows which item to remove.
     */
    public int selectedIndex = 0;

    public final Gson gson;

    /**
     * The same Gson parses the stored list and writes the JSON array built in the adapter;
     * serializeNulls keeps null fields in the output.
     */
    public TimeSettingFragment2() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.enableComplexMapKeySerialization();
        gsonBuilder.serializeNulls();
        gson = gsonBuilder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement OnTimeSettingListener fails at once with a
        // RuntimeException.
        if (context instanceof OnTimeSettingListener) {
            mListener = (OnTimeSettingListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnTimeSettingListener) {
            mListener = (OnTimeSettingListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_setting_2, container, false);

        ((LinearLayout) view.findViewById(R.id.btn_confirm_area)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm swaps the body container for AlarmFragment with fade animations and
                // resets the activity's title view.
                FragmentManager fragmentManager =  getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out,
                        R.anim.pop_fade_in, R.anim.pop_fade_out);
                AlarmFragment fragment = new AlarmFragment();
                Bundle args = new Bundle();
                args.putString("param1", "1");
                args.putString("param2", "1");
                fragment.setArguments(args);
                fragmentTransaction.replace(R.id.body, fragment);
                fragmentTransaction.commit();
                TextView mTextView = (TextView) getActivity().findViewById(R.id.title);
                mTextView.setText("설정");
            }
        });

        ((LinearLayout) view.findViewById(R.id.btn_add)).setOnClickListener(new AddTimeClickListener(this));

        adapter = new TimeSettingAdapter();
        ListView listView = (ListView) view.findViewById(R.id.list_time);
        listView.setAdapter(adapter);
        listView.setClickable(false);

        // The adapter reads the timeItems field on every call, so reassigning the field after
        // setAdapter still feeds the list.
        TypeToken<ArrayList<TimeSettingItem>> typeToken = new TimeListTypeToken();
        String json = PrefsStore.getString("time_setting", "");
        timeItems = gson.fromJson(json, typeToken.getType());
        // A null parse result falls back to an empty list, and addedCount stays at 0.
        if (timeItems != null) {
            addedCount = timeItems.size();
        } else {
            timeItems = new ArrayList<>();
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the delete confirmation started with request code 4400 is handled, and only when
        // the popup returns RESULT_OK.
        if (requestCode != 4400)
            return;

        if (resultCode != Activity.RESULT_OK)
            return;

        timeItems.remove(selectedIndex);
        addedCount--;

        // With no rows left, getView is not called and the serializer never runs, so the stored
        // JSON is cleared here to keep the deleted range from coming back on reload.
        if (addedCount == 0) {
            PrefsStore.putString("time_setting", "");
        }

        adapter.notifyDataSetChanged();
    }

    public interface OnTimeSettingListener {
    }

    /**
     * Converts 24-hour values to a 12-hour label with 오전 or 오후: hour 0 shows as 12 (0:05 becomes
     * 오전 12:05), hour 12 stays 12, and later hours subtract 12 (13:05 becomes 오후 01:05).
     */
    public static String formatTime(TimeSettingFragment2 fragment, int hour, int minute) {
        String formattedTime = "";
        if (hour < 12) {
            formattedTime = String.format("오전 %02d:%02d", hour, minute);
            if (hour == 0) {
                formattedTime = String.format("오전 12:%02d", minute);
            }
        } else {
            formattedTime = String.format("오후 %02d:%02d", hour - 12, minute);
            if (hour == 12) {
                formattedTime = String.format("오후 12:%02d", minute);
            }
        }

        return formattedTime;
    }

    /**
     * Inner adapter over the outer timeItems field; getOuter gives the per-row listeners access to
     * the fragment.
     */
    public final class TimeSettingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return timeItems.size();
        }

        @Override
        public Object getItem(int position) {
            return timeItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();

            View view = convertView;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_item_time_edit, parent, false);
            }

            TextView txtSection = (TextView) view.findViewById(R.id.txt_section);
            // One-based label taken from the row position, so position 0 shows 구간 1.
            String section = "구간 " + (position + 1);
            txtSection.setText(section);

            ((LinearLayout) view.findViewById(R.id.btn_edit)).setOnClickListener(new EditTimeClickListener(this, position));

            TextView txtStartTime = (TextView) view.findViewById(R.id.txt_start_time);
            // A value of -1 marks an unset time, so the text is filled only when both hour and
            // minute are set.
            if (timeItems.get(position).getStartHour() != -1
                    && timeItems.get(position).getStartMinutes() != -1) {
                txtStartTime.setText(formatTime(getOuter(), timeItems.get(position).getStartHour(), timeItems.get(position).getStartMinutes()));
            }
            TextView txtEndTime = (TextView) view.findViewById(R.id.txt_end_time);
            if (timeItems.get(position).getEndHour() != -1
                    && timeItems.get(position).getEndMinutes() != -1) {
                txtEndTime.setText(formatTime(getOuter(), timeItems.get(position).getEndHour(), timeItems.get(position).getEndMinutes()));
            }

            ((LinearLayout) view.findViewById(R.id.btn_delete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // confirm_delete_time is a format string that receives the row label, for
                    // example 구간 2 for position 1.
                    String section = String.format(getOuter().getResources().getString(R.string.confirm_delete_time), "구간 " + (position + 1));

                    getOuter().selectedIndex = position;

                    Intent intent = new Intent(getOuter().getActivity(), PopupActivity.class);
                    intent.putExtra("popup_mode", 3);
                    intent.putExtra("popup_body_text", section);
                    intent.putExtra("popup_ok_button_text", getOuter().getString(R.string.confirm));
                    intent.putExtra("popup_cancel_button_text", getOuter().getString(R.string.cancel));
                    // Mode 3 carries both confirm and cancel texts; the result for request 4400
                    // decides whether the row at selectedIndex is removed.
                    getOuter().startActivityForResult(intent, 4400);
                }
            });

            // Every row render rewrites the full list to PrefsStore, so any change followed by
            // notifyDataSetChanged is saved once a row is drawn.
            JsonArray jsonArray = new JsonArray();
            for (int i = 0; i < timeItems.size(); i++) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("startHour", timeItems.get(i).getStartHour());
                jsonObject.addProperty("startMinutes", timeItems.get(i).getStartMinutes());
                jsonObject.addProperty("endHour", timeItems.get(i).getEndHour());
                jsonObject.addProperty("endMinutes", timeItems.get(i).getEndMinutes());
                jsonArray.add(jsonObject);
            }
            String json = gson.toJson(jsonArray);
            PrefsStore.putString("time_setting", json);

            return view;

        }

        final TimeSettingFragment2 getOuter() {
            return TimeSettingFragment2.this;
        }
    }
}
