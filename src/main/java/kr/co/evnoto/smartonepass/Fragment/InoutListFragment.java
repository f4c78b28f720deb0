/*
 * Shows the stored entry and exit records as a list grouped under year and month rows.
 * onCreateView posts a message with what 0 to its handler, which reads every row of the inout
 * table, inserts year rows, month rows and month-bottom rows between the records, and binds the
 * result to the list view through InoutAdapter, or shows the empty view when the table has no
 * rows. The adapter and InoutItemClickListener share the same list, so a month is expanded or
 * collapsed by flipping checked flags on its entries and redrawing. The hosting activity must
 * implement OnInoutListInteractionListener.
 */
package kr.co.evnoto.smartonepass.Fragment;

import app.api.AppUtil;
import beacon.db.BeaconDao;
import beacon.db.BeaconDbHelper;
import beacon.db.InoutRecord;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import kr.co.evnoto.smartonepass.R;

public class InoutListFragment extends Fragment {

    // ---------------------------------------------------------------------------------------
    // region Constructions
    public InoutListFragment() {
        // Required empty public constructor
    }
    // endregion

    // ---------------------------------------------------------------------------------------
    // region Properties
    public UpdateMassgeHandler handler;

    /**
     * Shown instead of listView when the inout table is empty; the two are toggled between VISIBLE
     * and INVISIBLE.
     */
    public LinearLayout emptyView;
    public ListView listView;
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

        // Created here, before onCreateView, because onCreateView sends the first message to it;
        // the no-argument Handler binds to the looper of the thread running onCreate, so messages
        // are handled on that thread.
        this.handler = new InoutListFragment.UpdateMassgeHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inout_list, container, false);

        this.emptyView = view.findViewById(R.id.list_empty_view);
        this.listView = view.findViewById(R.id.in_out_list);

        // The message with what 0 only triggers the list load; its extra_message text is never
        // shown, because case 0 skips the toast.
        Bundle data = new Bundle();
        data.putString("extra_message", "테스트입니다.");

        Message msg = new Message();
        msg.setData(data);
        msg.what = 0;
        this.handler.sendMessage(msg);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Same rule in both onAttach overloads: a host without the listener interface makes
        // attaching throw.
        if (context instanceof InoutListFragment.OnInoutListInteractionListener) {
            listener = (InoutListFragment.OnInoutListInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof InoutListFragment.OnInoutListInteractionListener) {
            listener = (InoutListFragment.OnInoutListInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    // endregion

    // ---------------------------------------------------------------------------------------
    // region Interactions
    public OnInoutListInteractionListener listener;

    public interface OnInoutListInteractionListener {
    }

    // endregion

    // ---------------------------------------------------------------------------------------
    // region Classes
    public class UpdateMassgeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A fresh list for each message, so every load rebuilds the whole list and a new
            // adapter instead of updating the old one.
            ArrayList<InoutRecord> list = new ArrayList<>();
            String message = msg.getData().getString("extra_message");
            // what 0 loads silently; every other value, listed or default, first shows
            // extra_message as a toast.
            switch (msg.what) {
                case 0:
                    break;

                case 1:
                case 2:
                case 3:
                case 20:
                case 21:
                case 22:
                case 23:
                    AppUtil.showToast(getActivity(), message);
                    break;

                default:
                    AppUtil.showToast(getActivity(), message);
                    break;
            }

            // DB 에서 출입 기록 조회
            ArrayList<InoutRecord> db_list;
            synchronized (BeaconDao.class) {
                SQLiteDatabase db = BeaconDbHelper.instance.getReadableDatabase();
                db_list = new ArrayList<>();
                // The query passes no selection or ordering, so rows come in whatever order the
                // database returns them, and the grouping below works on that order.
                Cursor cursor = db.query("inout", BeaconDao.INOUT_COLUMNS, null, null, null, null, null);
                if (cursor.moveToFirst()) {
                    do {
                        // Columns 1 to 7 of INOUT_COLUMNS feed the record, with column 7 turned
                        // into a boolean by comparing it with 1, and every database row gets type
                        // 2, the record row type in the adapter.
                        InoutRecord record = new InoutRecord(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4),
                                cursor.getInt(5), cursor.getString(6), cursor.getInt(7) == 1, 2);
                        db_list.add(record);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            if (db_list.size() > 0) {
                for (InoutRecord r : db_list) {
                    list.add(r);
                }
                // 연도/월 구분 항목 삽입 (type 0: 연도, 1: 월, 3: 월 하단)
                int lastYear = 0;
                int lastMonth = 0;
                // Walks the list while inserting into it. A year row goes before the first record
                // of each new year and forces a month row by resetting lastMonth, and a month row
                // plus a month-bottom row go before the first record of each new month. For
                // records of year A with months 5, 5, 6 the result is A, M5, B5, r, r, M6, B6, r,
                // where M marks type 1 rows and B marks type 3 rows.
                for (int i=0; i<list.size(); i++) {
                    // Only consecutive records are grouped: a year or month that reappears after a
                    // different one gets a second header.
                    if (list.get(i).year != lastYear) {
                        lastYear = list.get(i).year;
                        InoutRecord r2 = new InoutRecord(lastYear, 0, 0, 0, 0, "", true, 0);
                        list.add(i, r2);
                        // Steps past the inserted year row so that i points at the record again.
                        i++;
                        // 월 정보가 다르면 월 구분 정보도 업데이트 함
                        lastMonth = 0;
                    }
                    if (list.get(i).month != lastMonth) {
                        lastMonth = list.get(i).month;
                        InoutRecord r3 = new InoutRecord(list.get(i).year, lastMonth, 0, 0, 0, "", true, 1);
                        list.add(i, r3);
                        // Inserted at i+1, so the month-bottom row sits directly after the month
                        // row and ahead of the month's records; i+=2 then leaves i on the record,
                        // and the loop's i++ moves past it.
                        InoutRecord r4 = new InoutRecord(list.get(i+1).year, lastMonth, 0, 0, 0, "", true, 3);
                        list.add(i+1, r4);
                        i+=2;
                    }
                }

                emptyView.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.VISIBLE);

                InoutListFragment.InoutAdapter adapter = new InoutListFragment.InoutAdapter(list);
                listView.setDivider(null);
                listView.setDividerHeight(0);
                listView.setAdapter(adapter);

                // The listener gets the same list object as the adapter, so the flags it flips are
                // what getView reads on redraw.
                listView.setOnItemClickListener(new InoutItemClickListener(list, adapter));
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
            }

            // Clearing db_list leaves list intact, since list holds the same record objects and
            // not the db_list container.
            db_list.clear();

            AppUtil.hideProgress();
        }
    }

    // ListView Adapter
    public final class InoutAdapter extends android.widget.BaseAdapter {

        public final ArrayList<InoutRecord> items;

        public InoutAdapter(final ArrayList<InoutRecord> list) {
            this.items = list;
        }

        @Override
        public final int getCount() {
            return this.items.size();
        }

        @Override
        public final Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public final long getItemId(int i) {
            return i;
        }

        @Override
        public final View getView(int i, View convertView, ViewGroup viewGroup) {
            // A new row view is inflated for every position and convertView is ignored, so each
            // row starts from the layout's defaults rather than from a recycled row's changed
            // visibility and heights.
            View view = ((LayoutInflater)viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_inout, viewGroup, false);
            RelativeLayout contentContainer = view.findViewById(R.id.contentContainer);
            LinearLayout yearRow = view.findViewById(R.id.yearRow);
            LinearLayout monthRow = view.findViewById(R.id.monthRow);
            LinearLayout infoRow = view.findViewById(R.id.infoRow);
            LinearLayout footerRow = view.findViewById(R.id.footerRow);

            TextView yearValue = view.findViewById(R.id.yearValue);
            TextView monthValue = view.findViewById(R.id.monthValue);
            TextView timeValue = view.findViewById(R.id.timeValue);
            TextView placeValue = view.findViewById(R.id.placeValue);
            TextView resultValue = view.findViewById(R.id.resultValue);

            ImageView openView = view.findViewById(R.id.viewOpen);

            FrameLayout dividerView = view.findViewById(R.id.dividerView);

            // type 0 is a year row, 1 a month row, 2 a record row and 3 a month-bottom row; any
            // other type returns the inflated row unchanged.
            switch (items.get(i).type) {
                // 연도
                case 0:
                    yearRow.setVisibility(View.VISIBLE);
                    monthRow.setVisibility(View.INVISIBLE);
                    infoRow.setVisibility(View.INVISIBLE);
                    footerRow.setVisibility(View.INVISIBLE);
                    dividerView.setVisibility(View.INVISIBLE);

                    // %04d pads the year to four digits before the year suffix, e.g. 987 becomes
                    // 0987.
                    yearValue.setText(String.format("%04d", items.get(i).year) + getActivity().getString(R.string.suffix_year));
                    break;

                // 월
                case 1:
                    yearRow.setVisibility(View.INVISIBLE);
                    monthRow.setVisibility(View.VISIBLE);
                    infoRow.setVisibility(View.INVISIBLE);
                    footerRow.setVisibility(View.INVISIBLE);
                    dividerView.setVisibility(View.VISIBLE);
                    // Month rows use a full-width divider; record rows set 60-pixel side margins
                    // instead.
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)dividerView.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    dividerView.setLayoutParams(params);

                    monthValue.setText(String.format("%02d", items.get(i).month) + getActivity().getString(R.string.suffix_month));

                    // The arrow follows the month's checked flag: up when expanded, down when
                    // collapsed.
                    if (items.get(i).checked) {
                        openView.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
                    } else {
                        openView.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
                    }
                    break;

                // 출입 기록
                case 2:
                    // checked is the expanded flag copied from the month row by
                    // InoutItemClickListener; only expanded records are drawn.
                    if (items.get(i).checked) {
                        yearRow.setVisibility(View.INVISIBLE);
                        monthRow.setVisibility(View.INVISIBLE);
                        infoRow.setVisibility(View.VISIBLE);
                        footerRow.setVisibility(View.INVISIBLE);
                        dividerView.setVisibility(View.VISIBLE);
                        ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) dividerView.getLayoutParams();
                        params2.setMargins(60, 0, 60, 0);
                        dividerView.setLayoutParams(params2);

                        // Month and day are printed unpadded and hour and minute are padded, e.g.
                        // month 3, day 7, 9:05 gives 3 plus the month suffix, 7 plus the day
                        // suffix, then 09:05.
                        timeValue.setText(items.get(i).month + getActivity().getString(R.string.suffix_month) + " " +
                                items.get(i).day + getActivity().getString(R.string.suffix_day) + " " +
                                String.format("%02d", items.get(i).hour) + ":" + String.format("%02d", items.get(i).minute));

                        placeValue.setText(items.get(i).doorName);

                        if (items.get(i).isPass) {
                            resultValue.setTextColor(Color.rgb(251, 168, 60));
                            resultValue.setText("PASS");
                        } else {
                            resultValue.setTextColor(Color.rgb(221, 221, 221));
                            resultValue.setText("FAIL");
                        }
                    } else {
                        // A collapsed row is hidden with GONE plus zero height on the row and on
                        // each child container, so the ListView gives it no space.
                        view.setVisibility(View.GONE);
                        view.getLayoutParams().height = 0;

                        contentContainer.setVisibility(View.GONE);
                        contentContainer.getLayoutParams().height = 0;

                        yearRow.setVisibility(View.GONE);
                        yearRow.getLayoutParams().height = 0;

                        monthRow.setVisibility(View.GONE);
                        monthRow.getLayoutParams().height = 0;

                        infoRow.setVisibility(View.GONE);
                        infoRow.getLayoutParams().height = 0;

                        dividerView.setVisibility(View.GONE);
                        dividerView.getLayoutParams().height = 0;
                    }
                    break;

                // 월 하단
                case 3:
                    // The month-bottom row follows the same expand rule as records and shows only
                    // footerRow when expanded.
                    if (items.get(i).checked) {
                        yearRow.setVisibility(View.INVISIBLE);
                        monthRow.setVisibility(View.INVISIBLE);
                        infoRow.setVisibility(View.INVISIBLE);
                        footerRow.setVisibility(View.VISIBLE);
                        dividerView.setVisibility(View.INVISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                        view.getLayoutParams().height = 0;

                        contentContainer.setVisibility(View.GONE);
                        contentContainer.getLayoutParams().height = 0;

                        yearRow.setVisibility(View.GONE);
                        yearRow.getLayoutParams().height = 0;

                        monthRow.setVisibility(View.GONE);
                        monthRow.getLayoutParams().height = 0;

                        infoRow.setVisibility(View.GONE);
                        infoRow.getLayoutParams().height = 0;

                        dividerView.setVisibility(View.GONE);
                        dividerView.getLayoutParams().height = 0;
                    }
                    break;

                default:
                    break;
            }

            return view;
        }
    }

    // endregion
}
