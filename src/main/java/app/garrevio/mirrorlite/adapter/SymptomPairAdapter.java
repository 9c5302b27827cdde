/*
 * Shows plain strings that each hold two symptom texts joined by a separator, splitting each into
 * an English part and a Bangla part for display. The separator is entry 180 of strings, and the
 * language setting is compared with entry 49, as in the rubric adapters. createRowLayout builds
 * the same green-over-red two-view row as RubricNameAdapter's, and each getView call makes a new
 * one.
 */
package app.garrevio.mirrorlite.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;

import java.util.ArrayList;
import java.util.List;

public class SymptomPairAdapter extends ArrayAdapter<String> {

    private String language;
    private Context context;
    private boolean showBoth;
    private ArrayList<String> strings;

    public SymptomPairAdapter(List<String> symptomList, Context context, String language,
                              ArrayList<String> strings, boolean showBoth){

        super(context, -1, symptomList);
        this.language = language;
        this.context = context;
        this.strings = strings;
        this.showBoth = showBoth;
    }

    /**
     * Builds a vertical LinearLayout with a selector background and 10dp padding. It holds a green
     * view with id tv_rubric_en above a red view with id tv_rubric_bn, and getView finds the two
     * views by those ids.
     */
    public static LinearLayout createRowLayout(Context context){

        float scale = context.getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(context);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        layout.setBackground(context.getResources().getDrawable(R.drawable.rowbackgroundselector));
        layout.setOrientation(LinearLayout.VERTICAL);
        // At density 1.5 the 10dp padding is (int)(15 + 0.5) = 15 pixels.
        int padding = (int) ((10 * scale) +0.5f);

        layout.setPaddingRelative(padding, padding, padding, padding);
        layout.setLayoutParams(params);

        AppCompatTextView englishView = new AppCompatTextView(context);

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        englishView.setId(R.id.tv_rubric_en);
        englishView.setTextAppearance(context, android.R.style.TextAppearance_Holo_Medium);

        englishView.setTextColor(context.getResources().getColor(R.color.holo_green_dark));

        layout.addView(englishView);
        englishView.setLayoutParams(linearLayoutParams);


        AppCompatTextView banglaView = new AppCompatTextView(context);

        LinearLayout.LayoutParams banglaParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        banglaView.setId(R.id.tv_rubric_bn);
        banglaView.setTextAppearance(context, android.R.style.TextAppearance_Holo_Medium);

        banglaView.setTextColor(context.getResources().getColor(R.color.holo_red_dark));

        layout.addView(banglaView);
        banglaView.setLayoutParams(banglaParams);

        return layout;
    }

    /**
     * No convertView reuse: every row is built fresh, so a view hidden for one item is never
     * hidden for another. A null item returns an empty row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String symptom = getItem(position);
        SymptomPairViewHolder viewHolder;
        LinearLayout layout;

        viewHolder = new SymptomPairViewHolder();
        layout = createRowLayout(context);

        viewHolder.englishView = layout.findViewById(R.id.tv_rubric_en);
        viewHolder.banglaView = layout.findViewById(R.id.tv_rubric_bn);

        if(symptom != null) {
            // String.split treats entry 180 as a regular expression. Both branches can read
            // symPair[1], so each item needs the separator with text after it. For example, "a" +
            // separator + "b" yields {"a", "b"}, while a string without the separator yields one
            // part, and reading index 1 then throws.
            String[] symPair = symptom.split(strings.get(180));
            if(showBoth){
                // The first part is shown upper-cased; the second part is left as it is.
                viewHolder.englishView.setText(symPair[0].toUpperCase());
                viewHolder.banglaView.setText(symPair[1]);
            }
            else{
                if(language.equals(strings.get(49))){
                    viewHolder.englishView.setText(symPair[0].toUpperCase());
                    viewHolder.banglaView.setVisibility(View.GONE);
                }
                else{
                    // For any language other than entry 49, the second part goes into the green
                    // top view and the red bottom view is hidden. A single-language row therefore
                    // always uses the top view.
                    viewHolder.englishView.setText(symPair[1]);
                    viewHolder.banglaView.setVisibility(View.GONE);
                }
            }
        }

        return layout;
    }

    private static class SymptomPairViewHolder{
        TextView englishView;
        TextView banglaView;
    }

}
