/*
 * Shows plain strings as square cells in a GridView: getView builds a new cell with
 * createCellLayout, puts the item in its single text view, and sizes the cell to the grid's
 * current column width both ways.
 */
package app.garrevio.mirrorlite.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.garrevio.mirrorlite.R;

import java.util.ArrayList;

public class TextGridAdapter extends ArrayAdapter<String> {

    /**
     * Kept for createCellLayout, which needs it for resources and for creating views.
     */
    private Context context;

    public TextGridAdapter(ArrayList<String> entryModels, Context context) {
        // The resource id is -1 because every cell is built in code rather than inflated.
        super(context, -1, entryModels);
        this.context = context;
    }

    /**
     * The text view fills the cell and centres its text on a shaded background with 5 dp of start
     * padding; with scale 2.0, 5 * 2.0 + 0.5 = 10.5, cast to 10 px.
     */
    private RelativeLayout createCellLayout(Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        TextView tv = new TextView(context);
        RelativeLayout.LayoutParams tv_layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        tv.setId(R.id.text1);
        tv_layout_params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        tv_layout_params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        tv.setGravity(Gravity.CENTER);
        float dp = 5 * scale + 0.5f;
        tv.setPaddingRelative((int) (dp), 0, 0, 0);
        tv.setBackgroundColor(context.getResources().getColor(R.color.colorShade));

        /* Make the text appearance prettier */
        tv.setTextAppearance(context, android.R.style.TextAppearance_Holo_Medium);
        tv.setTextColor(context.getResources().getColor(R.color.colorTextLarge));
        relativeLayout.addView(tv);

        tv.setLayoutParams(tv_layout_params);

        return relativeLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The cast limits this adapter to a GridView parent; any other parent throws
        // ClassCastException.
        GridView gv = (GridView) parent;
        int columnWidth = gv.getColumnWidth();

        String data = getItem(position);

        // Build the cell layout programmatically
        RelativeLayout row = createCellLayout(context);

        // Get references to the views in the custom layout
        if (data != null) {
            TextView textView = row.findViewById(R.id.text1);
            textView.setText(data);
        }

        // Width and height both set to columnWidth make each cell square, replacing the params set
        // in createCellLayout.
        row.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));

        return row;
    }
}
