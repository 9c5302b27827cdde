/*
 * Shows SymptomPair items as single colored text rows, using only the first symptom of each pair.
 * A symptom that starts with entry 89 of strings is checked against a fixed series of further
 * prefixes. The first prefix that matches chooses the text color and decides how many leading
 * characters are cut off before display. Symptoms without the entry-89 prefix are shown whole in
 * black. Each getView call builds a fresh row through createItemLayout.
 */
package app.garrevio.mirrorlite.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.model.SymptomPair;

import java.util.ArrayList;
import java.util.List;

public class SymptomColorAdapter extends ArrayAdapter<SymptomPair> {

    private Context context;
    private ArrayList<String> strings;

    public SymptomColorAdapter(List<SymptomPair> symptomList, Context context, ArrayList<String> strings){
        super(context, -1, symptomList);
        this.context = context;
        this.strings = strings;
    }

    /**
     * The row is a full-width RelativeLayout with one text view (id tvcontent), pinned to the
     * start and top and padded by 10dp on every side.
     */
    public RelativeLayout createItemLayout(Context context){

        float scale = context.getResources().getDisplayMetrics().density;

        RelativeLayout layout = new RelativeLayout(context);

        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);

        TextView symptom = new TextView(context);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        symptom.setId(R.id.tvcontent);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        // At density 2 the padding is (int)(20 + 0.5) = 20 pixels.
        int padding = (int) ((10 * scale) +0.5f);
        symptom.setPaddingRelative(padding, padding, padding, padding);
        symptom.setTextAppearance(context, android.R.style.TextAppearance_Holo_Medium);

        layout.addView(symptom);
        symptom.setLayoutParams(titleParams);

        return layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SymptomPair symptomPair = getItem(position);
        SymptomColorViewHolder viewHolder;
        RelativeLayout layout;

        viewHolder = new SymptomColorViewHolder();
        layout = createItemLayout(context);

        viewHolder.symptomView = layout.findViewById(R.id.tvcontent);

        if(symptomPair != null) {

            // getSymptom1 must not return null, because startsWith is called on its result
            // directly.
            String symptom = symptomPair.getSymptom1();
            if(symptom.startsWith(strings.get(89))){
                // The prefixes are tested in the order 260, 259, 81, 80, 79, and the first match
                // wins, so if one prefix begins with another, the longer one has to be tested
                // earlier. Each branch drops a fixed number of leading characters (6, 5, 4, 3 and
                // 2 in turn), not the length of the matched entry. For example, a symptom matching
                // entry 81 loses its first four characters and turns green.
                if(symptom.startsWith(strings.get(260))) {
                    symptom = symptom.substring(6);
                    viewHolder.symptomView.setTextColor(context.getResources().getColor(R.color.cyan));
                }
                else if(symptom.startsWith(strings.get(259))){
                    symptom = symptom.substring(5);
                    viewHolder.symptomView.setTextColor(context.getResources().getColor(R.color.megenta));
                }
                else if(symptom.startsWith(strings.get(81))){
                    symptom = symptom.substring(4);
                    viewHolder.symptomView.setTextColor(context.getResources().getColor(R.color.green));
                }
                else if(symptom.startsWith(strings.get(80))) {
                    symptom = symptom.substring(3);
                    viewHolder.symptomView.setTextColor(context.getResources().getColor(R.color.red));
                }
                else if(symptom.startsWith(strings.get(79))) {
                    symptom = symptom.substring(2);
                    viewHolder.symptomView.setTextColor(context.getResources().getColor(R.color.blue));
                }
            }
            else{
                // Only symptoms without the entry-89 prefix are set to black. One that has that
                // prefix but none of the five inner ones keeps its full text and the text
                // appearance's default color.
                viewHolder.symptomView.setTextColor(context.getResources().getColor(R.color.black));
            }
            viewHolder.symptomView.setText(symptom);
        }

        return layout;
    }

    private static class SymptomColorViewHolder{
        TextView symptomView;
    }
}
