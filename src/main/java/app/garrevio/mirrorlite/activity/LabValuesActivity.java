/*
 * Shows a searchable table of lab values read from a bundled asset, with a detail dialog for each
 * row. onCreate builds the whole view tree in code, starts a banner ad request and then parses the
 * asset on a background thread. The parsed rows are handed to initViews on the UI thread, which
 * wires the search field and runs the first filter. Each text change re-runs filterRows, which
 * rebuilds the list adapter and the match counter. Search history is loaded in onResume and
 * written back on pause or when the field is cleared.
 */
package app.garrevio.mirrorlite.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.LabDetailAdapter;
import app.garrevio.mirrorlite.storage.AssetLoader;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Views are found by id only in initViews, so every view field stays null until the asset has been
 * parsed.
 */
public class LabValuesActivity extends BaseActivity {

    RelativeLayout container;

    /**
     * Tracks whether the search container is collapsed; seeded from preferences in initViews and
     * flipped by the menu item.
     */
    boolean hidden;
    ListView symptomsList;

    /**
     * Every parsed row as a map from column name to cell text; cells that were empty in the asset
     * have no key, so get returns null for them.
     */
    ArrayList<HashMap<String, String>> allRows ;
    String[] columnNames;
    /**
     * Rows currently shown; onItemClick indexes this list by list position, which matches because
     * the adapter is rebuilt from it on every filter.
     */
    ArrayList<HashMap<String, String>> filteredRows;
    MultiAutoCompleteTextView searchField;

    TextView counterView;
    ImageButton clearButton;

    private ArrayList<String> savedSearch;

    private AdView adView;

    /**
     * Posted from onCreateOptionsMenu, because the menu item's view is created only after the menu
     * has been laid out; until then findViewById returns null and no listener is set.
     */
    private void setupShowHideLongClick() {
        View target = findViewById(R.id.action_show_hide);
        if (target != null) {
            target.setOnLongClickListener(this::onShowHideLongClick);
        }
    }

    /**
     * The first line of the asset is the header and each later line becomes one row map keyed by
     * those header names; if the loader returns null the result is an empty list and columnNames
     * is left unset.
     */
    private ArrayList<HashMap<String, String>> parseRows(Activity parent) {
        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        ArrayList<String> data = AssetLoader.readLines(parent, stringTable.get(409)+stringTable.get(48), stringTable);
        if (data != null) {
            // the first line holds the column names
            columnNames = data.get(0).split(stringTable.get(57));
            data.remove(0);
            for (String line: data) {
                // The limit of -1 keeps trailing empty cells, so cell positions stay aligned with
                // header positions; a line with more cells than the header has columns would index
                // past columnNames.
                String[] cells = line.split(stringTable.get(57), -1);
                HashMap<String, String> row = new HashMap<>();
                for (int i = 0; i < cells.length; i++) {
                    // Empty cells are left out of the map, which is why later readers check for
                    // null rather than for empty text.
                    if (cells[i].length() > 0) {
                        row.put(columnNames[i], cells[i]);
                    }
                }
                result.add(row);
            }
        }
        return result;
    }

    /**
     * The query is lowercased and trimmed, split into pieces, and a row is kept only if every
     * piece is a substring of its joined, lowercased searchable text, in any order. For example, a
     * query that splits into two pieces keeps a row only when both pieces occur somewhere among
     * its first five cells.
     */
    private void filterRows() {
        String query = searchField.getText().toString().toLowerCase().trim();
        // When the query equals stringTable entry 366 no filtering is done and filteredRows
        // becomes the very same list object as allRows.
        if (!query.equals(stringTable.get(366))) {
            String[] components = query.split(stringTable.get(368));
            filteredRows = new ArrayList<>();
            for (int i = 0; i < allRows.size(); i++) {
                HashMap<String, String> row = allRows.get(i);
                // only the first five columns are searched
                StringBuilder sb = new StringBuilder();
                // Requires at least five header columns; missing cells are skipped so the joined
                // text has no gaps.
                for (int j = 0; j < 5; j++) {
                    String cell = row.get(columnNames[j]);
                    if (cell != null) {
                        sb.append(cell);
                        sb.append(stringTable.get(170));
                    }
                }
                boolean matches = true;
                for (String piece: components) {
                    // Matching is plain substring search on lowercased text, so a piece can match
                    // across the separator appended between cells.
                    if (!sb.toString().toLowerCase().contains(piece))
                        matches = false;
                }
                if (matches) {
                    filteredRows.add(row);
                }
            }
        }
        else {
            filteredRows = allRows;
        }
        // The counter is formatted from a stringTable pattern with the number of rows that passed
        // the filter.
        counterView.setText(String.format(stringTable.get(246), filteredRows.size()));
        // A new adapter is created on each call instead of notifying the old one, so the list
        // always reflects the latest filteredRows.
        LabDetailAdapter adapter = new LabDetailAdapter(filteredRows, activity, columnNames);
        symptomsList.setAdapter(adapter);
    }

    /**
     * Builds marked-up text with one entry per non-blank column, in header order, and shows it
     * through Html.fromHtml; the title is the cell of the second column, so the header needs at
     * least two columns.
     */
    private void showRowDialog(HashMap<String, String> row, String[] columnNames) {
        StringBuilder sb = new StringBuilder();
        for (String column: columnNames) {
            String cell = row.get(column);
            if (cell != null && cell.trim().length() > 0) {
                sb.append(stringTable.get(243)).append(column).append(stringTable.get(414)).append(cell).append(stringTable.get(228));
            }
        }
        String contentString = sb.toString();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(row.get(columnNames[1]));
        builder.setMessage(Html.fromHtml(contentString));
        builder.setPositiveButton(stringTable.get(94), null);
        AlertDialog alert = builder.create();
        // Dialog styling is shared with AnalyzerActivity so both screens' dialogs look alike.
        AnalyzerActivity.styleDialog(activity, alert);
        alert.show();
    }

    /**
     * One button with two jobs: with text in the field it saves that text to history and resets
     * the field; with an empty field it opens the history dialog instead.
     */
    private void onClearClick(View v) {
        String query = searchField.getText().toString();
        if (query.length() > 0) {
            RepViewerListActivity.saveSearchHistory(query, savedSearch, activity);
            // Setting the text fires the TextWatcher, which swaps the icon and re-runs the filter.
            searchField.setText(stringTable.get(366));
        }
        else {
            RepViewerListActivity.showSearchHistoryDialog(activity, searchField, savedSearch);
        }
    }

    private void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        HashMap<String, String> row = filteredRows.get(position);
        showRowDialog(row, columnNames);
    }

    /**
     * Must run on the UI thread after allRows has been filled; the first filterRows call fills the
     * list before any typing.
     */
    private void initViews() {
        container = findViewById(R.id.container);
        searchField = findViewById(R.id.et_search);
        clearButton = findViewById(R.id.ib_clear);
        symptomsList = findViewById(R.id.symtoms);
        counterView = findViewById(R.id.tv_counter);
        filterRows();
        clearButton.setOnClickListener(this::onClearClick);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The icon mirrors onClearClick: a clear icon while there is text, a history icon
                // while the field is empty.
                clearButton.setImageResource((searchField.getText().toString().length() > 0) ? R.drawable.ic_clear_black_24dp: R.drawable.ic_history_black_24dp);
                filterRows();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        symptomsList.setOnItemClickListener(this::onItemClick);

        // The collapsed state is restored from preferences under a key built by
        // MainActivity.getKey.
        hidden = prefs.getBoolean(MainActivity.getKey(stringTable.get(86)), false);
        if (hidden) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }

        // The progress indicator is hidden only here, once the data is parsed and the list is
        // populated.
        progressBar.setVisibility(View.GONE);
    }

    private boolean onShowHideLongClick(View v) {
        Toast.makeText(activity, stringTable.get(276), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Runs on the background thread started in onCreate; parsing stays off the UI thread and only
     * view setup is posted back.
     */
    private void loadData() {
        allRows = parseRows(activity);
        runOnUiThread( () -> initViews());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the default locale and the resource configuration to langCode before the layout is
        // built, so resources loaded afterwards follow that language.
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());

        // buildLayout has to run before the ad request because it is where adView is created.
        RelativeLayout activityLayout =  buildLayout(activity, stringTable);
        contentFrame.addView(activityLayout);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdUnitId(stringTable.get(639));
        adView.loadAd(adRequest);
        // The banner starts out GONE in buildLayout and becomes visible only after an ad has
        // loaded, so a failed request leaves no empty space.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The screen title comes from the launching intent's extras, when present.
            setTitle(bundle.getString(stringTable.get(40)));
        }

        new Thread(this::loadData).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem showHideItem =  menu.add(Menu.NONE, R.id.action_show_hide, Menu.NONE, stringTable.get(276));
        showHideItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        showHideItem.setIcon(hidden ? R.drawable.ic_expand_more_black_24dp : R.drawable.ic_expand_less_black_24dp );
        // Delayed to the next message-loop turn so the menu item's view exists when the long-click
        // listener is attached.
        new Handler().post(() -> setupShowHideLongClick());

        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        else if (id == R.id.action_show_hide) {
            // Flips the collapsed state, updates the icon and animates the container; the new
            // state is not written back to preferences here.
            hidden = !hidden;
            item.setIcon(hidden? R.drawable.ic_expand_less_black_24dp: R.drawable.ic_expand_more_black_24dp);
            animateBarVisibility(activity, container, hidden);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    @Override
    protected void onPause() {
        super.onPause();
        // the views are created only after the data has loaded
        if (searchField != null) {
            RepViewerListActivity.saveSearchHistory(searchField.getText().toString(), savedSearch, activity);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume so history saved elsewhere is picked up before the user can
        // clear or search.
        savedSearch = RepViewerListActivity.loadSearchHistory(activity);
    }

    /**
     * Builds the view tree in code: a padded root holding the banner at the top, the search
     * container below it, a text line below the container and the list below that text. Pixel
     * sizes use (int)(n * density + 0.5f), which rounds to the nearest pixel; at density 2.625,
     * 10dp gives 26.75, stored as 26.
     */
    protected RelativeLayout buildLayout(Context context, ArrayList<String> strings) {
        final float dp = context.getResources().getDisplayMetrics().density;
        final RelativeLayout layout00 = new RelativeLayout (context);
        ViewGroup.LayoutParams layoutParams00 = new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout00.setPadding ((int) (10 * dp + 0.5f), (int) (10 * dp + 0.5f), (int) (10 * dp + 0.5f), (int) (10 * dp + 0.5f));
        layout00.setLayoutParams (layoutParams00);

        adView = new AdView(context);
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        adView.setId (R.id.mAdView);
        adView.setAdSize (AdSize.BANNER);

        adView.setVisibility (View.GONE);
        layout00.addView (adView);

        adView.setLayoutParams (adParams);

        RelativeLayout layout0 = new RelativeLayout (context);
        RelativeLayout.LayoutParams layoutParams0 = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParams0.addRule (RelativeLayout.BELOW, R.id.mAdView);
        layout0.setId (R.id.container);

        // The container starts GONE; initViews then sets it to match the saved collapsed state.
        layout0.setVisibility (View.GONE);
        layout00.addView (layout0);

        layout0.setLayoutParams (layoutParams0);
        AppCompatMultiAutoCompleteTextView editText0 = new AppCompatMultiAutoCompleteTextView (context);
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        editText0.setId (R.id.et_search);
        editText0.setEms (10);
        editText0.setHint(strings.get(63));
        editText0.setRawInputType (InputType.TYPE_CLASS_TEXT);
        editText0.setMaxLines (1);
        // The 40dp end padding keeps typed text from running under the clear button, which is
        // placed over the field's end.
        editText0.setPadding ((int) (10 * dp + 0.5f), (int) (15 * dp + 0.5f), (int) (40 * dp + 0.5f), (int) (15 * dp + 0.5f));
        layout0.addView (editText0);

        editText0.setLayoutParams (layoutParams1);
        AppCompatImageButton imageButton0 = new AppCompatImageButton (context);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        imageButton0.setId (R.id.ib_clear);
        // Aligning to both the top and bottom of the search field makes the button as tall as the
        // field, sitting at its end.
        layoutParams2.addRule (RelativeLayout.ALIGN_TOP, R.id.et_search);
        layoutParams2.addRule (RelativeLayout.ALIGN_BOTTOM, R.id.et_search);
        layoutParams2.addRule (RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);

        imageButton0.setBackgroundColor (Color.TRANSPARENT);
        imageButton0.setContentDescription (strings.get(64));
        imageButton0.setPadding ((int) (10 * dp + 0.5f), (int) (10 * dp + 0.5f), (int) (10 * dp + 0.5f), (int) (10 * dp + 0.5f));
        imageButton0.setImageResource (R.drawable.ic_history_black_24dp);
        layout0.addView (imageButton0);

        imageButton0.setLayoutParams (layoutParams2);
        androidx.appcompat.widget.AppCompatButton button0 = new androidx.appcompat.widget.AppCompatButton (context);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParams3.addRule (RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams3.addRule (RelativeLayout.BELOW, R.id.et_search);
        button0.setText (strings.get(65));
        button0.setId (R.id.btn_search);
        // This button is never shown, yet the counter is positioned below it, so the counter sits
        // directly under the search field.
        button0.setVisibility (View.GONE);
        layout0.addView (button0);

        button0.setLayoutParams (layoutParams3);
        AppCompatTextView textView0 = new AppCompatTextView (context);
        RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParams4.addRule (RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams4.addRule (RelativeLayout.BELOW, R.id.btn_search);
        textView0.setId (R.id.tv_counter);
        layout0.addView (textView0);

        textView0.setLayoutParams (layoutParams4);
        AppCompatTextView textView = new AppCompatTextView (context);
        RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        textView.setText (strings.get(652));
        // Placed below the search container, so collapsing the container moves this text and the
        // list beneath it up.
        layoutParams5.addRule (RelativeLayout.BELOW, R.id.container);
        textView.setId (R.id.tvDemoText);
        textView.setTextAlignment (View.TEXT_ALIGNMENT_CENTER);
        layout00.addView (textView);

        textView.setLayoutParams (layoutParams5);
        ListView listView = new ListView (context);
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        listView.setId (R.id.symtoms);
        // Fast scroll and a left-side scrollbar are enabled to move through long result lists.
        listView.setFastScrollEnabled (true);
        listView.setVerticalScrollbarPosition (View.SCROLLBAR_POSITION_LEFT);

        listParams.addRule (RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        listParams.addRule (RelativeLayout.BELOW, R.id.tvDemoText);
        layout00.addView (listView);

        listView.setLayoutParams (listParams);
        return layout00;
    }

}
