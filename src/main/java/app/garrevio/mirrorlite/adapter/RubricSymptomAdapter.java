/*
 * Shows Rubric items by their symptom texts instead of their display names. It reuses
 * RubricNameAdapter.createRowLayout, so rows look the same: a green English view above a red
 * Bangla view. Each call builds a new row and applies the same showBoth and entry-49 language
 * choice as RubricNameAdapter.
 */
package app.garrevio.mirrorlite.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.model.Rubric;

import java.util.ArrayList;
import java.util.List;

public class RubricSymptomAdapter extends ArrayAdapter<Rubric> {
    private Context context;
    private boolean showBoth;
    private ArrayList<String> strings;
    private String language;

    public RubricSymptomAdapter(List<Rubric> rubricList, Context context, ArrayList<String> strings,
                                String language, boolean showBoth){
        super(context, -1, rubricList);

        this.context = context;
        this.showBoth = showBoth;
        this.strings = strings;
        this.language = language;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Rubric rubric = getItem(position);
        RubricSymptomViewHolder viewHolder;
        LinearLayout layout;

        viewHolder = new RubricSymptomViewHolder();
        // The row's view ids come from RubricNameAdapter, so changing those ids there breaks the
        // lookups below.
        layout = RubricNameAdapter.createRowLayout(context);

        viewHolder.englishView = layout.findViewById(R.id.tv_rubric_en);
        viewHolder.banglaView = layout.findViewById(R.id.tv_rubric_bn);

        if(rubric != null) {
            if(showBoth){
                viewHolder.englishView.setText(rubric.getSymptomEn());
                viewHolder.banglaView.setText(rubric.getSymptomBn());
            }
            else{
                // When not showing both, a language equal to entry 49 of strings keeps only the En
                // symptom; any other value keeps only the Bn symptom.
                if(language.equals(strings.get(49))){
                    viewHolder.englishView.setText(rubric.getSymptomEn());
                    viewHolder.banglaView.setVisibility(View.GONE);
                }
                else{
                    viewHolder.banglaView.setText(rubric.getSymptomBn());
                    viewHolder.englishView.setVisibility(View.GONE);
                }
            }
        }

        return layout;
    }

    private static class RubricSymptomViewHolder{
        TextView englishView;
        TextView banglaView;
    }

}
