/*
 * Shows the repertory grid and opens a screen for the tapped tile. Tiles 0 to 3 each open
 * RepItemsActivity, passing the matching name from entry 26 of MainActivity.strings under the key
 * from entry 38; tile 4 opens SearchRepItemsActivity. Every launched intent also carries the tile
 * label from entry 35 under the key from entry 40 and is started through BaseActivity.startWithAd.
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.GridItemAdapter;
import app.garrevio.mirrorlite.activity.BaseActivity;
import app.garrevio.mirrorlite.activity.MainActivity;
import app.garrevio.mirrorlite.activity.RepItemsActivity;
import app.garrevio.mirrorlite.activity.SearchRepItemsActivity;

import java.util.ArrayList;

public class RepGridFragment extends Fragment {

    private Context context;
    private ArrayList<String> labels;
    private String[] repNames;
    private String[] itemKeys;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        labels = MainActivity.strings;
        // repNames and itemKeys are split with the same separator at index 4; repNames is read
        // only at positions 0 to 3, so it needs at least four elements.
        repNames = labels.get(26).split(labels.get(4));
        View rootView = inflater.inflate(R.layout.frag_layout, container, false);
        GridView gridView = rootView.findViewById(R.id.mainGrid);
        int col = 3;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            col = 2;
        }
        gridView.setNumColumns(col);

        itemKeys = labels.get(35).split(labels.get(4));

        gridView.setAdapter(new GridItemAdapter(itemKeys, context, getResources().getColor(R.color.colorShade)));
        gridView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> onGridItemClick(parent, view, position,id));
        return rootView;
    }

    private void onGridItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = null;
        // Cases 0 to 3 differ only in the repNames index, which always equals position.
        switch(position) {
            case 0: intent = new Intent(context, RepItemsActivity.class);
                    intent.putExtra(labels.get(38), repNames[position]);
                    break;
            case 1: intent = new Intent(context, RepItemsActivity.class);
                    intent.putExtra(labels.get(38), repNames[position]);
                    break;
            case 2: intent = new Intent(context, RepItemsActivity.class);
                    intent.putExtra(labels.get(38), repNames[position]);
                    break;
            case 3: intent = new Intent(context, RepItemsActivity.class);
                    intent.putExtra(labels.get(38), repNames[position]);
                    break;
            case 4: intent = new Intent(context, SearchRepItemsActivity.class);
                    break;
        }
        if(intent != null) {
            intent.putExtra(labels.get(40), itemKeys[position]);
            // A long toast with the text from entry 659 appears before every launch except tile 2,
            // including the search tile; for example, tapping tile 1 shows it and tapping tile 2
            // does not.
            if(position != 2) {
                String toastMsg = labels.get(659);
                Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
            }
            BaseActivity.startWithAd(getActivity(), intent);
        }
    }

}
