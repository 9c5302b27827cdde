/*
 * Shows the patient grid and routes each tile tap to a patient screen. onCreateView needs a host
 * activity: it opens the SharedPreferences file named by R.string.data, builds tile labels from
 * entry 128 of MainActivity.strings split on the separator at index 4, and returns null when no
 * activity is attached. Tiles 0, 1, 3 and 4 start their activity through BaseActivity.startWithAd
 * with the tile label as an extra. Tile 2 instead asks for confirmation, overwrites stored patient
 * entries, then opens PatientActivity directly.
 */
package app.garrevio.mirrorlite.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.GridItemAdapter;
import app.garrevio.mirrorlite.activity.BaseActivity;
import app.garrevio.mirrorlite.activity.MainActivity;
import app.garrevio.mirrorlite.activity.PatientActivity;
import app.garrevio.mirrorlite.activity.PatientImportActivity;
import app.garrevio.mirrorlite.activity.PrescriptionActivity;
import app.garrevio.mirrorlite.activity.PreviewSymtomsActivity;

import java.util.ArrayList;

public class PatientGridFragment extends Fragment {

    private Context context;
    private ArrayList<String> labels;
    private SharedPreferences prefs;
    private String[] itemKeys;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getActivity() is null when the fragment is not attached; prefs is assigned only inside
        // this branch, and the confirmation handler for tile 2 relies on it.
        context = getActivity();
        labels = MainActivity.strings;
        if(context != null) {
            prefs = context.getSharedPreferences(getString(R.string.data), Context.MODE_PRIVATE);
            View rootView = inflater.inflate(R.layout.frag_layout, container, false);
            GridView gridView = rootView.findViewById(R.id.mainGrid);
            int col = 3;
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                col = 2;
            }
            gridView.setNumColumns(col);

            itemKeys = labels.get(128).split(labels.get(4));

            // The split labels are shown on the tiles and are also sent as the Intent extra in the
            // click handler, so position N sends element N.
            gridView.setAdapter(new GridItemAdapter(itemKeys, context, getResources().getColor(R.color.colorPatientsFragBg)));
            gridView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> onGridItemClick(parent,view,position,id));
            return rootView;
        }
        return null;
    }

    private void onGridItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = null;
        switch(position) {
            case 0: intent = new Intent(context, PreviewSymtomsActivity.class);
                    break;
            case 1: intent = new Intent(context, PatientActivity.class);
                    break;
            case 2: // confirm, then reset the stored patient entries and open a new patient
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                    dialogBuilder.setIcon(R.mipmap.ic_launcher);
                    dialogBuilder.setTitle(labels.get(31));
                    dialogBuilder.setMessage(labels.get(32));
                    // The reset runs only on the positive button; the negative button, given a
                    // null listener, just dismisses the dialog.
                    dialogBuilder.setPositiveButton(labels.get(33), (dialog, which) -> {
                        if(getActivity() != null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            // The three keys from indices 27 to 29 all receive the same value from
                            // index 366, and the key from index 97 gets a freshly built visit
                            // record.
                            editor.putString(MainActivity.getKey(labels.get(27)), labels.get(366));
                            editor.putString(MainActivity.getKey(labels.get(28)), labels.get(366));
                            editor.putString(MainActivity.getKey(labels.get(29)), labels.get(366));
                            editor.putString(MainActivity.getKey(labels.get(97)),PatientActivity.buildVisitRecord(labels));
                            // apply() updates the in-memory preferences at once and writes to disk
                            // in the background, so PatientActivity, started right after, already
                            // sees the new values.
                            editor.apply();
                        }
                        // This start does not go through startWithAd, and it still happens when
                        // the activity check above fails, in which case no entries are reset.
                        context.startActivity(new Intent(context, PatientActivity.class));
                    });
                    dialogBuilder.setNegativeButton(labels.get(34), null);
                    dialogBuilder.show();
                    break;
            case 3: intent = new Intent(context, PatientImportActivity.class);
                    break;
            case 4: intent = new Intent(context, PrescriptionActivity.class);
                    break;
        }
        // Tile 2 leaves intent null, so this block runs only for the other tiles; positions above
        // 4 also fall through with null.
        if(intent != null) {
            intent.putExtra(labels.get(40), itemKeys[position]);
            BaseActivity.startWithAd(getActivity(), intent);
        }
    }

}
