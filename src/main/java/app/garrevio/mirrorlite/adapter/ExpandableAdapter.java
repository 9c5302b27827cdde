/*
 * Feeds an expandable list whose groups and children are plain text. groups gives each group's
 * order and name, and children maps a group name to its list of child strings, so every group name
 * needs an entry in the map. Group and child views are built fresh in code on each call. Ids are
 * simply positions and are reported as unstable.
 */
package app.garrevio.mirrorlite.adapter;

import android.content.Context;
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

public class ExpandableAdapter extends BaseExpandableListAdapter {
        private Context context;
        private List<String> groups;
        /**
         * Lists are looked up by group name, so two groups with the same name share one child
         * list.
         */
        private HashMap<String, List<String>> children;
        public ExpandableAdapter(Context context, List<String> groupList, HashMap<String, List<String>> childMap){
            this.context=context;
            groups=groupList;
            children=childMap;
        }
        /**
         * A child row is a horizontal LinearLayout holding one TextView (R.id.lblListItem). The
         * TextView has the child background colour, 10 dp side and 5 dp vertical padding, and a 45
         * dp start margin that indents it under its group.
         */
        private LinearLayout buildChildRow(Context c){
            float scale = c.getResources().getDisplayMetrics().density;
            LinearLayout view = new LinearLayout(c);
            AbsListView.LayoutParams params1 = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            view.setOrientation(LinearLayout.HORIZONTAL);
            view.setLayoutParams(params1);
            AppCompatTextView itv = new AppCompatTextView(c);
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            itv.setId(R.id.lblListItem);
            itv.setBackgroundColor(c.getResources().getColor(R.color.colorChildBg));
            int lr = (int) (10*scale+0.5f);
            int tb = (int) (5*scale+0.5f);
            itv.setPadding(lr,tb,lr,tb);
            lParams.setMargins((int) (45*scale+0.5f),0,0,0);
            itv.setTextColor(c.getResources().getColor(R.color.black));
            itv.setTextSize(16);
            view.addView(itv);
            itv.setLayoutParams(lParams);
            return view;
        }
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // If a group name has no entry in children, get returns null and this line throws
            // NullPointerException; getChildrenCount behaves the same way.
            return this.children.get(this.groups.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The child's position doubles as its id, which shifts when children are added or
            // removed.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            final String childText = (String) getChild(groupPosition, childPosition);

            // convertView is ignored, so each call builds and fills a new row.
            LinearLayout ll= buildChildRow(context);
            TextView textView=ll.findViewById(R.id.lblListItem);
            textView.setText(childText);
            return ll;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return this.children.get(this.groups.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            String headerTitle = (String) getGroup(groupPosition);
            // The header gets 35 dp start padding, 5 dp end padding and 10 dp top and bottom. For
            // example, at density 2 the start padding is 35*2+0.5 = 70.5, cast to 70 px.
            float scale = context.getResources().getDisplayMetrics().density;
            AppCompatTextView lblListHeader = new AppCompatTextView(context);
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lblListHeader.setTextSize(18);
            int pix = (int) (10*scale+0.5f);
            lblListHeader.setPadding((int) (35*scale+0.5f),pix,(int) (5*scale+0.5f),pix);
            lblListHeader.setLayoutParams(lParams);
            lblListHeader.setText(headerTitle);
            return lblListHeader;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, which change when groups or children are inserted or removed, so
            // they are reported as not stable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child row accepts clicks.
            return true;
        }
}
