/*
 * Renders an array of strings as square, center-aligned grid cells built entirely in code. Each
 * getView call builds a fresh cell with buildItemLayout, finds its TextView by R.id.text1, fills
 * it, then sizes the cell to the GridView's column width. Cells whose text contains "Boeriche" get
 * the colorShadeActive color, and all others get the background color passed to the constructor.
 */
package app.garrevio.mirrorlite.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.garrevio.mirrorlite.R;

public class GridItemAdapter extends ArrayAdapter<String> {
    private Context context;
    /**
     * Background used for every non-null item whose text lacks "Boeriche"; it replaces the
     * colorShade set in buildItemLayout.
     */
    private int backgroundColor;

    public GridItemAdapter(String[] strings, Context aContext, int backgroundColor) {
        // The -1 resource id is never inflated, because getView builds its own views instead of
        // using ArrayAdapter's default.
        super(aContext, -1, strings);
        this.context = aContext;
        this.backgroundColor = backgroundColor;
    }

    /**
     * Builds one empty cell: a RelativeLayout holding a single TextView with id R.id.text1, which
     * getView relies on to find and fill the text.
     */
    private RelativeLayout buildItemLayout(Context context) {
        // Get the screen density
        float scale = context.getResources().getDisplayMetrics().density;
        RelativeLayout itemLayout = new RelativeLayout(context);
        AbsListView.LayoutParams mainParam = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        itemLayout.setLayoutParams(mainParam);

        TextView itemView = new TextView(context);
        RelativeLayout.LayoutParams itemParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        itemView.setId(R.id.text1);
        itemParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        itemParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        itemView.setGravity(Gravity.CENTER);
        // Converts 5 dp to pixels with rounding; at density 2.0 this is (int)(10 + 0.5) = 10 px of
        // start and end padding.
        itemView.setPaddingRelative((int) (5 * scale + 0.5f), 0, (int) (5 * scale + 0.5f), 0);
        itemView.setBackgroundColor(context.getResources().getColor(R.color.colorShade));

        itemView.setTextAppearance(context, android.R.style.TextAppearance_Holo_Medium);
        itemView.setTextColor(context.getResources().getColor(R.color.colorTextLarge));

        itemLayout.addView(itemView);
        /* Assign the Layout parameter */
        itemView.setLayoutParams(itemParam);

        return itemLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Requires the parent to be a GridView; any other parent makes this cast throw
        // ClassCastException.
        int width = ((GridView) parent).getColumnWidth();
        String item = getItem(position);
        // convertView is not consulted, so each call builds a new cell.
        RelativeLayout itemLayout = buildItemLayout(context);
        if (item != null) {
            TextView view = itemLayout.findViewById(R.id.text1);
            // For example, "Boeriche 30" takes colorShadeActive, while "Arnica" takes
            // backgroundColor.
            int colorToUse = item.contains("Boeriche") ? context.getResources().getColor(R.color.colorShadeActive) : backgroundColor;
            view.setBackgroundColor(colorToUse);
            view.setText(item);
        }
        // Overrides the layout params set in buildItemLayout; with a 200 px column width the cell
        // becomes 200 x 200 px.
        itemLayout.setLayoutParams(new AbsListView.LayoutParams(width, width)); //Square cell sized to the column width

        return itemLayout;
    }
}
