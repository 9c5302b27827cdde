/*
 * Adapts a list of named sections, each with string children, for an expandable list. It draws a
 * header row for each section and an indented, shaded row for each child. Section order comes from
 * groups and each section's children from the children map under its name, so every name in groups
 * needs an entry in the map. Both kinds of row are built anew in code on each call, using the
 * Activity passed in as the context.
 */
package app.garrevio.mirrorlite.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;

import java.util.HashMap;
import java.util.List;

public class SectionAdapter extends BaseExpandableListAdapter {
        private Activity activity;
        private List<String> groups;
        private HashMap<String, List<String>> children;

        /**
         * A header row is a non-focusable LinearLayout holding a transparent TextView
         * (R.id.tv_header) with 8 dp top and bottom margins and 35 dp start padding. getGroupView
         * finds that TextView again by its id.
         */
        private LinearLayout buildGroupHeader(Activity c){
            float scale = c.getResources().getDisplayMetrics().density;
            LinearLayout view = new LinearLayout(c);
            AbsListView.LayoutParams params1 = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            view.setFocusable(false);
            view.setLayoutParams(params1);
            AppCompatTextView itv = new AppCompatTextView(c);
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            itv.setId(R.id.tv_header);
            int pix = (int) (8*scale+0.5f);
            lParams.topMargin=pix;
            lParams.bottomMargin=pix;
            // pix changes from the 8 dp margin value to 35 dp for the padding: at density 3 that
            // is 35*3+0.5 = 105.5, cast to 105 px.
            pix=(int) (35*scale+0.5f);
            itv.setPadding(pix,0,0,0);
            itv.setBackgroundColor(Color.TRANSPARENT);
            itv.setTextSize(18);
            view.addView(itv);
            itv.setLayoutParams(lParams);
            return view;
        }

        /**
         * A child row is a vertical LinearLayout with the child background colour across the whole
         * row. It wraps a TextView (R.id.tv_item) set 50 dp in from the start and 5 dp from the
         * other edges.
         */
        private LinearLayout buildChildView(Context c){
            float scale = c.getResources().getDisplayMetrics().density;
            LinearLayout row = new LinearLayout(c);
            AbsListView.LayoutParams params1 = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            row.setBackgroundColor(c.getResources().getColor(R.color.colorChildBg));
            row.setOrientation(LinearLayout.VERTICAL);
            row.setLayoutParams(params1);
            AppCompatTextView itv = new AppCompatTextView(c);
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            itv.setId(R.id.tv_item);
            itv.setBackgroundColor(Color.TRANSPARENT);
            int pix =(int) (5*scale+0.5f);
            lParams.setMargins((int) (50*scale+0.5f),pix,pix,pix);
            itv.setTextColor(c.getResources().getColor(R.color.black));
            itv.setTextSize(16);
            row.addView(itv);
            itv.setLayoutParams(lParams);

            return row;

        }

        public SectionAdapter(Activity activity, List<String> groups, HashMap<String, List<String>> children){
            this.activity=activity;
            this.groups=groups;
            this.children=children;
        }
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // If the section name has no entry in children, get returns null and this line throws
            // NullPointerException.
            return children.get(groups.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            String child= (String) getChild(groupPosition,childPosition);
            // convertView is ignored, so each call builds a new child row.
            LinearLayout ll= buildChildView(activity);
            TextView tv=ll.findViewById(R.id.tv_item);
            tv.setText(child);
                return ll;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The count comes from the map entry for the section's name, so a missing entry throws
            // here too.
            return children.get(groups.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Positions serve as ids, so they shift when sections change order.
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions rather than values tied to each item, so they are reported as not
            // stable.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String header= (String) getGroup(groupPosition);
            // Like child rows, the header is rebuilt on every call.
            LinearLayout ll= buildGroupHeader(activity);
            TextView tv=ll.findViewById(R.id.tv_header);
            tv.setText(header);
            return ll;
    }
}
