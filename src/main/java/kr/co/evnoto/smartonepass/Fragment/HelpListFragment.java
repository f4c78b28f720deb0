/*
 * Shows a fixed help screen as an expandable list in which each of 13 titles opens to one body
 * text, all read from string resources. onCreateView builds the title list and a map from title
 * text to its body list, then hands both, with the container's context, to the inner adapter. The
 * adapter looks up children by group title rather than by index, so a group's entry in the map is
 * found through its displayed text. The host must implement HelpListener or attaching fails.
 */
package kr.co.evnoto.smartonepass.Fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.evnoto.smartonepass.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class HelpListFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    @SuppressWarnings("unused")
    public HelpListener listener;

    /**
     * Keyed by the group title text; when two titles resolve to the same text, the later put
     * replaces the earlier list, so both groups show the later body.
     */
    public HashMap<String, List<String>> childrenMap;
    /**
     * Raw list of title strings, filled in onCreateView; its order fixes the group order on
     * screen.
     */
    public ArrayList groupTitles;

    public ExpandableListView listView;

    /**
     * All three public fields must be set before the adapter is given to the list, since every
     * override reads them without null checks.
     */
    public final class ExpandableAdapter extends BaseExpandableListAdapter {
        public Context context;
        public List<String> groups;
        public HashMap<String, List<String>> children;

        public ExpandableAdapter() {
            // nothing
        }

        /**
         * Resolves the group's title first and then indexes that title's list; a title missing
         * from children makes this throw a NullPointerException.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object item = groups.get(groupPosition);
            return children.get(item).get(childPosition);
        }

        /**
         * Child ids are plain positions, unique only within one group, which matches hasStableIds
         * returning false.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Reuses convertView when the list supplies one and only inflates child_row on first use,
         * then sets the text each time.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final String title = (String) getChild(groupPosition, childPosition);
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with a null root skips the parent's layout params, so the row's root
                // size attributes have no parent to resolve against.
                convertView = mInflater.inflate(R.layout.child_row, null);
            }

            TextView childText = (TextView) convertView.findViewById(R.id.txt_title);
            childText.setText(title);

            return convertView;
        }

        /**
         * Counts through the same title lookup as getChild; in this screen every group has exactly
         * one child.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            Object item = groups.get(groupPosition);
            return children.get(item).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Same recycle-or-inflate pattern as getChildView, using parent_row.
            String title = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.parent_row, null);
            }

            TextView parentText = (TextView) convertView.findViewById(R.id.txt_group_title);
            parentText.setText(title);
            ImageView parentIcon = (ImageView) convertView.findViewById(R.id.img_arr);
            // Both branches set the colour and the arrow because a
            // recycled row keeps whatever state it was last given.
            if(isExpanded){
                parentText.setTextColor(Color.rgb(251, 138, 60));
                parentIcon.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
            }
            else{
                parentText.setTextColor(Color.rgb(0, 0, 0));
                parentIcon.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
            }
            return convertView;
        }

        /**
         * Returning false tells the list that ids may change when data changes, so it cannot rely
         * on them to keep expansion state across data changes.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }



    public HelpListFragment() {
        // Required empty public constructor
    }

    /**
     * The host must implement HelpListener; otherwise attaching throws a RuntimeException and the
     * fragment never shows.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof HelpListener) {
            listener = (HelpListener) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Same host check for the Activity-based attach callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof HelpListener) {
            listener = (HelpListener) activity;
        }
        else {
            throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_help_list, container, false);
        listView = (ExpandableListView) layout.findViewById(R.id.expandableList);
        // Removes the built-in group indicator because getGroupView draws its own up/down arrow.
        listView.setGroupIndicator(null);
        // A fresh list and map are built each time the view is created, so recreating the view
        // does not duplicate entries.
        groupTitles = new ArrayList<String>();
        childrenMap = new HashMap<String, List<String>>();
        groupTitles.add(getString(R.string.title_surpport_0));
        groupTitles.add(getString(R.string.title_surpport_5));
        groupTitles.add(getString(R.string.title_surpport_6));
        groupTitles.add(getString(R.string.title_surpport_7));
        groupTitles.add(getString(R.string.title_surpport_8));
        groupTitles.add(getString(R.string.title_surpport_9));
        groupTitles.add(getString(R.string.title_surpport_10));
        groupTitles.add(getString(R.string.title_surpport_11));
        groupTitles.add(getString(R.string.title_surpport_12));
        groupTitles.add(getString(R.string.question_body_5));
        groupTitles.add(getString(R.string.question_body_6));
        groupTitles.add(getString(R.string.question_body_7));
        groupTitles.add(getString(R.string.question_body_8));

        // Each body list holds one string and is paired with the title at the matching index
        // below.
        List<String> Common = new ArrayList<String>();
        Common.add(getString(R.string.body_surpport_0));

        List<String> Condition = new ArrayList<String>();
        Condition.add(getString(R.string.body_surpport_5));

        List<String> Install = new ArrayList<String>();
        Install.add(getString(R.string.body_surpport_6));

        List<String> Condition2 = new ArrayList<String>();
        Condition2.add(getString(R.string.body_surpport_7));

        List<String> Condition3 = new ArrayList<String>();
        Condition3.add(getString(R.string.body_surpport_8));

        List<String> Function1 = new ArrayList<String>();
        Function1.add(getString(R.string.body_surpport_9));

        List<String> Function2 = new ArrayList<String>();
        Function2.add(getString(R.string.body_surpport_10));

        List<String> Device = new ArrayList<String>();
        Device.add(getString(R.string.body_surpport_11));

        List<String> Install2 = new ArrayList<String>();
        Install2.add(getString(R.string.body_surpport_12));

        List<String> Question = new ArrayList<String>();
        Question.add(getString(R.string.body_question_5));

        List<String> Question2 = new ArrayList<String>();
        Question2.add(getString(R.string.body_question_6));

        List<String> Question3 = new ArrayList<String>();
        Question3.add(getString(R.string.body_question_7));

        List<String> Question4 = new ArrayList<String>();
        Question4.add(getString(R.string.body_question_8));

        // get returns Object from the raw list, hence toString to form the key; the key must equal
        // the title text the adapter later looks up.
        childrenMap.put(groupTitles.get(0).toString(), Common);
        childrenMap.put(groupTitles.get(1).toString(), Condition);
        childrenMap.put(groupTitles.get(2).toString(), Install);
        childrenMap.put(groupTitles.get(3).toString(), Condition2);
        childrenMap.put(groupTitles.get(4).toString(), Condition3);
        childrenMap.put(groupTitles.get(5).toString(), Function1);
        childrenMap.put(groupTitles.get(6).toString(), Function2);
        childrenMap.put(groupTitles.get(7).toString(), Device);
        childrenMap.put(groupTitles.get(8).toString(), Install2);
        childrenMap.put(groupTitles.get(9).toString(), Question);
        childrenMap.put(groupTitles.get(10).toString(), Question2);
        childrenMap.put(groupTitles.get(11).toString(), Question3);
        childrenMap.put(groupTitles.get(12).toString(), Question4);


        // container supplies the inflater context, so this relies on the fragment being placed in
        // a view container; a null container would throw here.
        ExpandableAdapter adpater = new ExpandableAdapter();
        adpater.context = container.getContext();
        adpater.children = childrenMap;
        adpater.groups = groupTitles;

        listView.setAdapter(adpater);
        return layout;
    }

    /**
     * Marker type with no methods; it only serves the instanceof check in onAttach.
     */
    public interface HelpListener {
    }
}
