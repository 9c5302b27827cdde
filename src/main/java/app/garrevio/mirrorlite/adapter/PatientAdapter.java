/*
 * Shows one list row per patient record, where each record is a map from label strings to values,
 * and opens dialogs for that record's symptoms and remedies. getView builds a new row with
 * createRowLayout and fills its text views from the map through format templates held in labels.
 * It then binds the two buttons to showSymptoms and showRemedies for that same record. Every key,
 * separator, template, title and message comes from the shared labels list by index. language is
 * compared with labels.get(49) to choose which part of each stored value is shown, and the remedy
 * index is loaded once in the constructor for every remedy dialog.
 */
package app.garrevio.mirrorlite.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.activity.AnalyzerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PatientAdapter extends ArrayAdapter<HashMap<String, String>> {

    /**
     * Context for dialogs, toasts and row views; it is also passed to the remedy index loader.
     */
    private Activity activity;
    /**
     * Indexed strings used as map keys, separators, format templates and dialog text; the highest
     * index read is 542, so a shorter list makes get throw IndexOutOfBoundsException.
     */
    private ArrayList<String> labels;
    /**
     * Remedy index keyed by the raw remedy field stored in a record, filled once in the
     * constructor and only read afterwards.
     */
    private HashMap<String, AnalyzerActivity.AnalyzerRemedy> entryMap;
    /**
     * Compared with labels.get(49) to pick which part of symptom and remedy text is shown.
     */
    private String language;

    public PatientAdapter(List<HashMap<String, String>> data, Activity context, ArrayList<String> labels, String language) {
        // The resource id is -1 because getView builds every row in code and never inflates a
        // layout through the base class.
        super(context, -1, data);
        this.activity = context;
        this.labels = labels;
        this.language = language;
        // Loaded once with the language given here; nothing shown reloads it, so a different
        // language needs a new adapter.
        entryMap = AnalyzerActivity.loadRemedyIndex(context,language);
    }

    /**
     * Splits the text stored under labels.get(540) into entries on labels.get(0) and shows one
     * line per entry in a dialog; values of ten characters or fewer, or a missing value, show the
     * labels.get(303) toast instead.
     */
    private void showSymptoms(HashMap<String, String> data, View v) {
        String symptom = data.get(labels.get(540));

        if (symptom != null && symptom.length() > 10) {

            AlertDialog.Builder symptoms_case = new AlertDialog.Builder (activity);

            symptoms_case.setTitle(labels.get(218));

            // split treats the label as a regular expression, not as literal text, and drops
            // trailing empty entries.
            String[] entries = symptom.split(labels.get(0));

            StringBuilder display = new StringBuilder();

            // Each entry is split again on labels.get(57); the first part is kept when language
            // equals labels.get(49), the second part otherwise.
            if (language.equals(labels.get(49))) {
                for (String s : entries) {
                    display.append(s.split(labels.get(57))[0]).append(labels.get(473));
                }
            } else {
                for (String s : entries) {
                    // This branch needs every entry to contain the labels.get(57) separator; an
                    // entry without it has only index 0, and reading index 1 throws
                    // ArrayIndexOutOfBoundsException.
                    display.append(s.split(labels.get(57))[1]).append(labels.get(473));
                }
            }
            symptoms_case.setMessage(display.toString());
            symptoms_case.setIcon(R.mipmap.ic_launcher);
            // A null listener means the button only dismisses the dialog.
            symptoms_case.setPositiveButton(labels.get(94), null);
            symptoms_case.show();
        } else
            Toast.makeText(activity, labels.get(303), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the text under labels.get(541) as a flat list of fields separated by labels.get(0) and
     * writes them three at a time as numbered lines: remedy, then two values joined by
     * labels.get(245) and labels.get(367). A null value shows the labels.get(542) toast.
     */
    private void showRemedies(HashMap<String, String> data, View v) {

        String remedies = data.get(labels.get(541));
        if (remedies == null) {
            Toast.makeText(activity, labels.get(542), Toast.LENGTH_SHORT).show();
        } else {
            // The -1 limit keeps trailing empty fields, so a value ending in the separator keeps
            // its empty last field and the groups stay aligned in threes.
            String[] fields = remedies.split(labels.get(0), -1);
            StringBuilder builder = new StringBuilder();
            int i, serial = 1;
            // Example: seven fields give groups at i = 0 and i = 3; at i = 6 the check 7 > 8
            // fails, so the lone seventh field is skipped and two lines are written.
            for (i = 0; i < fields.length; i = i + 3) {
                if (fields.length > i + 2) {
                    String temp_r = fields[i];
                    String temp_s = fields[i + 1];
                    String temp_d = fields[i + 2];

                    // A remedy missing from the index is shown as stored; a found one is replaced
                    // by its code when language equals labels.get(49), otherwise by its label, and
                    // a key mapped to null is left unchanged.
                    if (entryMap.containsKey(temp_r)) {
                        AnalyzerActivity.AnalyzerRemedy entry = entryMap.get(temp_r);

                        if (entry != null)
                            if (language.equals(labels.get(49))) {
                                temp_r = entry.getCode();
                            } else {
                                temp_r = entry.getLabel();
                            }
                    }

                    builder.append(serial).append(labels.get(472))
                            .append(temp_r)
                            .append(labels.get(245))
                            .append(temp_s)
                            .append(labels.get(367))
                            .append(temp_d)
                            .append(labels.get(473));

                    // serial advances only for groups that were written, so numbering stays
                    // continuous.
                    serial += 1;
                }
            }

            // A builder shorter than three characters, such as an empty string that splits into
            // one field and yields no group, shows the labels.get(304) toast instead.
            if (builder.length() > 2) {
                AlertDialog.Builder remedies_case = new AlertDialog.Builder(activity);

                remedies_case.setTitle(labels.get(219));
                remedies_case.setMessage(builder.toString());
                remedies_case.setIcon(R.mipmap.ic_launcher);
                remedies_case.setPositiveButton(labels.get(94), null);
                remedies_case.show();
            } else
                Toast.makeText(activity, labels.get(304), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds one patient row in code. The serial sits centred at the top, with visit date and time
     * below it at start and end. Paid and due sit below the date, the two buttons below paid, and
     * the note spans the full width below the buttons. Placement uses RelativeLayout rules naming
     * sibling ids, so these ids must match the ones getView looks up.
     */
    public RelativeLayout createRowLayout(Context context){

        float dp,scale;
        // density converts dp to pixels, and adding 0.5f before the int cast rounds; with scale
        // 2.0, 10 * 2.0 + 0.5 = 20.5, cast to 20 px of start padding.
        scale = context.getResources().getDisplayMetrics().density;
        AbsListView.LayoutParams params_layout;
        RelativeLayout.LayoutParams params[] = new RelativeLayout.LayoutParams[8];

        RelativeLayout layout = new RelativeLayout(context);

        // Created with WRAP_CONTENT, then only the width is widened, so the row fills the list's
        // width while its height wraps its content.
        params_layout = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
        params_layout.width = AbsListView.LayoutParams.MATCH_PARENT;

        layout.setLayoutParams(params_layout);
        // The row and its buttons are made non-focusable; a focusable child in a list row would
        // otherwise take the row's item clicks.
        layout.setFocusable(false);

        // One parameter object per child, indexed in the order the children are added below.
        params[0] = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params[1] = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params[2] = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params[3] = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params[4] = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params[5] = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params[6] = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params[7] = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        /*
          Holds the patient serial number.
        */
        AppCompatTextView patient = new AppCompatTextView(context);
        dp = 10 * scale + 0.5f;
        patient.setPaddingRelative((int)(dp),0,0,0);
        patient.setId(R.id.tv_patient_serial);
        params[0].addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        patient.setTextAppearance(context,android.R.style.TextAppearance_Holo_Medium);
        layout.addView(patient);
        patient.setLayoutParams(params[0]);

        /*
          Holds the visit date of the patient.
        */
        AppCompatTextView visit_date = new AppCompatTextView(context);
        params[1].addRule(RelativeLayout.BELOW,R.id.tv_patient_serial);
        dp = 10 * scale + 0.5f;
        visit_date.setPaddingRelative((int)(dp),0,0,0);
        visit_date.setId(R.id.tv_visit_date);
        visit_date.setTextAppearance(context,android.R.style.TextAppearance_Holo_Medium);
        layout.addView(visit_date);
        visit_date.setLayoutParams(params[1]);

        /*
          Holds the visit time of the patient.
        */
        AppCompatTextView visit_time = new AppCompatTextView(context);
        // Time shares the line under the serial with the date but is also pinned to the parent's
        // end edge, while the date stays at the start.
        params[2].addRule(RelativeLayout.BELOW,R.id.tv_patient_serial);
        dp = 10 * scale + 0.5f;
        visit_time.setPaddingRelative((int)(dp),0,0,0);
        visit_time.setId(R.id.tv_visit_time);
        params[2].addRule(RelativeLayout.ALIGN_PARENT_END,RelativeLayout.TRUE);
        visit_time.setTextAppearance(context,android.R.style.TextAppearance_Holo_Medium);
        layout.addView(visit_time);
        visit_time.setLayoutParams(params[2]);

        /*
          Holds the amount paid by the patient.
        */
        AppCompatTextView paid = new AppCompatTextView(context);
        params[3].addRule(RelativeLayout.BELOW,R.id.tv_visit_date);
        dp = 10 * scale + 0.5f;
        paid.setPaddingRelative((int)(dp),0,0,0);
        paid.setId(R.id.tv_paid);
        // Paid spans the full width, while due, also below the date, is pinned to the end edge on
        // the same line.
        params[3].width = RelativeLayout.LayoutParams.MATCH_PARENT;
        paid.setTextAppearance(context,android.R.style.TextAppearance_Holo_Medium);
        layout.addView(paid);
        paid.setLayoutParams(params[3]);

        /*
          Holds the amount still due from the patient.
        */
        AppCompatTextView due = new AppCompatTextView(context);
        params[4].addRule(RelativeLayout.BELOW, R.id.tv_visit_date);
        dp = 10 * scale + 0.5f;
        due.setPaddingRelative((int)(dp),0,0,0);
        due.setId(R.id.tv_due);
        params[4].addRule(RelativeLayout.ALIGN_PARENT_END,RelativeLayout.TRUE);
        due.setTextAppearance(context,android.R.style.TextAppearance_Holo_Medium);
        layout.addView(due);
        due.setLayoutParams(params[4]);

        /*
          Buttons that show the patient's symptoms and remedies.
        */
        AppCompatButton symptom = new AppCompatButton(context);
        params[5].addRule(RelativeLayout.BELOW,R.id.tv_paid);
        symptom.setId(R.id.btn_patient_symptoms);
        // The caption is the same label used as the symptom dialog's title.
        symptom.setText(labels.get(218));
        symptom.setFocusable(false);
        layout.addView(symptom);
        symptom.setLayoutParams(params[5]);

        AppCompatButton remedy = new AppCompatButton(context);
        params[6].addRule(RelativeLayout.BELOW,R.id.tv_paid);
        remedy.setId(R.id.btn_patient_remedies);
        remedy.setText(labels.get(280));
        params[6].addRule(RelativeLayout.ALIGN_PARENT_END,RelativeLayout.TRUE);
        remedy.setFocusable(false);
        layout.addView(remedy);
        remedy.setLayoutParams(params[6]);

        /*
          Holds the note for the patient.
        */
        AppCompatTextView note = new AppCompatTextView(context);
        params[7].width = RelativeLayout.LayoutParams.MATCH_PARENT;
        // The note is placed below the symptom button only; the remedy button shares that button's
        // line.
        params[7].addRule(RelativeLayout.BELOW,R.id.btn_patient_symptoms);
        note.setGravity(Gravity.CENTER_HORIZONTAL);
        dp = 10 * scale + 0.5f;
        note.setPaddingRelative((int)(dp),0,0,0);
        note.setId(R.id.tv_note);
        note.setTextAppearance(context,android.R.style.TextAppearance_Holo_Large);
        layout.addView(note);
        note.setLayoutParams(params[7]);

        return layout;

    }

    /**
     * Every call builds a new row instead of reusing convertView, so no text or listener from an
     * earlier item carries over; a null item leaves every view empty and both buttons without
     * listeners.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HashMap<String, String> data = getItem(position);

        // Build the row layout programmatically
        RelativeLayout row = createRowLayout(activity);

        // Get references to the views in the custom layout
        TextView serial = row.findViewById(R.id.tv_patient_serial);
        TextView visitDate = row.findViewById(R.id.tv_visit_date);
        TextView paid = row.findViewById(R.id.tv_paid);
        TextView due = row.findViewById(R.id.tv_due);
        Button symptom = row.findViewById(R.id.btn_patient_symptoms);
        Button remedy = row.findViewById(R.id.btn_patient_remedies);
        TextView note = row.findViewById(R.id.tv_note);

        if (data != null) {
            // Both the template and the map key come from labels, so the row text depends entirely
            // on that list's entries.
            serial.setText(String.format(labels.get(211), data.get(labels.get(448))));

            visitDate.setText(String.format(labels.get(214), data.get(labels.get(449))));

            String paidAmount = data.get(labels.get(537));

            // A missing paid or due amount falls back to labels.get(366), so the template always
            // receives a value.
            if (paidAmount == null) paidAmount = labels.get(366);
            String dueAmount = data.get(labels.get(538));

            if (dueAmount == null) dueAmount = labels.get(366);

            paid.setText(String.format(labels.get(216), paidAmount));
            due.setText(String.format(labels.get(217), dueAmount));

            note.setText(data.get(labels.get(539)));

            // Each listener captures this row's own map, so a click shows that record's symptoms
            // or remedies.
            symptom.setOnClickListener(view -> showSymptoms(data, view));

            remedy.setOnClickListener(view -> showRemedies(data, view));
        }

        return row;
    }
}
