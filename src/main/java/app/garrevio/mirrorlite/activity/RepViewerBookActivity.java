/*
 * Shows a list of rubrics handed over by a parent screen, lets the user narrow it with a
 * multi-word search and tick rubrics to keep for later analysis. onCreate builds the views in
 * code, starts the ad and loads data on a background thread. That thread reads the intent extras
 * and shared lists, then posts initViews back to the UI thread, which wires listeners and runs the
 * first applyFilter. Every later keystroke refilters through the text watcher, and ticks are
 * written into the shared selection map. onPause saves that map, the current search and the scroll
 * position, and onResume reloads the search history.
 */
package app.garrevio.mirrorlite.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.RubricRemedyAdapter;
import app.garrevio.mirrorlite.model.Rubric;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class RepViewerBookActivity extends BaseActivity {
    TextView counterView, prefixView;
    MultiAutoCompleteTextView searchInput;
    ImageButton clearButton;
    RelativeLayout container;
    /**
     * allRubrics and sourceRubrics point to the same list from the parent screen; filteredRubrics
     * is either a new list built by applyFilter or that same list when there is no query, so the
     * source itself is never edited.
     */
    ArrayList<Rubric> allRubrics, filteredRubrics, sourceRubrics;
    /**
     * Keyed by English symptom text, so two rubrics with equal English text can't both be
     * selected; the map is loaded and saved through RepViewerListActivity so ticks carry across
     * screens.
     */
    HashMap<String, Rubric> selectedRubrics;
    HashMap<String, AnalyzerActivity.AnalyzerRemedy> analysisByName;
    String title, sourceName, prefixText;
    ListView symptomList;
    /**
     * Read from preferences in initViews and flipped by the show/hide menu item; it picks the
     * expand or collapse icon.
     */
    boolean searchHidden;
    /**
     * scrollPosition is the first visible row captured before a search starts or on pause, used to
     * return there once the query is empty again.
     */
    int scrollPosition, bookType;
    private AdView adView;
    private ArrayList<String> recentSearches;
    /**
     * Long-press handler for the analyze toolbar icon; returning true consumes the long press so
     * no click follows.
     */
    private boolean onAnalyzeLongClick(View view) {

        // Helper method for toolbar icon long press
        Toast.makeText(activity, stringTable.get(141), Toast.LENGTH_SHORT).show();

        return true;
    }
    /**
     * Runs on a background thread started in onCreate, so it touches no views itself and hands off
     * to initViews through runOnUiThread.
     */
    private void loadData() {

        // Load rubrics from previous screen to filter

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            title = extras.getString(stringTable.get(40));
            bookType = extras.getInt(stringTable.get(41));
            sourceName = extras.getString(stringTable.get(38));
            // The prefix falls back to table entry 366 when the extra is absent.
            prefixText = extras.getString(stringTable.get(51), stringTable.get(366));

            analysisByName = AnalyzerActivity.loadRemedyIndex(activity, langCode);

            sourceRubrics = allRubrics = RepViewerParentActivity.currentRubrics;
            selectedRubrics = RepViewerListActivity.loadSelectedRubrics(prefs, stringTable, activity);
        }

        // Posted even when extras are null, so initViews then runs with the list and map fields
        // unset.
        runOnUiThread(() -> initViews());
    }
    /**
     * Called through a posted Handler task because the toolbar item views don't exist yet while
     * onCreateOptionsMenu is running; the null checks cover items that still aren't found.
     */
    private void attachMenuLongClicks() {

        // Helper method for toolbar icon long press

        View showHideItem = findViewById(R.id.action_show_hide);

        if (showHideItem != null)
            showHideItem.setOnLongClickListener(view -> onShowHideLongClick(view));

        View analyzeItem = findViewById(R.id.action_analyze);

        if (analyzeItem != null)
            analyzeItem.setOnLongClickListener(view -> onAnalyzeLongClick(view));
    }
    /**
     * Rebuilds the visible list from the current query and resets the adapter on each call, so it
     * runs once in initViews and again on every text change.
     */
    private void applyFilter() {

        // Filter rubrics but don't alter them
        String query = searchInput.getText().toString().trim();

        if (!query.equals(stringTable.get(366))) {
            // A rubric is kept only if it contains every piece of the split query as a plain,
            // case-sensitive substring. For a query that splits into "head" and "pain", a rubric
            // with "pain in head" is kept and one with only "head" is dropped.
            String[] words = query.split(stringTable.get(368));
            boolean matchAll;

            filteredRubrics = new ArrayList<>();

            // In dual-language mode each word may match either the English or the Bengali text;
            // the words may even match in different languages.
            if (dualLang) {
                for (int i = 0; i < allRubrics.size(); i++) {
                    matchAll = true;

                    for (String word : words) {
                        if (!allRubrics.get(i).getSymptomEn().contains(word) && !allRubrics.get(i).getSymptomBn().contains(word)) {
                            matchAll = false;
                            break;
                        }
                    }

                    if (matchAll)
                        filteredRubrics.add(allRubrics.get(i));
                }
            } else {
                // Outside dual mode, table entry 49 selects the English text and any other
                // language code searches the Bengali text.
                if (langCode.equals(stringTable.get(49))) {
                    for (int i = 0; i < allRubrics.size(); i++) {
                        matchAll = true;

                        for (String word : words) {
                            if (!allRubrics.get(i).getSymptomEn().contains(word)) {
                                matchAll = false;
                                break;
                            }
                        }

                        if (matchAll)
                            filteredRubrics.add(allRubrics.get(i));
                    }
                } else {
                    for (int i = 0; i < allRubrics.size(); i++) {
                        matchAll = true;

                        for (String word : words) {
                            if (!allRubrics.get(i).getSymptomBn().contains(word)) {
                                matchAll = false;
                                break;
                            }
                        }

                        if (matchAll)
                            filteredRubrics.add(allRubrics.get(i));
                    }
                }
            }
        } else
            filteredRubrics = sourceRubrics;

        // The counter shows the filtered count first and the selected count second, using format
        // string 242.
        counterView.setText(String.format(stringTable.get(242), filteredRubrics.size(), selectedRubrics.size()));

        // With an empty source list nothing is drawn and the whole search bar is hidden instead.
        if (sourceRubrics.size() > 0) {
            ArrayAdapter<Rubric> adapter = new RubricRemedyAdapter(activity, filteredRubrics, analysisByName,
                    stringTable, langCode, dualLang);
            symptomList.setAdapter(adapter);

            // Restore check marks
            for (int i = 0; i < filteredRubrics.size(); i++) {
                for (Rubric check : selectedRubrics.values()) {
                    if (filteredRubrics.get(i).getSymptomEn().equals(check.getSymptomEn())) {
                        symptomList.setItemChecked(i, true);
                        break;
                    }
                }
            }

            adapter.notifyDataSetChanged();

            // Scroll is restored only when the box is empty, so clearing a search returns to where
            // browsing stopped before the search.
            if (query.length() == 0)
                restoreScroll(scrollPosition);
        } else
            container.setVisibility(View.GONE);
    }
    /**
     * The HashSet drops repeated words from both languages, so the suggestion array has no
     * duplicates and its order isn't fixed; rubrics with a null symptom in one language still add
     * words from the other.
     */
    public static String[] collectSymptoms(ArrayList<Rubric> repertory) {

        // Collect words from rubrics to create a list for auto complete
        Set<String> symptoms = new HashSet<>();

        for (Rubric rubric : repertory) {
            if (rubric.getSymptomEn() != null)
                symptoms.addAll(BookViewerActivity.splitWords(rubric.getSymptomEn()));

            if (rubric.getSymptomBn() != null)
                symptoms.addAll(BookViewerActivity.splitWords(rubric.getSymptomBn()));
        }

        return symptoms.toArray(new String[0]);
    }
    /**
     * The pixel offset is taken from the first row now on screen, minus the list's top padding, so
     * the restored row keeps its partial offset. With no rows laid out the offset is 0 and the row
     * sits flush at the top.
     */
    private void restoreScroll(int position) {

        // Restore the scroll position saved before filtering
        View v = symptomList.getChildAt(0);
        int offset = (v == null) ? 0 : v.getTop() - symptomList.getPaddingTop();
        symptomList.setSelectionFromTop(position, offset);
    }
    /**
     * With text present, the search is stored in history and the box is reset to entry 366, which
     * fires the text watcher and refilters. With an empty box the same button opens the history
     * dialog instead.
     */
    private void onClearClick(View v) {

        // Clear search, if there is one then save it, if empty show history
        String search = searchInput.getText().toString();

        if (search.length() > 0) {
            RepViewerListActivity.saveSearchHistory(search, recentSearches, activity);
            searchInput.setText(stringTable.get(366));
        } else
            RepViewerListActivity.showSearchHistoryDialog(activity, searchInput, recentSearches);
    }
    /**
     * In multiple-choice mode the list has already toggled the row's check before this runs, so
     * isItemChecked gives the new state.
     */
    private void onSymptomClick(AdapterView<?> parent, View view, int position, long id) {
        // Save selected rubrics
        Rubric record = filteredRubrics.get(position);

        if (symptomList.isItemChecked(position)) {
            // The cap comes from table entry 637. If it parses to N, ticks are accepted while the
            // map holds fewer than N, so the map can reach N. The N+1th tick is refused and its
            // check mark is undone.
            if (selectedRubrics.size() < Integer.parseInt(stringTable.get(637)))
                selectedRubrics.put(record.getSymptomEn(), record);
            else {
                Toast.makeText(activity, stringTable.get(295), Toast.LENGTH_SHORT).show();
                symptomList.setItemChecked(position, false); // cancel the check mark
            }
        } else
            selectedRubrics.remove(record.getSymptomEn());

        counterView.setText(String.format(stringTable.get(242), filteredRubrics.size(), selectedRubrics.size()));
    }
    /**
     * Must run after buildLayout has added the views, since each field is looked up by the ids
     * given there.
     */
    private void initViews() {
        counterView = findViewById(R.id.tv_counter);
        prefixView = findViewById(R.id.tv_prefix);
        searchInput = findViewById(R.id.et_search);
        clearButton = findViewById(R.id.ib_clear);
        container = findViewById(R.id.container);
        symptomList = findViewById(R.id.symptoms);
        searchHidden = prefs.getBoolean(MainActivity.getKey(stringTable.get(86)), false);

        setTitle(title);

        prefixView.setText(prefixText);

        container.setVisibility(View.VISIBLE);
        String[] suggestions = collectSymptoms(sourceRubrics);
        RepViewerListActivity.setSearchSuggestions(searchInput, suggestions, activity);

        progressBar.setVisibility(View.GONE);

        // The first filter runs before the text watcher and click listener are attached, so
        // filling the list doesn't trigger them.
        applyFilter();

        clearButton.setOnClickListener(view -> onClearClick(view));

        // Add symptoms to selected list
        symptomList.setOnItemClickListener((parent, view, position, id) -> onSymptomClick(parent, view, position, id));

        searchInput.addTextChangedListener(new TextWatcher() {

            // The position is captured only while the box is still empty, i.e. on the first
            // character of a new search. Later keystrokes don't overwrite the browsing position.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // Save scroll when filtering starts
                if (searchInput.getText().toString().length() == 0)
                    scrollPosition = symptomList.getFirstVisiblePosition();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The button icon follows the box: clear while text is present, history when
                // empty, matching the two branches of onClearClick.
                if (searchInput.getText().toString().length() > 0)
                    clearButton.setImageResource(R.drawable.ic_clear_black_24dp);
                else
                    clearButton.setImageResource(R.drawable.ic_history_black_24dp);

                applyFilter();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
    private boolean onShowHideLongClick(View view) {

        // Helper method for toolbar icon long press
        Toast.makeText(activity, stringTable.get(276), Toast.LENGTH_SHORT).show();

        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Apply the chosen language
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());

        // Build the layout in code
        RelativeLayout layout = buildLayout(activity);
        contentFrame.addView(layout);

        AdRequest adRequest = new AdRequest.Builder().build();

        // Load ads
        adView.setAdUnitId(stringTable.get(639));
        adView.loadAd(adRequest);

        // Show ad view
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        // Collect all data in background thread
        new Thread(() -> loadData()).start();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Add show/hide and analyze buttons to menu
        MenuItem showHideItem = menu.add(Menu.NONE, R.id.action_show_hide, Menu.NONE, stringTable.get(276));
        showHideItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        showHideItem.setIcon(searchHidden ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);

        // Order 1 places analyze after show/hide, which uses Menu.NONE (0).
        MenuItem analyzeItem = menu.add(Menu.NONE, R.id.action_analyze, 1, stringTable.get(141));
        analyzeItem.setIcon(R.drawable.ic_insert_chart_black_24dp);
        analyzeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Add long click listener for toolbar icons
        new Handler().post(() -> attachMenuLongClicks());

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_show_hide) {
            // This flips searchHidden and picks the matching icon in one step.
            item.setIcon((searchHidden = !searchHidden) ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
            BaseActivity.animateBarVisibility(activity, container, searchHidden);
            return true;
        } else if (id == R.id.action_analyze) {
            // The next screen receives only the source name and book type; the selection reaches
            // it through the map saved in onPause.
            Intent analyze = new Intent(getBaseContext(), PreviewSymtomsActivity.class);
            analyze.putExtra(stringTable.get(38), sourceName);
            analyze.putExtra(stringTable.get(41), bookType);
            startWithAd(activity, analyze);
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause() {
        super.onPause();

        // Save search history first
        if (searchInput != null)
            RepViewerListActivity.saveSearchHistory(searchInput.getText().toString(), recentSearches, activity);

        // Save selected rubrics for later
        if (selectedRubrics != null)
            RepViewerListActivity.saveSelectedRubrics(prefs, selectedRubrics, activity);

        if (symptomList != null)
            scrollPosition = symptomList.getFirstVisiblePosition();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each resume so history saved by other screens is seen; onClearClick relies
        // on this list being present.
        recentSearches = RepViewerListActivity.loadSearchHistory(activity);
    }

    /**
     * Builds the view tree in code: an outer padded layout holding the ad, a search bar container
     * below it and the symptom list. The ids set here are the ones initViews looks up.
     */
    public RelativeLayout buildLayout(Context context) {

        // Screen density for dynamic layout
        float density = context.getResources().getDisplayMetrics().density;

        RelativeLayout layout = new RelativeLayout(context);

        // Set layout parameters
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Converts 10 dp to pixels, rounding by adding 0.5 before truncation. At density 0.75 this
        // gives 7.5 + 0.5 = 8 px; at 2.0 it gives 20 px.
        final int itemPadding = (int) (10 * density + 0.5f);

        layout.setPaddingRelative(itemPadding, itemPadding, itemPadding, itemPadding);
        layout.setLayoutParams(params);

        // Add AdView first
        adView = new AdView(context);

        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        adView.setId(R.id.mAdView);
        adView.setAdSize(AdSize.BANNER);
        adView.setVisibility(View.GONE);

        layout.addView(adView);
        adView.setLayoutParams(adParams);

        // Add Relative layout that holds all other's
        RelativeLayout relativeLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The container hangs below the ad view and starts GONE; applyFilter makes it visible only
        // when there are rubrics.
        relParams.addRule(RelativeLayout.BELOW, R.id.mAdView);
        relativeLayout.setId(R.id.container);
        relativeLayout.setVisibility(View.GONE);

        layout.addView(relativeLayout);
        relativeLayout.setLayoutParams(relParams);

        // Scroll view for prefix/symptoms
        HorizontalScrollView scrollView = new HorizontalScrollView(context);

        RelativeLayout.LayoutParams svParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        scrollView.setId(R.id.sv_prefix);

        relativeLayout.addView(scrollView);
        scrollView.setLayoutParams(svParams);

        // Linear sub view for prefix/symptoms
        LinearLayout linearLayout = new LinearLayout(context);

        FrameLayout.LayoutParams linParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        linearLayout.setOrientation(LinearLayout.VERTICAL);

        scrollView.addView(linearLayout);
        linearLayout.setLayoutParams(linParams);

        // AppCompatTextView for prefix
        AppCompatTextView actvPrefix = new AppCompatTextView(context);

        LinearLayout.LayoutParams pfxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        actvPrefix.setId(R.id.tv_prefix);
        actvPrefix.setMaxLines(1);
        actvPrefix.setPaddingRelative((int) (5 * density + 0.5f), 0, 0, 0);
        actvPrefix.setTextSize(18);

        linearLayout.addView(actvPrefix);
        actvPrefix.setLayoutParams(pfxParams);

        // MultiAutoCompleteTextView for search
        MultiAutoCompleteTextView multiAutoCompleteTextView = new AppCompatMultiAutoCompleteTextView(context);

        RelativeLayout.LayoutParams matParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        multiAutoCompleteTextView.setId(R.id.et_search);
        multiAutoCompleteTextView.setEms(10);
        multiAutoCompleteTextView.setHint(stringTable.get(63));

        matParams.addRule(RelativeLayout.BELOW, R.id.sv_prefix);
        multiAutoCompleteTextView.setRawInputType(InputType.TYPE_CLASS_TEXT);
        multiAutoCompleteTextView.setMaxLines(1);
        // The 40 dp right padding reserves room for the clear button, which is laid over the
        // field's right end.
        multiAutoCompleteTextView.setPadding(itemPadding, (int) (15 * density + 0.5f), (int) (40 * density + 0.5f), (int) (15 * density + 0.5f));

        relativeLayout.addView(multiAutoCompleteTextView);
        multiAutoCompleteTextView.setLayoutParams(matParams);

        // ImageButton for search clear button
        ImageButton imageButton = new AppCompatImageButton(context);

        RelativeLayout.LayoutParams ibParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        imageButton.setId(R.id.ib_clear);

        // Aligning both top and bottom to the search field makes the button exactly as tall as the
        // field.
        ibParams.addRule(RelativeLayout.ALIGN_TOP, R.id.et_search);
        ibParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.et_search);
        ibParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);

        imageButton.setBackgroundColor(Color.TRANSPARENT);
        imageButton.setContentDescription(stringTable.get(64));
        imageButton.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
        imageButton.setImageResource(R.drawable.ic_history_black_24dp);

        relativeLayout.addView(imageButton);
        imageButton.setLayoutParams(ibParams);

        // TextView for counter
        TextView textView = new TextView(context);

        RelativeLayout.LayoutParams ctvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        textView.setId(R.id.tv_counter);

        ctvParams.addRule(RelativeLayout.BELOW, R.id.et_search);
        ctvParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        relativeLayout.addView(textView);
        textView.setLayoutParams(ctvParams);

        // Add symptom list
        ListView listView = new ListView(context);

        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        listView.setId(R.id.symptoms);
        listView.setFastScrollEnabled(true);
        // Multiple-choice mode lets the list keep a check state per row, which onSymptomClick and
        // applyFilter read and set.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);
        listParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        // The list is anchored below the search container in the outer layout, so it shifts when
        // the container is shown or hidden.
        listParams.addRule(RelativeLayout.BELOW, R.id.container);

        layout.addView(listView);
        listView.setLayoutParams(listParams);

        return layout;
    }
}
