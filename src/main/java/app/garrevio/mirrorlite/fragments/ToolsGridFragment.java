/*
 * Shows the tools grid, whose tile labels come from entry 99 of MainActivity.strings split on the
 * separator at index 4. Each of positions 0 to 7 maps to one activity through a switch. The chosen
 * intent carries the tapped tile's label under the key from entry 40 before
 * BaseActivity.startWithAd launches it. Positions beyond 7 leave the intent null and do nothing.
 */
package app.garrevio.mirrorlite.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.GridItemAdapter;
import app.garrevio.mirrorlite.activity.BaseActivity;
import app.garrevio.mirrorlite.activity.CompareRemedyRepsActivity;
import app.garrevio.mirrorlite.activity.DictionaryActivity;
import app.garrevio.mirrorlite.activity.LabValuesActivity;
import app.garrevio.mirrorlite.activity.MainActivity;
import app.garrevio.mirrorlite.activity.MedicalAbbreviationActivity;
import app.garrevio.mirrorlite.activity.MedicalDictionaryActivity;
import app.garrevio.mirrorlite.activity.RemediesActivity;
import app.garrevio.mirrorlite.activity.RemedyRelationActivity;
import app.garrevio.mirrorlite.activity.ReverseMMRepsActivity;

import java.util.ArrayList;

public class ToolsGridFragment extends Fragment {

    private Context context;
    private ArrayList<String> labels;
    private String[] itemKeys;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context comes from getActivity() without a null check, so onCreateView expects to run
        // while attached; the orientation read below dereferences it.
        context = getActivity();
        labels = MainActivity.strings;
        View rootView = inflater.inflate(R.layout.frag_layout, container, false);
        GridView gridView = rootView.findViewById(R.id.mainGrid);
        int col = 3;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            col = 2;
        }
        gridView.setNumColumns(col);
        // The switch cases must follow the order of labels in entry 99; for example, the fifth
        // label, at position 4, opens DictionaryActivity.
        itemKeys = labels.get(99).split(labels.get(4));

        gridView.setAdapter(new GridItemAdapter(itemKeys, context, getResources().getColor(R.color.colorToolsFragBg)));
        gridView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> onGridItemClick(parent, view, position, id));

        return rootView;
    }

    private void onGridItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent intent = null;
        // position is the adapter index, and it is also the index into itemKeys used for the extra
        // below.
        switch(position)
        {
            case 0: intent = new Intent(context, ReverseMMRepsActivity.class);
                    break;
            case 1: intent = new Intent(context, RemediesActivity.class);
                    break;
            case 2: intent = new Intent(context, CompareRemedyRepsActivity.class);
                    break;
            case 3: intent = new Intent(context, RemedyRelationActivity.class);
                    break;
            case 4: intent = new Intent(context, DictionaryActivity.class);
                    break;
            case 5: intent = new Intent(context, MedicalDictionaryActivity.class);
                    break;
            case 6: intent = new Intent(context, MedicalAbbreviationActivity.class);
                    break;
            case 7: intent = new Intent(context, LabValuesActivity.class);
                    break;
        }
        // itemKeys[position] stays in range because the adapter was built from this same array, so
        // every tappable position has a label.
        if(intent != null) {
            intent.putExtra(labels.get(40), itemKeys[position]);
            BaseActivity.startWithAd(getActivity(), intent);
        }
    }

}
