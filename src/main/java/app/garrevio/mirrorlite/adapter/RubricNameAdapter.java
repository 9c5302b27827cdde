/*
 * Shows a list of Rubric items as rows of two stacked text views: a green English view for
 * getDisplayNameEn and a red Bangla view for getDisplayNameBn. Each getView call builds a fresh
 * row with the static createRowLayout, which RubricSymptomAdapter also uses. The row is then
 * filled according to showBoth and the language setting. When only one text is wanted, the
 * language string is compared with entry 49 of strings to decide which view keeps its text and
 * which is hidden.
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
import app.garrevio.mirrorlite.model.Rubric;

import java.util.ArrayList;
import java.util.List;

public class RubricNameAdapter extends ArrayAdapter<Rubric> {
    private String language;
    private Context context;
    private boolean showBoth;
    private ArrayList<String> strings;

    /**
     * strings is an indexed lookup list, and this adapter reads entry 49 from it, so it must hold
     * at least 50 items. The -1 layout resource passed to super is never inflated, because getView
     * builds its own rows.
     */
    public RubricNameAdapter(List<Rubric> rubricList, Context context, String language, ArrayList<String> strings, boolean showBoth){
        super(context, -1, rubricList);
        this.language = language;
        this.context = context;
        this.strings = strings;
        this.showBoth = showBoth;
    }

    /**
     * Builds one row: a vertical LinearLayout with a selector background and 10dp padding, holding
     * the English view (id tv_rubric_en) above the Bangla view (id tv_rubric_bn). getView here and
     * in RubricSymptomAdapter find the views by these ids, so the ids must stay as they are.
     */
    public static LinearLayout createRowLayout(Context context){

        float scale = context.getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(context);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        layout.setBackground(context.getResources().getDrawable(R.drawable.rowbackgroundselector));
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 10dp to pixels, rounded to nearest; at density 2.625 this gives (int)(26.25 +
        // 0.5) = 26.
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
     * convertView is ignored and a new row is built on every call, so a view hidden with GONE for
     * one item never carries over to the next. A null item returns the row with both views empty.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Rubric rubric = getItem(position);
        RubricNameViewHolder viewHolder;
        LinearLayout layout;

        viewHolder = new RubricNameViewHolder();
        layout = createRowLayout(context);

        viewHolder.englishView = layout.findViewById(R.id.tv_rubric_en);
        viewHolder.banglaView = layout.findViewById(R.id.tv_rubric_bn);

        if(rubric != null) {
            // With showBoth set, both names are shown and the language setting is not consulted.
            if(showBoth){
                viewHolder.englishView.setText(rubric.getDisplayNameEn());
                viewHolder.banglaView.setText(rubric.getDisplayNameBn());
            }
            else{
                // A language equal to entry 49 keeps only the En name; any other value keeps only
                // the Bn name.
                if(language.equals(strings.get(49))){
                    viewHolder.englishView.setText(rubric.getDisplayNameEn());
                    viewHolder.banglaView.setVisibility(View.GONE);
                }
                else{
                    viewHolder.banglaView.setText(rubric.getDisplayNameBn());
                    viewHolder.englishView.setVisibility(View.GONE);
                }
            }
        }

        return layout;
    }

    /**
     * Holds the two views found for a single getView call; it is not stored on the row as a tag.
     */
    private static class RubricNameViewHolder{
        TextView englishView;
        TextView banglaView;
    }

}
