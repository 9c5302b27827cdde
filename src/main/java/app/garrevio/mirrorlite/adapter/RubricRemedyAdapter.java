/*
 * Renders Rubric items as two-line rows: a symptom heading and an indented remedy line, both
 * parsed as HTML. The symptom text is built by wrapping the rubric's symptom texts in entries 243,
 * 244 and 266 of strings. The remedy line comes from RepViewerListActivity.buildRemedyText, which
 * receives the rubric's remedies together with the adapter's remedyMap, strings, language and
 * detailed flag. Each getView call builds a fresh row through createRowLayout and then fills it.
 */
package app.garrevio.mirrorlite.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.activity.AnalyzerActivity;
import app.garrevio.mirrorlite.activity.RepViewerListActivity;
import app.garrevio.mirrorlite.model.Rubric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RubricRemedyAdapter extends ArrayAdapter<Rubric> {

    private Context context;
    /**
     * Keyed by string; passed unchanged to buildRemedyText for every row.
     */
    private HashMap<String, AnalyzerActivity.AnalyzerRemedy> remedyMap;
    private String language;
    private ArrayList<String> strings;
    private boolean detailed;

    public RubricRemedyAdapter(Context context, List<Rubric> rubrics,
                               HashMap<String, AnalyzerActivity.AnalyzerRemedy> remedyMap, ArrayList<String> strings,
                               String language, boolean detailed){
        super(context, -1, rubrics);
        this.context = context;
        this.remedyMap = remedyMap;
        this.strings = strings;
        this.language = language;
        this.detailed = detailed;

    }

    /**
     * Builds a vertical row with the symptom view (id tv_rubric) on top and the remedies view (id
     * tv_remedies) below it; getView finds both views by these ids. Unlike the name adapters, this
     * row gets no padding of its own.
     */
    public LinearLayout createRowLayout(Context context){

        float scale = context.getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(context);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        layout.setBackground(context.getResources().getDrawable(R.drawable.rowbackgroundselector));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params);

        AppCompatTextView symptom = new AppCompatTextView(context);

        LinearLayout.LayoutParams symparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        symptom.setId(R.id.tv_rubric);
        symptom.setTextAppearance(context, android.R.style.TextAppearance_Holo_Medium);

        layout.addView(symptom);
        symptom.setLayoutParams(symparams);



        AppCompatTextView remedies = new AppCompatTextView(context);

        LinearLayout.LayoutParams repparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        remedies.setId(R.id.tv_remedies);
        // Indents the remedy line with a 20dp start margin; at density 1.5 that is (int)(30 + 0.5)
        // = 30 pixels.
        int margin = (int) ((20 * scale) +0.5f);
        repparams.setMarginStart(margin);

        remedies.setTextAppearance(context, android.R.style.TextAppearance_Holo_Medium);

        layout.addView(remedies);
        remedies.setLayoutParams(repparams);

        return layout;
    }

    /**
     * convertView is not reused, so every call builds and fills a new row. A null item returns the
     * row with both views empty.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Rubric rubric = getItem(position);
        RubricViewHolder viewHolder;
        LinearLayout layout;

        viewHolder = new RubricViewHolder();
        layout = createRowLayout(context);

        viewHolder.symptomView = layout.findViewById(R.id.tv_rubric);
        viewHolder.remediesView = layout.findViewById(R.id.tv_remedies);

        if(rubric != null) {
            String symptom;
            // Entries 243 and 244 always surround the symptom text. Entry 266 goes between the two
            // texts only when both are present. If the En text is null, the Bn text is used alone;
            // if that is null as well, string concatenation inserts the word null.
            if(rubric.getSymptomEn() == null)
                symptom  = strings.get(243)+ rubric.getSymptomBn() + strings.get(244);
            else {
                if(rubric.getSymptomBn() == null)
                    symptom = strings.get(243) + rubric.getSymptomEn() + strings.get(244);
                else
                    symptom = strings.get(243) + rubric.getSymptomEn() + strings.get(266) + rubric.getSymptomBn() + strings.get(244);
            }

            // The returned string is parsed as HTML below, so it may carry markup.
            String repline = RepViewerListActivity.buildRemedyText(rubric.getRemedies(), remedyMap, strings, language, detailed);

            // Html.fromHtml(String) is deprecated from API 24 (N). From N on, the flag form with
            // FROM_HTML_MODE_LEGACY gives the same legacy parsing; older devices use the
            // one-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                viewHolder.symptomView.setText(Html.fromHtml(symptom, Html.FROM_HTML_MODE_LEGACY));
                viewHolder.remediesView.setText(Html.fromHtml(repline, Html.FROM_HTML_MODE_LEGACY));
            }
            else{
                viewHolder.symptomView.setText(Html.fromHtml(symptom));
                viewHolder.remediesView.setText(Html.fromHtml(repline));
            }

        }

        return layout;
    }

    private static class RubricViewHolder{
        TextView symptomView;
        TextView remediesView;
    }

}
