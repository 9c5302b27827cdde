/*
 * Builds a grid of book tiles and opens a screen for the tapped tile. onCreateView reads tile
 * labels and per-tile keys from the shared label list in MainActivity.strings, splitting entries
 * on the separator held at index 4, and keeps the keys in itemKeys for the click handler. Tapping
 * one of the first eleven tiles opens BookIndexActivity with that tile's key and title; tile 11
 * opens SearchBookChaptersActivity with its title only.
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
import app.garrevio.mirrorlite.activity.BookIndexActivity;
import app.garrevio.mirrorlite.activity.MainActivity;
import app.garrevio.mirrorlite.activity.SearchBookChaptersActivity;

import java.util.ArrayList;

public class BookGridFragment extends Fragment {

    private Context context;
    private ArrayList<String> labels;
    private String[] itemKeys;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        labels = MainActivity.strings;
        View rootView = inflater.inflate(R.layout.frag_layout, container, false);
        GridView gridView = rootView.findViewById(R.id.mainGrid);
        int col = 3;
        // Portrait gets two columns; any other orientation gets three.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            col = 2;
        }
        gridView.setNumColumns(col);

        // Both arrays are split with the same separator, so grid position N maps to element N of
        // each; a tapped position past the end of itemKeys would throw.
        itemKeys = labels.get(200).split(labels.get(4));
        String[] gridValues = labels.get(98).split(labels.get(4));

        gridView.setAdapter(new GridItemAdapter(gridValues, context, getResources().getColor(R.color.blue)));
        gridView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> onGridItemClick(parent, view, position, id));
        return rootView;
    }

    private void onGridItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = null;
        switch(position) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                    intent = new Intent(context, BookIndexActivity.class);
                    intent.putExtra(labels.get(39), itemKeys[position]);
                    break;
            case 11: intent = new Intent(context, SearchBookChaptersActivity.class);
                     break;
            default: break;
        }
        // The title comes from re-splitting entry 98, the same source the adapter shows, so the
        // extra matches the tapped tile's text; positions above 11 leave intent null and open
        // nothing.
        if(intent != null) {
            String[] heading = labels.get(98).split(labels.get(4));
            intent.putExtra(labels.get(40), heading[position]);
            BaseActivity.startWithAd(getActivity(), intent);
        }
    }

}
