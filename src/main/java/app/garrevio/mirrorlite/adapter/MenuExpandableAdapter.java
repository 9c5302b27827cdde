/*
 * Backs an expandable menu. Group rows show an icon and a title, and child rows show an indented
 * title on a highlight background. Groups come from an ordered list, and each group's children
 * come from a map keyed by the group object itself. A group's children are found only when that
 * MenuItem2 matches a map key by equals and hashCode. Row ids are just positions, and the views
 * are rebuilt on every call.
 */
package app.garrevio.mirrorlite.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.model.MenuItem2;

import java.util.HashMap;
import java.util.List;

public class MenuExpandableAdapter extends BaseExpandableListAdapter {
    private Context context;


    private List<MenuItem2> groups; // group items
    // child items for each group item
    private HashMap<MenuItem2, List<MenuItem2>> children;

    public MenuExpandableAdapter(Context context, List<MenuItem2> groups,
                                 HashMap<MenuItem2, List<MenuItem2>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    @Override
    public MenuItem2 getChild(int groupPosition, int childPosition) {
        // Throws NullPointerException for a group with no children entry; getChildrenCount reports
        // 0 for such groups, so a list asks for none of them.
        return children.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The position is unique only within one group, which is why hasStableIds returns false.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Looks the list up twice: once to test for null and once for its size.
        return (children.get(groups.get(groupPosition)) == null)
                ? 0
                : children.get(groups.get(groupPosition)).size();
    }

    @Override
    public MenuItem2 getGroup(int groupPosition) {
        return groups.get(groupPosition);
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
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Builds a horizontal row: an icon with id iv_menu_icon followed by a title with id
     * lblListHeader, which getGroupView fills.
     */
    private LinearLayout buildGroupLayout(Context context) {
        // Get the screen density
        float scale = context.getResources().getDisplayMetrics().density;
        LinearLayout mainLayout = new LinearLayout(context);
        AbsListView.LayoutParams mainParam =
                new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // Start padding is 10 dp and the top, end and bottom are 15 dp; at density 2.0 that gives
        // 20, 30, 30 and 30 px.
        mainLayout.setPaddingRelative((int) (10 * scale + 0.5f), (int) (15 * scale + 0.5f),
                (int) (15 * scale + 0.5f), (int) (15 * scale + 0.5f));
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setLayoutParams(mainParam);

        /* Menu icon */
        ImageView imgDesign = new androidx.appcompat.widget.AppCompatImageView(context);
        LinearLayout.LayoutParams imgParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        imgDesign.setId(R.id.iv_menu_icon);

        /* Add the new Image View to Main Layout */
        mainLayout.addView(imgDesign);
        /* Assign the Layout parameter */
        imgDesign.setLayoutParams(imgParam);

        /* Group header */
        TextView headerDesign = new androidx.appcompat.widget.AppCompatTextView(context);
        LinearLayout.LayoutParams headerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // A 10 dp start margin separates the title from the icon.
        headerParam.setMargins((int) (10 * scale + 0.5f), 0, 0, 0);

        headerDesign.setId(R.id.lblListHeader);

        headerDesign.setTextColor(context.getResources().getColor(R.color.colorTextLarge));

        headerDesign.setGravity(Gravity.CENTER_VERTICAL);

        // The plain setTextSize(float) is in scaled pixels, so 20 sp here grows with the user's
        // font-size setting.
        headerDesign.setTextSize(20);

        /* Add the new Text View to Main Layout */
        mainLayout.addView(headerDesign);
        /* Assign the Layout parameter */
        headerDesign.setLayoutParams(headerParam);

        return mainLayout;
    }

    /**
     * Builds a vertical container holding one TextView with id lblListItem, which getChildView
     * fills.
     */
    private LinearLayout buildChildLayout(Context context) {
        // Get the screen density
        float scale = context.getResources().getDisplayMetrics().density;
        LinearLayout mainLayout = new LinearLayout(context);
        AbsListView.LayoutParams mainParam =
                new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(context.getResources().getColor(R.color.colorHighlight));
        // A 30 dp start padding, against 10 dp for groups, indents children under their group; at
        // density 2.0 that is 60 px.
        mainLayout.setPaddingRelative((int) (30 * scale + 0.5f), (int) (10 * scale + 0.5f),
                (int) (10 * scale + 0.5f), (int) (10 * scale + 0.5f));
        mainLayout.setLayoutParams(mainParam);

        /* Child item */
        TextView childItemText = new androidx.appcompat.widget.AppCompatTextView(context);
        LinearLayout.LayoutParams childItemParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        childItemText.setId(R.id.lblListItem);

        childItemText.setTextColor(context.getResources().getColor(R.color.colorTextSmall));

        childItemText.setTextSize(16);

        /* Add the new Text View to Main Layout */
        mainLayout.addView(childItemText);
        /* Assign the Layout parameter */
        childItemText.setLayoutParams(childItemParam);

        return mainLayout;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        String childText = getChild(groupPosition, childPosition).getMenuName();
        LinearLayout viewLayout = buildChildLayout(context);
        TextView childItemText = viewLayout.findViewById(R.id.lblListItem);
        childItemText.setText(childText);
        return viewLayout;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // getGroup is called twice, once for the title and once for the icon, and both calls
        // return the same list element.
        String headerTitle = getGroup(groupPosition).getMenuName();
        LinearLayout viewLayout = buildGroupLayout(context);
        ImageView groupImage = viewLayout.findViewById(R.id.iv_menu_icon);
        // getDrawableId must be a valid drawable resource id, or the resource lookup fails.
        groupImage.setImageResource(getGroup(groupPosition).getDrawableId());
        TextView groupItemText = viewLayout.findViewById(R.id.lblListHeader);
        groupItemText.setText(headerTitle);
        return viewLayout;
    }
}
