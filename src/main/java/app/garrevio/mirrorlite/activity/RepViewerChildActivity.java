/*
 * Shows one level of a repertory symptom tree. It lists the next-level names under the current
 * symptom prefix, lets the user filter them with search tokens and toggle selection of the current
 * rubric, and opens the next level when an item is tapped. onCreate builds the layout in code and
 * starts loadIntentData on a background thread; that method reads the intent and hands off to
 * setupViews on the UI thread. filterSymptoms narrows allRubrics to the nested entries, picks out
 * the current rubric and collapses child names. applyFilter then turns matchedRubrics into
 * filteredRubrics on every search edit. The selection map and search history are shared with other
 * screens through preferences and are reloaded in onResume.
 */
package app.garrevio.mirrorlite.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.RubricNameAdapter;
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

public class RepViewerChildActivity extends BaseActivity {

    // region Variables
    TextView counterView, prefixView, remediesView;
    MultiAutoCompleteTextView searchField;
    ListView symptomList;
    RubricNameAdapter rubricAdapter;
    Button selectButton;
    ImageButton clearButton;
    RelativeLayout container;
    /**
     * scrollPosition is the first visible list row, saved when a search starts or the screen
     * pauses and restored when the search text is cleared; chapterNumber is only passed on to the
     * next screens.
     */
    int scrollPosition, chapterNumber;
    String prefix, chapterTitle, bookName;
    /**
     * allRubrics starts as every rubric handed to this level and is replaced by the nested entries
     * only inside filterSymptoms. matchedRubrics holds one entry per distinct next-level name.
     * filteredRubrics is the subset currently shown, or the same list object as matchedRubrics
     * when there is no search.
     */
    ArrayList<Rubric> allRubrics, matchedRubrics, filteredRubrics;
    /**
     * Loaded in onResume, so it is null until the first resume has run.
     */
    private ArrayList<String> history;
    /**
     * Set by filterSymptoms when a rubric's English path equals the prefix exactly; it stays null
     * if no such rubric exists, in which case the select button is never made visible.
     */
    Rubric currentRubric = null;
    boolean isExpanded;
    /**
     * Mirrors whether currentRubric's English path is a key in selectedRubrics; onSelectClick
     * flips it only after a successful add or remove.
     */
    boolean isSelected = false;
    private AdView adView;
    /**
     * Keyed by the rubric's English symptom path, so selecting the same path twice replaces rather
     * than duplicates the entry.
     */
    HashMap<String, Rubric> selectedRubrics;
    HashMap<String, AnalyzerActivity.AnalyzerRemedy> remedyLookup;
    // endregion

    /** Initialize and wire up all views after loading is complete */
    private void setupViews() {

        // Hide loading indicator
        progressBar.setVisibility(View.GONE);
        // Load views
        counterView        = findViewById(R.id.tv_counter);
        // All lookups depend on createLayout having already been added to contentFrame in
        // onCreate, because every id here is assigned there.
        prefixView         = findViewById(R.id.tv_prefix);
        remediesView       = findViewById(R.id.tv_remedies);
        searchField        = findViewById(R.id.et_search);
        selectButton       = findViewById(R.id.btn_select);
        clearButton        = findViewById(R.id.ib_clear);
        container          = findViewById(R.id.container);
        symptomList        = findViewById(R.id.symptoms);

        // Initialize symptom list
        filteredRubrics = new ArrayList<>();

        // Set activity title
        setTitle(chapterTitle);

        // Set current symptom prefix
        prefixView.setText(prefix);

        // Collapse input container if user prefers it
        isExpanded = prefs.getBoolean(MainActivity.getKey(stringTable.get(86)), false);
        // The menu may already be built with the default icon, so it is rebuilt for this state.
        invalidateOptionsMenu();
        // The search container is shown when the stored flag is false and hidden when it is true,
        // and the menu icon is chosen from the same flag.
        if (!isExpanded) {
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
        }

        // Load symptoms for current prefix
        matchedRubrics = filterSymptoms(prefix, langCode);

        // Setup UI if there are symptoms
        if (matchedRubrics.size() > 0) {

            // Runs with whatever text the search field holds, which is normally the initial empty
            // field, so the first call fills the list and the counter.
            applyFilter();
            // Set search suggestions
            String[] suggestions = buildSearchTerms(matchedRubrics);
            // Suggestions come from matchedRubrics, whose display names have been overwritten with
            // next-level segments, so only words from this level's names are offered.
            RepViewerListActivity.setSearchSuggestions(searchField, suggestions, activity);

        } else {
            // Hide empty search bar
            container.setVisibility(View.GONE);
        }

        // Setup button listeners
        selectButton.setOnClickListener(this::onSelectClick);
        // The clear button has two roles, chosen by whether the field has text; see onClearClick.
        clearButton.setOnClickListener(this::onClearClick);
        symptomList.setOnItemClickListener(this::onItemClick);

        // Update clear icon based on search text
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Saves the scroll position only while the field is still empty, that is, just
                // before the first character of a new search, so the position from before
                // filtering is what applyFilter later restores.
                if (searchField.getText().toString().length() == 0) {
                    // Save list scroll position when filtering
                    scrollPosition = symptomList.getFirstVisiblePosition();
                }
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchField.getText().toString().length() > 0) {
                    // The icon matches what onClearClick will do: clear icon when there is text to
                    // clear, history icon when tapping will open the history dialog.
                    clearButton.setImageResource(R.drawable.ic_clear_black_24dp);
                } else {
                    clearButton.setImageResource(R.drawable.ic_history_black_24dp);
                }
                // Update visible symptoms
                applyFilter();
            }
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    // Show temporary tooltip when user long clicks the expand/collapse icon
    private boolean onShowHideLongClick(View view) {
        Toast.makeText(activity, stringTable.get(276), Toast.LENGTH_SHORT).show();
        return true;
    }

    // Show temporary tooltip when user long clicks the analyzer icon
    private boolean onAnalyzeLongClick(View view) {
        Toast.makeText(activity, stringTable.get(141), Toast.LENGTH_SHORT).show();
        return true;
    }

    /** Load rubric data from intent, then initialize views on UI thread */
    private void loadIntentData() {

        // Get symptom prefix from intent
        Intent intent = getIntent();
        // If there are no extras, none of the fields below are set, and setupViews still runs
        // afterward.
        Bundle extras = intent.getExtras();

        if (extras != null) {

            chapterTitle = extras.getString(stringTable.get(40));
            // When the prefix extra is absent, the default comes from the same string-table entry
            // that applyFilter treats as the unfiltered search text.
            prefix = extras.getString(stringTable.get(51), stringTable.get(366));
            // Get chapter number / book name from intent
            bookName = extras.getString(stringTable.get(38));
            chapterNumber = extras.getInt(stringTable.get(41));

            // Load remedy index for remedy text builder
            remedyLookup = AnalyzerActivity.loadRemedyIndex(activity, langCode);

            // Load symptoms from intent or from static field
            allRubrics = intent.hasExtra(stringTable.get(241)) ?
                    (extras.getParcelableArrayList(stringTable.get(241))) : RepViewerParentActivity.currentRubrics;
            // Load selected symptoms
            selectedRubrics = RepViewerListActivity.loadSelectedRubrics(prefs, stringTable, activity);
        }
        // Setup UI on main thread
        runOnUiThread(this::setupViews);
    }

    // Attach tooltips to action bar icons
    private void attachLongClickListeners() {

        // The action-bar item views may not exist yet when this runs, so each lookup can return
        // null and is skipped in that case.
        View showHide = findViewById(R.id.action_show_hide);
        if (showHide != null) {
            showHide.setOnLongClickListener(this::onShowHideLongClick);
        }

        View analyze = findViewById(R.id.action_analyze);
        if (analyze != null) {
            analyze.setOnLongClickListener(this::onAnalyzeLongClick);
        }
    }

    /** Filter symptom list based on search field text */
    private void applyFilter() {

        // Trimmed, so leading and trailing spaces neither create empty tokens at the ends nor
        // change what counts as the default text.
        String searchText = searchField.getText().toString().trim();

        // If search text differs from the default value
        if (!searchText.equals(stringTable.get(366))) {

            // Split search text into tokens
            String[] searchTokens = searchText.split(stringTable.get(368));
            // A fresh list is built each time rather than cleared, because in the unfiltered
            // branch filteredRubrics aliases matchedRubrics and clearing it would empty the
            // source.
            filteredRubrics = new ArrayList<>();

            // Match against English + Bengali
            if (dualLang) {

                // A rubric is kept only if every token appears somewhere in either its English or
                // its Bengali display name. Each token may match in a different language: with
                // tokens "a" and "b", English "xa" and Bengali "yb" still match. Matching uses
                // String.contains, so it is case-sensitive substring matching.
                for (int rubricIndex = 0; rubricIndex < matchedRubrics.size(); rubricIndex++) {

                    boolean isMatch = true;
                    for (String token : searchTokens) {

                        // Check if current token exists in English or Bengali title
                        if (!matchedRubrics.get(rubricIndex).getDisplayNameEn().contains(token) &&
                                !matchedRubrics.get(rubricIndex).getDisplayNameBn().contains(token)) {
                            isMatch = false;
                            break;
                        }
                    }

                    if (isMatch) {
                        filteredRubrics.add(matchedRubrics.get(rubricIndex));
                    }
                }

            } else if (langCode.equals(stringTable.get(49))) {

                // English-only filtering
                for (int rubricIndex = 0; rubricIndex < matchedRubrics.size(); rubricIndex++) {

                    // Same all-tokens rule as above, but only the English display name is
                    // searched; one missing token rejects the rubric immediately via break.
                    boolean isMatch = true;
                    for (String token : searchTokens) {

                        if (!matchedRubrics.get(rubricIndex).getDisplayNameEn().contains(token)) {
                            isMatch = false;
                            break;
                        }
                    }

                    if (isMatch) {
                        filteredRubrics.add(matchedRubrics.get(rubricIndex));
                    }
                }

            } else {

                // Bengali-only filtering
                for (int rubricIndex = 0; rubricIndex < matchedRubrics.size(); rubricIndex++) {

                    // Same all-tokens rule, searching only the Bengali display name.
                    boolean isMatch = true;
                    for (String token : searchTokens) {

                        if (!matchedRubrics.get(rubricIndex).getDisplayNameBn().contains(token)) {
                            isMatch = false;
                            break;
                        }
                    }

                    if (isMatch) {
                        filteredRubrics.add(matchedRubrics.get(rubricIndex));
                    }
                }
            }

        } else {

            // Otherwise show all symptoms
            filteredRubrics = matchedRubrics;
        }

        // Update item count + selected count
        counterView.setText(String.format(
                stringTable.get(242),
                filteredRubrics.size(),
                selectedRubrics.size()
        ));

        // Refresh adapter with filtered list
        rubricAdapter = new RubricNameAdapter(
                filteredRubrics,
                activity,
                langCode,
                stringTable,
                dualLang
        );

        // A new adapter is created on each keystroke instead of updating the old one, so the list
        // always reflects the newly built filteredRubrics.
        symptomList.setAdapter(rubricAdapter);
        rubricAdapter.notifyDataSetChanged();

        // Restore scroll position when search is cleared
        if (searchText.length() == 0) {
            // Only on empty text, pairing with the save in beforeTextChanged; while filtering, the
            // list shows from its top.
            restoreScrollPosition(scrollPosition);
        }
    }


    /** Find all rubrics that belong to current symptom prefix */
    private ArrayList<Rubric> findChildRubrics(String searchKey) {

        // Collects the rubric whose English path equals the key plus all of its descendants.
        ArrayList<Rubric> childRubrics = new ArrayList<>();
        // Build prefix for nested symptom hierarchy
        String nestedPrefix = searchKey + stringTable.get(245);

        // Reads allRubrics, which filterSymptoms has already narrowed to the current level's
        // nested entries, so only those can be passed on.
        for (Rubric rubric : allRubrics) {

            // Match exact symptom OR child symptoms starting with key
            boolean isExactMatch = rubric.getSymptomEn().equals(searchKey);
            // Requiring the separator after the key keeps sibling paths out. With separator S and
            // key "A S B", "A S B S C" matches but "A S BC" does not.
            boolean isChildMatch = rubric.getSymptomEn().startsWith(nestedPrefix);

            if (isExactMatch || isChildMatch) {
                childRubrics.add(rubric);
            }
        }

        return childRubrics;
    }

    /** Build search suggestion dictionary from rubric names */
    public static String[] buildSearchTerms(ArrayList<Rubric> symptoms) {

        // A HashSet drops repeated words across rubrics and languages, so the resulting array has
        // no duplicates and no guaranteed order.
        Set<String> terms = new HashSet<>();  // unique words

        for (Rubric rubric : symptoms) {

            // Add English tokens
            if (rubric.getDisplayNameEn() != null) {
                // Null display names are skipped rather than split, so a rubric missing one
                // language still contributes the other.
                terms.addAll(BookViewerActivity.splitWords(rubric.getDisplayNameEn()));
            }

            // Add Bengali tokens
            if (rubric.getDisplayNameBn() != null) {
                terms.addAll(BookViewerActivity.splitWords(rubric.getDisplayNameBn()));
            }
        }

        return terms.toArray(new String[0]);    // Build array of distinct terms only
    }

    /** Filter symptoms under current prefix level */
    private ArrayList<Rubric> filterSymptoms(String prefix, String langCode) {

        // === Helper lists ===
        ArrayList<Rubric> remaining = new ArrayList<>();
        ArrayList<Rubric> visibleSymptoms = new ArrayList<>();

        // prefixLevel is the number of segments in the prefix, which is also the index of the next
        // segment in a child path. With separator S and prefix "A S B", prefixLevel is 2 and child
        // "A S B S C S D" splits to [A, B, C, D], giving "C".
        int prefixLevel = prefix.split(stringTable.get(245)).length;
        String nestedPrefix = prefix + stringTable.get(245);

        // Has side effects beyond the return value: it sets currentRubric, isSelected, the
        // remedies text and the button visibility. It also overwrites display names on the shared
        // Rubric objects and replaces allRubrics, so it must run on the UI thread after the views
        // have been looked up.
        for (Rubric rubric : allRubrics) {

            String symptomEn = rubric.getSymptomEn();

            // Only include entries matching current symptom prefix
            if (!symptomEn.startsWith(prefix)) continue;

            // Entries that start with the prefix but do not continue with the separator, such as
            // "AB" under prefix "A", match neither branch and are dropped.
            if (symptomEn.equals(prefix)) {

                // Exact match: this is the current rubric
                currentRubric = rubric;

                // Check if this symptom is already selected
                for (Rubric rubricSelected : selectedRubrics.values()) {
                    // Compares by English path against every stored selection; the key lookup is
                    // not used, but the result is the same because the map is keyed by that path.
                    if (rubricSelected.getSymptomEn()
                            .equals(currentRubric.getSymptomEn())) {
                        isSelected = true;
                        selectButton.setText(stringTable.get(152));
                    }
                }

                // Display remedies text
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // FROM_HTML_MODE_LEGACY needs API 24 (N); older devices use the
                    // single-argument form, which has the same legacy behaviour.
                    remediesView.setText(Html.fromHtml(
                            RepViewerListActivity.buildRemedyText(rubric.getRemedies(), remedyLookup, stringTable, langCode, dualLang),
                            Html.FROM_HTML_MODE_LEGACY));
                } else {
                    remediesView.setText(Html.fromHtml(
                            RepViewerListActivity.buildRemedyText(rubric.getRemedies(), remedyLookup, stringTable, langCode, dualLang)));
                }

                remediesView.setVisibility(View.VISIBLE);
                selectButton.setVisibility(View.VISIBLE);

            } else if (symptomEn.startsWith(nestedPrefix)) {

                // This is a nested child symptom
                remaining.add(rubric);

                // Extract next-level English + Bengali name
                String nextLevelEn = rubric.getSymptomEn().split(stringTable.get(245))[prefixLevel];
                // Assumes the Bengali path has at least as many segments as the English one at
                // this depth; the same index is used on both splits.
                String nextLevelBn = rubric.getSymptomBn().split(stringTable.get(245))[prefixLevel];

                // Only the last added name is compared, so duplicates collapse only when children
                // sharing a next-level name are adjacent in allRubrics. The language code picks
                // which name is compared.
                boolean isDuplicate = langCode.equals(stringTable.get(49))
                        ? (!visibleSymptoms.isEmpty() &&
                        visibleSymptoms.get(visibleSymptoms.size() - 1).getDisplayNameEn().equals(nextLevelEn))
                        : (!visibleSymptoms.isEmpty() &&
                        visibleSymptoms.get(visibleSymptoms.size() - 1).getDisplayNameBn().equals(nextLevelBn));

                // Add if not duplicate
                if (!isDuplicate) {
                    // The kept rubric's display names become just the next-level segment; the
                    // list, the search filter and onItemClick all read these shortened names.
                    rubric.setDisplayNameEn(nextLevelEn);
                    rubric.setDisplayNameBn(nextLevelBn);
                    visibleSymptoms.add(rubric);
                }
            }
        }

        // Narrows allRubrics for later calls; a second call would only see nested entries and
        // could no longer find the exact-match rubric.
        allRubrics = remaining;
        return visibleSymptoms;
    }

    /** Restore symptom list scroll state */
    private void restoreScrollPosition(int position) {

        // The pixel offset is taken from the current first child, so the restored row keeps the
        // same distance from the top as the row now showing, or 0 when the list has no children.
        View firstVisibleView = symptomList.getChildAt(0);

        int offset = (firstVisibleView != null)
                ? firstVisibleView.getTop() - symptomList.getPaddingTop()
                : 0;

        symptomList.setSelectionFromTop(position, offset);
    }

    /** Toggle selection state for current symptom */
    private void onSelectClick(View view) {

        // If already selected -> remove
        if (isSelected) {
            // Removing by the English path matches the key used when adding.
            selectedRubrics.remove(currentRubric.getSymptomEn());
            selectButton.setText(stringTable.get(151));
            Toast.makeText(activity, stringTable.get(159), Toast.LENGTH_SHORT).show();
        }

        // If not selected -> add if below limit
        else if (selectedRubrics.size() < Integer.parseInt(stringTable.get(637))) {

            selectedRubrics.put(currentRubric.getSymptomEn(), currentRubric);
            selectButton.setText(stringTable.get(152));
            Toast.makeText(activity, stringTable.get(160), Toast.LENGTH_SHORT).show();

        }
        // If selection limit reached
        else {
            Toast.makeText(activity, stringTable.get(295), Toast.LENGTH_SHORT).show();
            // Nothing was added, so the selection state stays unchanged
            return;
        }

        // Toggle selected state
        isSelected = !isSelected;

        // Save updated selection to preferences
        RepViewerListActivity.saveSelectedRubrics(prefs, selectedRubrics, activity);

        // Update selected count
        counterView.setText(String.format(
                stringTable.get(242),
                filteredRubrics.size(),
                selectedRubrics.size()));
    }

    /** Clear search input or show recent history */
    private void onClearClick(View view) {

        String currentText = searchField.getText().toString();

        if (currentText.length() > 0) {

            // Save user search to history
            RepViewerListActivity.saveSearchHistory(currentText, history, activity);

            // Reset the input
            searchField.setText(stringTable.get(366));

        } else {

            // Show history popup
            RepViewerListActivity.showSearchHistoryDialog(activity, searchField, history);
        }
    }

    /** Open next-level repertory viewer when a symptom is tapped */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Decide target activity based on stored view type
        Intent intent;
        // viewType 2 opens the book view; 1 and every other value open another instance of this
        // screen one level deeper.
        if (viewType == 1) {
            intent = new Intent(activity, RepViewerChildActivity.class);
        } else if (viewType == 2) {
            intent = new Intent(activity, RepViewerBookActivity.class);
        } else {
            intent = new Intent(activity, RepViewerChildActivity.class);
        }

        // Build nested symptom prefix for the selected item
        String nextPrefix = prefix + stringTable.get(245) + filteredRubrics.get(position).getDisplayNameEn();

        // Pass rubrics that match the next-level prefix
        intent.putParcelableArrayListExtra(stringTable.get(241), findChildRubrics(nextPrefix));

        // Send metadata to next screen
        intent.putExtra(stringTable.get(51), nextPrefix);           // new symptom prefix
        intent.putExtra(stringTable.get(40), chapterTitle);         // current chapter title
        intent.putExtra(stringTable.get(41), chapterNumber);        // chapter number
        intent.putExtra(stringTable.get(38), bookName);             // book name

        // startWithAd is given the intent to start the next screen, so navigation goes through it.
        startWithAd(activity, intent);   // start next screen
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Update locale
        Locale myLocale = new Locale(langCode);
        // Sets the process default locale and the resource configuration from langCode before any
        // views are built, so the views created below use that language's resources.
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());

        // Create main layout and add to root
        RelativeLayout layout = createLayout(activity, stringTable);
        // createLayout assigns adView, so it must run before the ad calls below, and the layout
        // must be attached before setupViews looks views up by id.
        contentFrame.addView(layout);

        // Load ad
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdUnitId(stringTable.get(639));
        // The banner starts hidden in createLayout and is made visible only once the listener
        // reports a loaded ad.
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        // Load book data in background
        new Thread(this::loadIntentData).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // show/hide collapse button
        MenuItem showHideItem = menu.add(Menu.NONE, R.id.action_show_hide, Menu.NONE, stringTable.get(276));
        // The icon follows isExpanded, which setupViews reads from preferences and then calls
        // invalidateOptionsMenu so this method runs again with the stored value.
        showHideItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        showHideItem.setIcon(isExpanded ?
                R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);

        // analyze button
        MenuItem analyzeItem = menu.add(Menu.NONE, R.id.action_analyze, 1, stringTable.get(141));
        analyzeItem.setIcon(R.drawable.ic_insert_chart_black_24dp);
        analyzeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Add long click listeners for menu items
        new Handler().post(this::attachLongClickListeners);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Open analyzer when analyze icon clicked
        if (id == R.id.action_analyze) {
            // The analyzer screen receives only the book name and chapter number; the selection
            // reaches it through preferences.
            Intent intent = new Intent(getBaseContext(), PreviewSymtomsActivity.class);
            intent.putExtra(stringTable.get(38), bookName);
            intent.putExtra(stringTable.get(41), chapterNumber);
            startWithAd(activity, intent);
            return true;
        }

        // Show/hide the content layout when expand icon clicked
        if (id == R.id.action_show_hide) {

            // The flag changes only in memory here; setupViews reads it from preferences, but
            // nothing in this method writes the new value back.
            isExpanded = !isExpanded;
            item.setIcon(isExpanded ?
                    R.drawable.ic_expand_less_black_24dp :
                    R.drawable.ic_expand_more_black_24dp);
            // Visibility of the search container is animated by the base class helper rather than
            // set directly as in setupViews.
            animateBarVisibility(activity, container, isExpanded);
            return true;
        }

        // Go to previous activity when home button is clicked
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save search history
        if (searchField != null) {
            // The null check covers a pause before setupViews has run, when the field has not been
            // looked up yet.
            RepViewerListActivity.saveSearchHistory(searchField.getText().toString(), history, activity);
        }

        // Save list scroll position
        if (symptomList != null) {
            // Saved so the list position from before leaving is the one restored by the next
            // cleared search.
            scrollPosition = symptomList.getFirstVisiblePosition();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Get search history
        history = RepViewerListActivity.loadSearchHistory(activity);

        // Update selected symptom list
        if (filteredRubrics != null) {
            // Get selected symptoms
            selectedRubrics = RepViewerListActivity.loadSelectedRubrics(prefs, stringTable, activity);
            // Update item count and selected count
            counterView.setText(String.format(stringTable.get(242), filteredRubrics.size(), selectedRubrics.size()));
        }
    }

    // Create the main UI layout for this screen
    public RelativeLayout createLayout(Context context, ArrayList<String> stringTable) {

        // Get screen density for dp-to-px conversion
        float scale = context.getResources().getDisplayMetrics().density;

        // Root container
        RelativeLayout container = new RelativeLayout(context);
        ViewGroup.LayoutParams containerParam = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // dp values are converted to pixels and rounded to nearest: 10 dp at density 2.0 is 20 px,
        // and at 2.75 it is (int) 28.0 = 28 px.
        int padding = (int) (10 * scale + 0.5f);
        container.setPadding(padding, padding, padding, padding);
        container.setLayoutParams(containerParam);

        // AdView (top banner)
        adView = new AdView(context);
        RelativeLayout.LayoutParams adParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        adView.setId(R.id.mAdView);
        adView.setAdSize(AdSize.BANNER);
        // Hidden until the ad listener in onCreate sees a loaded ad, so an unfilled banner takes
        // no space.
        adView.setVisibility(View.GONE);
        container.addView(adView);
        adView.setLayoutParams(adParam);

        // Prefix scroll container
        HorizontalScrollView prefixContainer = new HorizontalScrollView(context);
        RelativeLayout.LayoutParams scrollParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Anchored below the banner, so a banner that stays GONE lets this row move to the top.
        scrollParam.addRule(RelativeLayout.BELOW, R.id.mAdView);
        prefixContainer.setId(R.id.sv_prefix);
        prefixContainer.setHorizontalScrollBarEnabled(false);
        container.addView(prefixContainer);
        prefixContainer.setLayoutParams(scrollParam);

        // Vertical layout inside the prefix scroll
        LinearLayout prefixFrame = new LinearLayout(context);
        FrameLayout.LayoutParams frameParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        prefixFrame.setOrientation(LinearLayout.VERTICAL);
        prefixContainer.addView(prefixFrame);
        prefixFrame.setLayoutParams(frameParam);

        // Prefix text
        TextView prefixTV = new AppCompatTextView(context);
        LinearLayout.LayoutParams prefixParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        prefixTV.setId(R.id.tv_prefix);
        prefixTV.setMaxLines(1);
        int midMargin = (int) (5 * scale + 0.5f);
        prefixTV.setPaddingRelative(midMargin, 0, 0, 0);
        prefixTV.setTextSize(18);
        prefixFrame.addView(prefixTV);
        prefixTV.setLayoutParams(prefixParam);

        // Scroll for remedy text
        HorizontalScrollView remediesContainer = new HorizontalScrollView(context);
        RelativeLayout.LayoutParams remediesParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        remediesParam.topMargin = padding;
        remediesContainer.setId(R.id.sv_remedies);
        remediesContainer.setHorizontalScrollBarEnabled(false);
        remediesParam.addRule(RelativeLayout.BELOW, R.id.sv_prefix);
        container.addView(remediesContainer);
        remediesContainer.setLayoutParams(remediesParam);

        // Vertical layout inside the remedies scroll
        LinearLayout remediesFrame = new LinearLayout(context);
        FrameLayout.LayoutParams remediesFrameParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        remediesFrame.setOrientation(LinearLayout.VERTICAL);
        remediesContainer.addView(remediesFrame);
        remediesFrame.setLayoutParams(remediesFrameParam);

        // Remedies text
        TextView remediesTV = new AppCompatTextView(context);
        LinearLayout.LayoutParams remediesTVParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        remediesTV.setId(R.id.tv_remedies);
        // Held to one line inside a horizontal scroller, so a long remedy list scrolls sideways
        // instead of wrapping.
        remediesTV.setMaxLines(1);
        remediesTV.setPaddingRelative(midMargin, 0, 0, 0);
        remediesTV.setTextSize(18);
        remediesTV.setVisibility(View.GONE);
        remediesFrame.addView(remediesTV);
        remediesTV.setLayoutParams(remediesTVParam);

        // Select/deselect this symptom
        Button selectButton = new AppCompatButton(context);
        RelativeLayout.LayoutParams selectParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        selectParam.topMargin = padding;
        selectButton.setId(R.id.btn_select);
        selectParam.addRule(RelativeLayout.BELOW, R.id.sv_remedies);
        selectButton.setText(stringTable.get(120));
        // Hidden until filterSymptoms finds the exact-match rubric and makes it visible.
        selectButton.setVisibility(View.GONE);
        container.addView(selectButton);
        selectButton.setLayoutParams(selectParam);

        // Search field container
        RelativeLayout searchContainer = new RelativeLayout(context);
        RelativeLayout.LayoutParams searchContainerParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // This id is what setupViews and animateBarVisibility use to hide or show the spinner,
        // search field, clear button and counter together.
        searchContainer.setId(R.id.container);
        searchContainerParam.addRule(RelativeLayout.BELOW, R.id.btn_select);
        container.addView(searchContainer);
        searchContainer.setLayoutParams(searchContainerParam);

        // Chapter spinner (hidden)
        Spinner chapterSpinner = new AppCompatSpinner(context);
        RelativeLayout.LayoutParams chapterParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        chapterSpinner.setId(R.id.chapterSpinner);
        chapterParam.addRule(RelativeLayout.BELOW, R.id.btn_select);
        // Laid out but never shown; the search field is positioned below it, so while it is GONE
        // the field sits at the top of the container.
        chapterSpinner.setVisibility(View.GONE);
        searchContainer.addView(chapterSpinner);
        chapterSpinner.setLayoutParams(chapterParam);

        // Search field
        MultiAutoCompleteTextView searchField = new AppCompatMultiAutoCompleteTextView(context);
        RelativeLayout.LayoutParams searchParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        searchField.setId(R.id.et_search);
        searchField.setEms(10);
        searchField.setHint(stringTable.get(63));
        searchParam.addRule(RelativeLayout.BELOW, R.id.chapterSpinner);
        searchField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        searchField.setMaxLines(1);
        int searchFPadding = (int) (15 * scale + 0.5f);
        int clearPadding = (int) (40 * scale + 0.5f);
        // The 40 dp end padding keeps typed text from running under the clear button, which
        // overlaps the field's end edge.
        searchField.setPadding(padding, searchFPadding, clearPadding, searchFPadding);
        searchContainer.addView(searchField);
        searchField.setLayoutParams(searchParam);

        // Clear button
        ImageButton clearButton = new AppCompatImageButton(context);
        RelativeLayout.LayoutParams clearParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        clearButton.setId(R.id.ib_clear);
        clearParam.addRule(RelativeLayout.BELOW, R.id.chapterSpinner);
        // Aligning top and bottom to the search field centres the button vertically on it, and the
        // end rule pins it to the container's end edge.
        clearParam.addRule(RelativeLayout.ALIGN_TOP, R.id.et_search);
        clearParam.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.et_search);
        clearParam.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        clearButton.setBackgroundColor(Color.TRANSPARENT);
        clearButton.setContentDescription(stringTable.get(64));
        clearButton.setPadding(padding, padding, padding, padding);
        clearButton.setImageResource(R.drawable.ic_history_black_24dp);
        searchContainer.addView(clearButton);
        clearButton.setLayoutParams(clearParam);

        // Counter
        TextView counterView = new AppCompatTextView(context);
        RelativeLayout.LayoutParams counterParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        counterView.setId(R.id.tv_counter);
        counterParam.addRule(RelativeLayout.BELOW, R.id.et_search);
        counterParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        searchContainer.addView(counterView);
        counterView.setLayoutParams(counterParam);

        // Symptom list
        ListView symptomList = new ListView(context);
        RelativeLayout.LayoutParams symptomListParam = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        symptomList.setDivider(new ColorDrawable(
                context.getResources().getColor(R.color.colorPrimary)));
        symptomList.setId(R.id.symptoms);
        symptomList.setFastScrollEnabled(true);
        symptomList.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);
        symptomListParam.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        // Placed below the search container; when that container is hidden, the list rises to sit
        // right under the select button.
        symptomListParam.addRule(RelativeLayout.BELOW, R.id.container);
        symptomList.setDividerHeight((int) (2 * scale + 0.5f));
        container.addView(symptomList);
        symptomList.setLayoutParams(symptomListParam);

        // The returned root is attached by onCreate to contentFrame; the local views built here
        // are reached later only by their ids.
        return container;
    }
}
