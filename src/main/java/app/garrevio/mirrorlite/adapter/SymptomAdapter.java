/*
 * Lays out each SymptomPair as two text columns on either side of a centred empty Space, one
 * column per symptom. getView checks each symptom against marker entries from the supplied string
 * list. A matching marker sets a text colour or a background colour, and leading characters are
 * removed before the text is shown. Both columns go through the same checks in the same order.
 */
package app.garrevio.mirrorlite.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.model.SymptomPair;

import java.util.ArrayList;
import java.util.List;

public class SymptomAdapter extends ArrayAdapter<SymptomPair> {
    private Context context;
    private ArrayList<String> strings;

    /**
     * Builds the row: a RelativeLayout with the Space (R.id.space) centred, one TextView
     * (R.id.tv_rem_one) set START_OF it and another (R.id.tv_rem_two) set END_OF it. Each TextView
     * has 5 dp padding on every side except the one facing the centre.
     */
    private RelativeLayout buildRow(Context c) {
        float scale = c.getResources().getDisplayMetrics().density;
        RelativeLayout view = new RelativeLayout(c);
        AbsListView.LayoutParams params1 = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params1);
        Space space = new Space(c);
        RelativeLayout.LayoutParams lpSpace = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The empty Space marks the centre line that both columns align to.
        lpSpace.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        space.setId(R.id.space);
        view.addView(space);
        space.setLayoutParams(lpSpace);

        AppCompatTextView itv = new AppCompatTextView(c);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        itv.setId(R.id.tv_rem_one);
        lp.addRule(RelativeLayout.START_OF,R.id.space);
        // 5 dp converted to pixels with rounding: at density 2, 5*2+0.5 = 10.5, cast to 10 px.
        int pix = (int) (5*scale+0.5f);
        itv.setPaddingRelative(0,pix,pix,pix);
        itv.setTextColor(Color.BLACK);
        itv.setTextSize(16);
        view.addView(itv);
        itv.setLayoutParams(lp);

        AppCompatTextView itv2 = new AppCompatTextView(c);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        itv2.setId(R.id.tv_rem_two);
        lp2.addRule(RelativeLayout.END_OF,R.id.space);
        itv2.setPaddingRelative(pix,pix,0,pix);
        itv2.setTextColor(Color.BLACK);
        itv2.setTextSize(16);
        view.addView(itv2);
        itv2.setLayoutParams(lp2);

        return view;
    }

    public SymptomAdapter(List<SymptomPair> symptoms, Context c, ArrayList<String> strings) {
        super(c, -1, symptoms);
        context=c;
        this.strings =strings;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        SymptomPair symptomPair=getItem(position);
        // A new row is built on each call, so colours set for one pair never carry over to
        // another.
        RelativeLayout ll=buildRow(context);
        TextView firstView=ll.findViewById(R.id.tv_rem_one);
        TextView secondView=ll.findViewById(R.id.tv_rem_two);
        // A null pair leaves both columns blank.
        if(symptomPair!=null) {
        // Both symptoms must be non-null, since startsWith is called on each of them.
        String symptom1 = symptomPair.getSymptom1();
        String symptom2 = symptomPair.getSymptom2();
        // A marker prefix selects the colour and is stripped from the shown text
        if (symptom1.startsWith(strings.get(89))) {
            // The inner checks run in order and the first matching entry wins. Each branch drops a
            // fixed count of leading characters (4, 3, 2, then 1) rather than the length of the
            // entry it matched.
            if (symptom1.startsWith(strings.get(81))) {
                symptom1 = symptom1.substring(4);
                firstView.setTextColor(context.getResources().getColor(R.color.green));
            } else if (symptom1.startsWith(strings.get(80))) {
                symptom1 = symptom1.substring(3);
                firstView.setTextColor(context.getResources().getColor(R.color.red));
            } else if (symptom1.startsWith(strings.get(79))) {
                symptom1 = symptom1.substring(2);
                firstView.setTextColor(context.getResources().getColor(R.color.blue));
            } else {
                symptom1 = symptom1.substring(1);
                // This fallback changes the background, not the text colour, so the text stays the
                // black set in buildRow.
                firstView.setBackgroundColor(context.getResources().getColor(R.color.megenta));
            }
        } else {
            // Unmarked text stays black, the same colour buildRow already set.
            firstView.setTextColor(Color.BLACK);
        }
        // The second column repeats the first column's checks on its own text and view.
        if (symptom2.startsWith(strings.get(89))) {
            if (symptom2.startsWith(strings.get(81))) {
                symptom2 = symptom2.substring(4);
                secondView.setTextColor(context.getResources().getColor(R.color.green));
            } else if (symptom2.startsWith(strings.get(80))) {
                symptom2 = symptom2.substring(3);
                secondView.setTextColor(context.getResources().getColor(R.color.red));
            } else if (symptom2.startsWith(strings.get(79))) {
                symptom2 = symptom2.substring(2);
                secondView.setTextColor(context.getResources().getColor(R.color.blue));
            } else {
                symptom2 = symptom2.substring(1);
                secondView.setBackgroundColor(context.getResources().getColor(R.color.megenta));
            }
        } else {
            secondView.setTextColor(Color.BLACK);
        }
        // The text is set only after stripping, so the removed prefix characters are never shown.
        firstView.setText(symptom1);
        secondView.setText(symptom2);
    }
        return ll;
    }
}
