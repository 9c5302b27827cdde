/*
 * Shows a report as label/value rows. The captions are the adapter items, keys is a parallel list
 * read at the same position, and values maps each key to its displayed value. Rows whose key
 * starts with strings.get(89) render as highlighted section headers showing only the caption. Rows
 * whose key starts with strings.get(535) also show a red marker whose text is strings.get(536).
 * keys must be at least as long as captions.
 */
package app.garrevio.mirrorlite.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.garrevio.mirrorlite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReportRowAdapter extends ArrayAdapter<String> {
    private Context context;
    /**
     * Holds the value text for each key; a key that is not present leaves the value view empty.
     */
    private HashMap<String, String> values;
    private List<String> keys;
    private ArrayList<String> strings;

    public ReportRowAdapter(List<String> captions, List<String> keys, Context aContext, HashMap<String, String> map, ArrayList<String> strings) {
        // The -1 layout id is never used, because buildRowLayout constructs rows in code.
        super(aContext, -1, captions);
        this.context = aContext;
        this.values = map;
        this.keys = keys;
        this.strings = strings;
    }

    /**
     * Builds a row with three TextViews: a star marker at the end edge, a key label to its start,
     * and the value below the key. The ids tv_star, tv_key and tv_data are how getView finds each
     * of them.
     */
    public RelativeLayout buildRowLayout(Context context) {
        // Get the screen density
        float scale = context.getResources().getDisplayMetrics().density;
        RelativeLayout mainLayout = new RelativeLayout(context);
        AbsListView.LayoutParams mainParam = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        mainLayout.setPaddingRelative((int) (10 * scale + 0.5f), (int) (10 * scale + 0.5f),
                (int) (10 * scale + 0.5f), (int) (10 * scale + 0.5f));
        mainLayout.setLayoutParams(mainParam);
        mainLayout.setFocusable(false);

        /* Star marker */
        TextView starText = new androidx.appcompat.widget.AppCompatTextView(context);
        RelativeLayout.LayoutParams starParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        starParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        starText.setPaddingRelative(0, 0, 0, (int) (5 * scale + 0.5f));
        starText.setId(R.id.tv_star);
        // Reads strings by fixed index when the row is built, so strings must have more than 536
        // entries. The marker starts hidden, and getView decides whether it shows.
        starText.setText(strings.get(536));
        starText.setVisibility(View.GONE);

        starText.setTextColor(context.getResources().getColor(android.R.color.holo_red_light));

        starText.setTextSize(18);
        /* Add the new Text View to Main Layout */
        mainLayout.addView(starText);
        /* Assign the Layout parameter */
        starText.setLayoutParams(starParams);

        /* Key */
        TextView keyText = new androidx.appcompat.widget.AppCompatTextView(context);
        RelativeLayout.LayoutParams keyParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        // Ends the key label at the star's start edge, so the label text does not run under the
        // marker.
        keyParam.addRule(RelativeLayout.START_OF, R.id.tv_star);

        keyText.setPaddingRelative(0, 0, 0, (int) (5 * scale + 0.5f));
        keyText.setId(R.id.tv_key);

        keyText.setTextSize(14);
        /* Add the new Text View to Main Layout */
        mainLayout.addView(keyText);
        /* Assign the Layout parameter */
        keyText.setLayoutParams(keyParam);

        /* Value */
        TextView valText = new androidx.appcompat.widget.AppCompatTextView(context);
        RelativeLayout.LayoutParams valParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        valParam.addRule(RelativeLayout.BELOW, R.id.tv_key);

        valText.setPaddingRelative(0, (int) (5 * scale + 0.5f), 0, 0);
        valText.setId(R.id.tv_data);

        valText.setTextSize(18);

        // The value is larger than the key (18 sp against 14 sp) and black.
        valText.setTextColor(context.getResources().getColor(R.color.black));

        /* Add the new Text View to Main Layout */
        mainLayout.addView(valText);
        /* Assign the Layout parameter */
        valText.setLayoutParams(valParam);

        return mainLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String caption = getItem(position);
        // Read by position from a parallel list; if keys is shorter than captions, this throws
        // IndexOutOfBoundsException.
        String key = keys.get(position);
        RelativeLayout viewLayout = buildRowLayout(context);
        TextView keyText = viewLayout.findViewById(R.id.tv_key);
        TextView valText = viewLayout.findViewById(R.id.tv_data);
        TextView starText = viewLayout.findViewById(R.id.tv_star);
        // Section header rows are highlighted and show only their title
        if (key.startsWith(strings.get(89))) {
            // The header row hides the key label and puts the caption into the value view, so the
            // title uses the larger black text.
            viewLayout.setBackgroundColor(context.getResources().getColor(R.color.colorHighlight));
            keyText.setVisibility(View.GONE);
            valText.setText(caption);
        } else if (caption != null){
            // For normal rows, the caption becomes the small label and the value is looked up by
            // the row's key, not by the caption.
            keyText.setText(caption);
            String mappedVal = values.get(key);
            if (mappedVal != null){
                valText.setText(mappedVal);
            }
        }
        // This check runs after the header branch and is independent of it, so a header row can
        // also show the marker.
        if (key.startsWith((strings.get(535)))){
            starText.setVisibility(View.VISIBLE);
        } else {
            // Hides the marker explicitly even though buildRowLayout already starts it as GONE.
            starText.setVisibility(View.GONE);
        }

        return viewLayout;
    }
}
