/*
 * Handles taps on the entry list. Tapping a month row flips its expanded flag, and that flag is
 * then copied to every entry with the same year and month, so the month's records and bottom row
 * open or close together before the adapter redraws.
 */
package kr.co.evnoto.smartonepass.Fragment;

import android.view.View;
import android.widget.AdapterView;

import beacon.db.InoutRecord;

import java.util.ArrayList;

public final class InoutItemClickListener implements AdapterView.OnItemClickListener {

    public final ArrayList list;
    public final InoutListFragment.InoutAdapter adapter;

    public InoutItemClickListener(ArrayList _list, InoutListFragment.InoutAdapter _adapter) {
        this.list = _list;
        this.adapter = _adapter;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long l) {
        InoutRecord item = (InoutRecord) adapterView.getItemAtPosition(i);

        // 월 구분 항목을 누르면 펼침/접힘 전환
        if (item.type == 1)  {
            item.checked = !item.checked;
        }

        // Runs for any tapped row, so tapping a record also copies that record's own flag to its
        // whole month.
        for (int j=0; j<list.size(); j++) {
            InoutRecord r = (InoutRecord)list.get(j);
            if (r.month == item.month && r.year == item.year) {
                r.checked = item.checked;
            }
        }
        adapter.notifyDataSetChanged();
    }
}
