/*
 * Shows groups of checkbox children and keeps, for each group, the set of checked child names in
 * the caller's selections map. A group with no entry in selections is shown with every child
 * checked. The first toggle in such a group builds its set from all its children and then applies
 * the change. getChildView reads the set to set each box, then installs a listener that calls
 * updateSelection, so the map follows every tap.
 */
package app.garrevio.mirrorlite.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterExpandableAdapter extends BaseExpandableListAdapter {
        private Context context;
        private List<String> groups;
        private HashMap<String, List<String>> children;
        /**
         * Maps a group name to its checked child names. A missing entry means all children are
         * checked, while an empty set means none are.
         */
        private HashMap<String, Set<String>> selections;
        public FilterExpandableAdapter(Context context, List<String> groups , HashMap<String, List<String>> children,
                                       HashMap<String, Set<String>> selections){
            this.context=context;
            this.groups=groups;
            this.children=children;
            this.selections=selections;
        }

        /**
         * Builds a child row: a horizontal LinearLayout holding one checkbox (R.id.cb_filter)
         * indented 45 dp and filled with the child background colour.
         */
        private LinearLayout buildChildCheckRow(Context c){
            float scale = c.getResources().getDisplayMetrics().density;
            LinearLayout view = new LinearLayout(c);
            AbsListView.LayoutParams params1 = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            view.setOrientation(LinearLayout.HORIZONTAL);
            view.setLayoutParams(params1);
            AppCompatCheckBox checkBox = new AppCompatCheckBox(c);
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            checkBox.setId(R.id.cb_filter);
            checkBox.setBackgroundColor(c.getResources().getColor(R.color.colorChildBg));
            int lr = (int) (10*scale+0.5f);
            int tb = (int) (5*scale+0.5f);
            checkBox.setPadding(lr,tb,lr,tb);
            lParams.setMargins((int) (45*scale+0.5f),0,0,0);
            checkBox.setTextColor(c.getResources().getColor(R.color.black));
            checkBox.setTextSize(16);
            view.addView(checkBox);
            checkBox.setLayoutParams(lParams);
            return view;
        }

    /**
     * Mirrors one checkbox toggle into the group's set. A group with no set yet shows every child
     * checked, so its new set starts with all of them before this change is applied.
     */
    private void updateSelection(int groupPosition, String child, CompoundButton buttonView, boolean isChecked) {
        // Example: a group has children [a, b, c] and no set. Unchecking b copies all three,
        // removes b and stores {a, c}, and later rows of that group read this set.
        Set<String> set = selections.get(groups.get(groupPosition));
        if(set==null){
            // Copying into a new HashSet leaves the children list untouched and collapses
            // duplicate child names.
            set=new HashSet<>(children.get(groups.get(groupPosition)));
        }
        if(isChecked){
            set.add(child);
        }
        else{
            set.remove(child);
        }
        // This put is needed for a set created just above; for an existing set it stores the same
        // object again.
        selections.put(groups.get(groupPosition),set);
    }

    @Override
        public Object getChild(int groupPosition, int childPosition) {
            // If the group name has no entry in children, this line throws NullPointerException,
            // as does getChildrenCount.
            return children.get(groups.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final String child= (String) getChild(groupPosition,childPosition);
            LinearLayout ll= buildChildCheckRow(context);
            CheckBox checkBox=ll.findViewById(R.id.cb_filter);
            checkBox.setText(child);
            // Clearing the listener first stops the setChecked calls below from running
            // updateSelection. The listener is attached only after the box shows the stored state.
            checkBox.setOnCheckedChangeListener(null);
            Set<String> set = selections.get(groups.get(groupPosition));
            if(set!=null){
                if(set.contains(child)){
                    checkBox.setChecked(true);
                }
                else{
                    checkBox.setChecked(false);
                }
            }
            else{
                // With no set yet, every child is shown checked, matching the all-selected start
                // that updateSelection copies.
                checkBox.setChecked(true);
            }
            // The lambda captures groupPosition and child from this call, so a toggle updates the
            // group and child the row was built for.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> updateSelection(groupPosition,child,buttonView,isChecked));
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
            return children.get(groups.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Positions serve as ids, which is why hasStableIds returns false.
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String header = (String) getGroup(groupPosition);
            float scale = context.getResources().getDisplayMetrics().density;
            AppCompatTextView appCompatTextView= new AppCompatTextView(context);
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            appCompatTextView.setTextSize(18);
            // The header gets 35 dp start padding, 5 dp end padding and 10 dp top and bottom.
            int tb = (int) (10*scale+0.5f);
            appCompatTextView.setPadding((int)(35*scale+0.5f),tb,(int) (5*scale+0.5f),tb);
            appCompatTextView.setLayoutParams(lParams);
            appCompatTextView.setText(header);
            return appCompatTextView;
        }
}
