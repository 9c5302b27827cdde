/*
 * Lists patients, one map per row. Each row is a RelativeLayout in code, with the age at the top
 * end, the patient ID centered at the top, the name below the ID, and the address below the name.
 * getView builds the layout fresh and fills each field with String.format. The labels list
 * supplies both the format patterns (indexes 210 to 213) and the map keys (indexes 447, 453, 455
 * and 456), so it must hold at least 457 entries.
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

public class PatientListAdapter extends ArrayAdapter<HashMap<String, String>> {
    private Context context;
    /**
     * Read only by fixed index in getView; a list shorter than 457 entries throws
     * IndexOutOfBoundsException there for any non-null patient.
     */
    private ArrayList<String> labels;

    public PatientListAdapter(List<HashMap<String, String>> patients, Context aContext, ArrayList<String> labels) {
        // The -1 layout id is unused because rows are built in buildPatientLayout.
        super(aContext, -1, patients);
        this.context = aContext;
        this.labels = labels;
    }

    public RelativeLayout buildPatientLayout(Context context) {
        // Get the screen density
        float scale = context.getResources().getDisplayMetrics().density;
        RelativeLayout mainLayout = new RelativeLayout(context);
        AbsListView.LayoutParams mainParam = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // setPadding is absolute rather than relative, but all four sides are 10 dp, so text
        // direction makes no difference. At density 2.0 each side is 20 px.
        mainLayout.setPadding((int) (10 * scale + 0.5f), (int) (10 * scale + 0.5f),
                (int) (10 * scale + 0.5f), (int) (10 * scale + 0.5f));
        mainLayout.setLayoutParams(mainParam);

        /* Age */
        TextView ageTextView = new TextView(context);
        RelativeLayout.LayoutParams ageTextViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        ageTextView.setId(R.id.tv_patient_age);
        // Pins the age to the end edge: the right in left-to-right layouts and the left in
        // right-to-left ones.
        ageTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        ageTextView.setTextAppearance(context, android.R.style.TextAppearance_Holo_Medium);
        /* Add the new Text View to Main Layout */
        mainLayout.addView(ageTextView);
        /* Assign the Layout parameter */
        ageTextView.setLayoutParams(ageTextViewParams);

        /* Patient ID */
        TextView patientIDTextView = new TextView(context);
        RelativeLayout.LayoutParams patientIdTextViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        patientIDTextView.setId(R.id.tv_patient_id);
        patientIdTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        patientIDTextView.setTextAppearance(context, android.R.style.TextAppearance_Holo_Medium);
        /* Add the new Text View to Main Layout */
        mainLayout.addView(patientIDTextView);
        /* Assign the Layout parameter */
        patientIDTextView.setLayoutParams(patientIdTextViewParams);

        /* Patient Name */
        TextView patientNameTextView = new TextView(context);
        RelativeLayout.LayoutParams patientNameTextViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        // Anchors the name beneath the ID view; this works because the ID view got its id before
        // the rule is resolved at layout time.
        patientNameTextViewParams.addRule(RelativeLayout.BELOW, R.id.tv_patient_id);

        patientNameTextView.setId(R.id.tv_patient_name);

        patientNameTextView.setTextAppearance(context, android.R.style.TextAppearance_Holo_Large);

        /* Add the new Text View to Main Layout */
        mainLayout.addView(patientNameTextView);
        /* Assign the Layout parameter */
        patientNameTextView.setLayoutParams(patientNameTextViewParams);

        /* Patient Address */
        TextView address = new TextView(context);
        RelativeLayout.LayoutParams addressParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        // Chains the address below the name, so the vertical order is ID, then name, then address.
        addressParams.addRule(RelativeLayout.BELOW, R.id.tv_patient_name);

        address.setId(R.id.tv_patient_addr);

        address.setTextAppearance(context, android.R.style.TextAppearance_Holo_Large);

        /* Add the new Text View to Main Layout */
        mainLayout.addView(address);
        /* Assign the Layout parameter */
        address.setLayoutParams(addressParams);


        return mainLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HashMap<String, String> patient = getItem(position);
        // convertView is not reused; each row gets a new layout.
        RelativeLayout viewLayout = buildPatientLayout(context);
        TextView age = viewLayout.findViewById(R.id.tv_patient_age);
        TextView id = viewLayout.findViewById(R.id.tv_patient_id);
        TextView name = viewLayout.findViewById(R.id.tv_patient_name);
        TextView addr = viewLayout.findViewById(R.id.tv_patient_addr);
        if (patient != null){
            // When a key is missing from the map, get returns null, and a %s pattern prints it as
            // the text "null".
            age.setText(String.format(labels.get(210), patient.get(labels.get(456))));
            id.setText(String.format(labels.get(211), patient.get(labels.get(447))));
            name.setText(String.format(labels.get(212), patient.get(labels.get(453))));
            addr.setText(String.format(labels.get(213), patient.get(labels.get(455))));
        }

        return viewLayout;
    }
}
