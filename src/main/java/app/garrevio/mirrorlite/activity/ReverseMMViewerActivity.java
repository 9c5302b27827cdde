/*
 * Shows, for one chapter of a book, the symptom lines whose grade data matches any of the search
 * keys passed in the intent, ordered from highest grade down, with a text filter, a chapter
 * spinner and a banner ad. onCreate builds the view tree in code, reads the book key, chapter and
 * keys from the extras and calls loadChapter, which clears the list and starts a worker thread.
 * loadSymptoms unzips the chapter asset, grades each line with parseGrade and posts its result to
 * the UI thread, where onSymptomsLoaded installs it, fills the search suggestions and triggers
 * filterSymptoms. Typing, choosing another chapter and the clear button all lead back into that
 * filter or load path. allSymptoms, filteredSymptoms and chapterIndex are written only on the UI
 * thread; the worker fills its own list, and the UI thread decides whether to accept it.
 */
package app.garrevio.mirrorlite.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.SymptomColorAdapter;
import app.garrevio.mirrorlite.model.SymptomPair;
import app.garrevio.mirrorlite.storage.AssetLoader;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ReverseMMViewerActivity extends BaseActivity {

    ListView symptomList;
    TextView counterText;
    MultiAutoCompleteTextView searchText;
    ImageButton clearButton;
    /**
     * Keys from the intent extras, passed unchanged to every loadChapter call and matched by
     * parseGrade against the lowercased grade column.
     */
    ArrayList<String> searchKeys;
    /**
     * allSymptoms holds the whole graded chapter and is replaced as a unit on the UI thread;
     * filteredSymptoms is either a new list of matches or the very same list object as allSymptoms
     * when the query equals stringTable.get(366).
     */
    ArrayList<SymptomPair> allSymptoms, filteredSymptoms;
    /**
     * True when the search container is hidden; read from prefs at the end of onCreate, flipped by
     * the menu action, and consulted by onSymptomsLoaded when it ends the loading state.
     */
    boolean searchHidden;
    /**
     * Search history loaded in onResume and handed to the save and dialog helpers; it is null
     * until the first onResume.
     */
    private ArrayList<String> recentSearches;
    /**
     * With text present, the query is saved to history and the field is reset to
     * stringTable.get(366), which fires the text watcher and refilters. With an empty field the
     * button opens the history dialog instead, matching the history icon the watcher shows in that
     * state.
     */
    private void onClearClick(View v) {
        String name = searchText.getText().toString();

        if (name.length() > 0) {

            RepViewerListActivity.saveSearchHistory(name, recentSearches,
                    activity);
            searchText.setText(stringTable.get(366));

        } else {

            // show search history
            RepViewerListActivity.showSearchHistoryDialog(activity, searchText,
                    recentSearches);
        }
    }

    /**
     * Looks up the view of the show/hide menu item and gives it a long-press toast. It runs from a
     * Handler callback posted in onCreateOptionsMenu, so the lookup happens after that method
     * returns; if the view is still absent, no listener is set.
     */
    private void attachHintListener() {
        android.view.View v = findViewById(R.id.action_show_hide);
        if (v == null) return;

        v.setOnLongClickListener(v1 -> {
            return showHintToast(v1);
        });
    }

    /**
     * Holds the spinner, search field, clear button and counter; it is built GONE in buildLayout,
     * and its visibility then follows searchHidden.
     */
    RelativeLayout contentContainer;
    /**
     * Created in buildLayout, so onCreate must call buildLayout before configuring the ad.
     */
    private AdView adView;

    String bookKey;
    /**
     * Chapter position currently shown; it tracks the spinner and decides whether a finished
     * background load is still wanted.
     */
    int chapterIndex;
    Spinner chapterSpinner;

    /**
     * Runs on the worker thread started by loadChapter. The asset path uses the book key as the
     * folder, then the book key again, stringTable.get(175), the chapter number and
     * stringTable.get(48); for chapter 3 that is bookKey, separator, bookKey, get(175), "3",
     * get(48). Each graded line goes into the bucket for its grade, and the buckets are drained
     * into a private list that is handed to the UI thread.
     */
    private void loadSymptoms(String bookKey, int requestedChapter,
                              ArrayList<String> searchKeys, List<List<SymptomPair>> symptomPairArr) {
        BufferedReader br;
        ArrayList<SymptomPair> loaded = new ArrayList<>();
        byte[] data = AssetLoader.readBytes(activity, bookKey + File.separator + bookKey + stringTable.get(175) + requestedChapter + stringTable.get(48), stringTable);

        // With no data, parsing is skipped but an empty list is still posted below, so the screen
        // still leaves its loading state.
        if (data != null) {
            ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data));
            try {
                ZipEntry entry;
                int index;
                String line, splitLine[], value;
                // Each non-directory entry is read as UTF-8 text, one symptom per line.
                for(; ((entry = in.getNextEntry()) != null); ) {
                    if(!entry.isDirectory()){
                        // The reader wraps the zip stream itself, so readLine returns null at the
                        // end of the current entry. It is not closed here, because closing it
                        // would also close the zip stream.
                        br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));

                        // index counts only the kept lines of this entry and restarts at 0 for the
                        // next entry; it is stored in each SymptomPair.
                        index = 0;

                        while((line=br.readLine())!=null) {
                            // Lines of two characters or fewer are skipped. The split must yield
                            // at least three columns: text in columns 0 and 1 and grade data in
                            // column 2.
                            if (line.length() > 2) {

                                splitLine = line.split(stringTable.get(57));
                                // parseGrade returns 0 when no search key matches. Those
                                // lines are dropped and do not advance index.
                                int grade = parseGrade(splitLine[2].toLowerCase(),
                                        searchKeys, stringTable);

                                if (grade > 0) {


                                    // With dualLang, both language columns are joined with
                                    // stringTable.get(367). Otherwise column 0 is used when
                                    // langCode equals stringTable.get(49), and column 1 for any
                                    // other language.
                                    if(dualLang){
                                        value = splitLine[0] + stringTable.get(367)+ splitLine[1];
                                    }
                                    else if(langCode.equals(stringTable.get(49))){
                                        value = splitLine[0];
                                    }else
                                        value = splitLine[1];

                                    // Grade 1 text gets no prefix; grades 2 to 6 each get their
                                    // own table-string prefix. A grade above 6 matches no case, so
                                    // no pair is added, though index below still advances.
                                    switch (grade) {
                                        case 1:
                                            symptomPairArr.get(grade).add(new SymptomPair(value, index));
                                            break;
                                        case 2:
                                            symptomPairArr.get(grade).add(new SymptomPair(stringTable.get(79)+value, index));
                                            break;
                                        case 3:
                                            symptomPairArr.get(grade).add(new SymptomPair(stringTable.get(80)+value, index));
                                            break;
                                        case 4:
                                            symptomPairArr.get(grade).add(new SymptomPair(stringTable.get(81)+value, index));
                                            break;
                                        case 5:
                                            symptomPairArr.get(grade).add(new SymptomPair(stringTable.get(259)+value, index));
                                            break;
                                        case 6:
                                            symptomPairArr.get(grade).add(new SymptomPair(stringTable.get(260)+value, index));
                                            break;
                                    }

                                    // Example: lines graded 0, 2 and 1, in that order, give no
                                    // pair for the first, index 0 for the second and index 1 for
                                    // the third. The grade-2 pair then precedes the grade-1 pair
                                    // in the loaded list.
                                    index++;
                                }

                            }

                        }

                        // Buckets are appended from the highest index down, so grade 6 symptoms
                        // come first in allSymptoms and grade 1 last. This runs after each zip
                        // entry, and the buckets are emptied so the next entry adds only its own.
                        for (int itr = symptomPairArr.size() - 1; itr >= 0; itr--) {
                            loaded.addAll(symptomPairArr.get(itr));
                            symptomPairArr.get(itr).clear();
                        }

                        // Ends the current entry before getNextEntry moves on to the next one.
                        in.closeEntry();
                    }
                }
                in.close();

            } catch (IOException e) {
                // On a read failure, pairs from entries completed before it stay in loaded and are
                // still posted below; the entry being read when it failed is never drained from
                // its buckets.
                e.printStackTrace();
            }

        }

        runOnUiThread(() -> {
            // A chapter the user has since left is not shown.
            if (requestedChapter != chapterIndex)
                return;
            // Example: a chapter-2 load that finishes after the spinner has moved to 5 sees
            // chapterIndex 5 and is dropped; only the chapter-5 load replaces allSymptoms.
            allSymptoms = loaded;
            onSymptomsLoaded();
        });
    }

    /**
     * Rebuilds filteredSymptoms from allSymptoms and installs a fresh adapter on each call. The
     * query is trimmed and lowercased. Unless it equals stringTable.get(366), the value
     * onClearClick writes, it is split on stringTable.get(368), and a symptom is kept only when
     * its getSymptom1 text contains every word as a substring. Example: a two-word query keeps
     * only rows containing both words, in either order.
     */
    private void filterSymptoms() {

        String name = searchText.getText().toString().trim().toLowerCase();

        if (!name.equals(stringTable.get(366))) {
            String[] words = name.split(stringTable.get(368));

            filteredSymptoms = new ArrayList<>();
            for (int itr = 0; itr < allSymptoms.size(); itr++) {
                boolean contains = true;
                for (String word : words) {
                    if (allSymptoms.get(itr).getSymptom1().toLowerCase().indexOf(word.toLowerCase()) < 0) {
                        contains = false;
                        break;
                    }
                }

                if (contains) filteredSymptoms.add(allSymptoms.get(itr));
            }
        } else filteredSymptoms = allSymptoms;

        // The counter shows the number of rows kept, formatted through stringTable.get(246).
        counterText.setText(String.format(stringTable.get(246), filteredSymptoms.size()));
        SymptomColorAdapter adapter = new SymptomColorAdapter(filteredSymptoms, activity, stringTable);
        symptomList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Fills the spinner with chapter names read by RepItemsActivity.readZipLines for this book and
     * language setting, then selects chapterIndex. Because of that selection, onItemSelected
     * reports the position already shown and starts no second load.
     */
    private void setupChapterSpinner() {

        ArrayList<String> chapters = RepItemsActivity.readZipLines(activity, bookKey, langCode, dualLang);
        ArrayAdapter spinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, chapters);

        chapterSpinner.setAdapter(spinnerAdapter);

        chapterSpinner.setSelection(chapterIndex);
    }

    /**
     * Builds the suggestion vocabulary from both texts of every pair, split by
     * BookViewerActivity.splitWords. The set removes duplicates, a null text is skipped, and the
     * array follows HashSet order rather than list order.
     */
    public static String[] collectSymptomNames(List<SymptomPair> list) {
        Set<String> all = new HashSet<>();

        for (SymptomPair sp : list) {
            if (sp.getSymptom1() != null) {
                all.addAll(BookViewerActivity.splitWords(sp.getSymptom1()));
            }
            if (sp.getSymptom2() != null) {
                all.addAll(BookViewerActivity.splitWords(sp.getSymptom2()));
            }
        }

        return all.toArray(new String[0]);
    }

    /**
     * The caller lowercases gradeData but keys are compared as given, so only lowercase keys can
     * match. Keys are tried in list order, and the first match wins. The text is split on
     * stringTable.get(179) into pairs, and each pair is split on stringTable.get(180). The key may
     * sit on either side of the pair; the other side must parse as an int, and a pair without the
     * second separator has no element 1.
     */
    protected static int parseGrade(String gradeData,
                                    ArrayList<String> searchKeys, ArrayList<String> stringTable) {
        // index is never changed, so 0 is the no-match result, which loadSymptoms drops.
        int index = 0;

        for (String key : searchKeys) {

            // contains is a substring test, so a key found only inside a longer token passes here
            // but fails the exact equals below; the search then moves on to the next pair and,
            // after that, the next key.
            if (gradeData.contains(key)) {

                for (String value : gradeData.split(stringTable.get(179))) {
                    if (value.contains(key)) {
                        String[] rubricaValues = value.split(stringTable.get(180));

                        // Example: for key k, the pair k, separator, 4 gives 4, and 4, separator,
                        // k also gives 4.
                        if (rubricaValues[0].equals(key))
                            return Integer.parseInt(rubricaValues[1]);
                        else if (rubricaValues[1].equals(key))
                            return Integer.parseInt(rubricaValues[0]);
                    }
                }

            }
        }

        return index;
    }

    /**
     * Puts the screen into its loading state and starts one worker thread per call; the results
     * return through loadSymptoms on the UI thread. It touches views, so it must be called on the
     * UI thread.
     */
    public void loadChapter(String bookKey, int requestedChapter,
                            ArrayList<String> searchKeys) {

        // Display a progress message
        progressBar.setVisibility(android.view.View.VISIBLE);
        // The container stays hidden until onSymptomsLoaded sets it from the searchHidden flag on the
        // UI thread.
        contentContainer.setVisibility(android.view.View.INVISIBLE);

        // allSymptoms is emptied before the worker starts. The worker fills its own list, which
        // replaces this one on the UI thread.
        allSymptoms = new ArrayList<>();

        // Store symptoms in different lists according to their types
        List<List<SymptomPair>> symptomPairArr = new ArrayList<>(8);

        // Eight buckets indexed by grade, of which loadSymptoms fills only indexes 1 to 6. Each
        // call creates its own set, so overlapping loads never share buckets.
        for (int itr = 0; itr < 8; itr++) symptomPairArr.add(new ArrayList<>());

        // Run a separate thread to load symptoms in background
        new Thread(() -> {


            loadSymptoms(bookKey, requestedChapter, searchKeys, symptomPairArr);

        }).start();


    }

    /**
     * Called from a worker thread, so filterSymptoms runs as a later message on the UI thread.
     */
    private void scheduleFilter() {
        runOnUiThread(this::filterSymptoms);
    }

    /**
     * Runs on the UI thread right after allSymptoms is replaced. It ends the loading state,
     * restores the container according to searchHidden, feeds the word list to the search field's
     * suggestions and then schedules the filter.
     */
    private void onSymptomsLoaded() {

        // Hide the progress message
        progressBar.setVisibility(android.view.View.GONE);
        contentContainer.setVisibility(searchHidden ? android.view.View.GONE : android.view.View.VISIBLE);

        String [] allKeys = ReverseMMViewerActivity.collectSymptomNames(allSymptoms);

        RepViewerListActivity.setSearchSuggestions(searchText, allKeys, activity);

        // The short-lived thread only posts the filter back, so filtering runs after this method
        // returns rather than inline.
        new Thread(this::scheduleFilter).start();
    }

    /**
     * Returning true marks the long press as handled.
     */
    private boolean showHintToast(android.view.View v) {
        android.widget.Toast.makeText(
                activity,
                stringTable.get(276),
                android.widget.Toast.LENGTH_SHORT
        ).show();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Sets both the JVM default locale and the resource configuration to langCode, so later
        // String.format calls and resource lookups use that language.
        Locale myLocale = new Locale(langCode);
        Locale.setDefault(myLocale);

        android.content.res.Configuration config
                = new android.content.res.Configuration();
        config.locale = myLocale;
        activity.getResources()
                .updateConfiguration(
                        config,
                        activity.getResources()
                                .getDisplayMetrics()
                );

        // Build layout programmatically (no XML)
        android.widget.RelativeLayout content =
                buildLayout(activity, stringTable);


        // buildLayout must run before the ad setup below because it creates adView, and the built
        // views must be added here before the findViewById calls further down can find them.
        contentFrame.addView(content);


        AdRequest adRequest = new AdRequest.Builder().build();


        adView.setAdUnitId(stringTable.get(639));

        adView.loadAd(adRequest);
        // The ad view starts GONE from buildLayout and is made visible only once an ad has loaded.
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {

                // Show the ad view.
                adView.setVisibility(android.view.View.VISIBLE);
                super.onAdLoaded();
            }
        });

        contentContainer = findViewById(R.id.container);
        chapterSpinner = findViewById(R.id.mmChapterSpinner);
        symptomList = findViewById(R.id.symtoms);
        searchText = findViewById(R.id.et_search);

        clearButton = findViewById(R.id.ib_clear);

        counterText = findViewById(R.id.tv_counter);

        // The extras carry the title, book key, chapter position and search keys under
        // table-string names. Without extras, no chapter is loaded and only the progress bar is
        // hidden.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            setTitle(extras.getString(stringTable.get(40)));
            bookKey = extras.getString(stringTable.get(38));
            chapterIndex = extras.getInt(stringTable.get(41));
            searchKeys = extras.getStringArrayList(stringTable.get(77));

            // The worker's result is posted to this same UI thread, so it can only be installed
            // after onCreate returns; by then searchHidden below has been read from prefs.
            loadChapter(bookKey, chapterIndex, searchKeys);

            setupChapterSpinner();
        } else {
            progressBar.setVisibility(android.view.View.GONE);
        }


        clearButton.setOnClickListener(v -> onClearClick(v));

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String query = searchText.getText().toString();

                // The clear icon shows while there is text and the history icon when the field is
                // empty, matching the two branches of onClearClick.
                clearButton.setImageResource(query.length() > 0
                        ? R.drawable.ic_clear_black_24dp
                        : R.drawable.ic_history_black_24dp);

                // Every text change refilters the whole chapter and replaces the adapter.
                filterSymptoms();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        chapterSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                // Reports of the position already shown are ignored, so only a real change
                // reloads. chapterIndex is set before loading, so any older load still running is
                // dropped when it finishes.
                if (position != chapterIndex) {
                    chapterIndex = position;
                    loadChapter(bookKey, chapterIndex, searchKeys);
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {

            }
        });

        String key = MainActivity.getKey(stringTable.get(86));

        // This preference decides whether the search bar starts hidden; when it is not set, the
        // bar is shown.
        searchHidden = prefs.getBoolean(key, false);

        // Hide search bar
        if(searchHidden) contentContainer.setVisibility(android.view.View.GONE);
        else contentContainer.setVisibility(android.view.View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The item id is the one attachHintListener looks up, and its title is the same table
        // string that the long-press toast shows.
        MenuItem item = menu.add(Menu.NONE, R.id.action_show_hide, Menu.NONE, stringTable.get(276));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        item.setIcon(searchHidden
                ? R.drawable.ic_expand_less_black_24dp
                : R.drawable.ic_expand_more_black_24dp);

        // Long-press popup for action_show_hide
        new android.os.Handler().post(() -> attachHintListener());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_show_hide) {

            // Only the flag and the icon change here; animateBarVisibility shows or hides the
            // container.
            searchHidden = !searchHidden;

            item.setIcon(searchHidden
                    ? R.drawable.ic_expand_less_black_24dp
                    : R.drawable.ic_expand_more_black_24dp);

            animateBarVisibility(activity, contentContainer, searchHidden);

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

        // Save search item on history list

        RepViewerListActivity.saveSearchHistory(searchText.getText().toString(), recentSearches, activity);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // History is reloaded on every resume, so the save and dialog helpers always work on the
        // list as last stored.
        recentSearches = RepViewerListActivity.loadSearchHistory(activity);
    }
    // ==========================================
// Programmatic Layout Builder
// ==========================================
    protected android.widget.RelativeLayout buildLayout(android.content.Context ctx,
                                                      ArrayList<String> stringTable) {

        // Converts dp to pixels with rounding: at density 2.0, 10 dp becomes (int)(20 + 0.5) = 20
        // px. The root holds the ad banner on top, the search container below it and the list
        // below the container, and every id set here is one that onCreate looks up.
        final float scale = ctx.getResources().getDisplayMetrics().density;
        int padding = (int) (10 * scale + 0.5f);

        // ==========================
        // Root RelativeLayout
        // ==========================
        android.widget.RelativeLayout rootLayout =
                new android.widget.RelativeLayout(ctx);

        ViewGroup.LayoutParams rootParams =
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );

        rootLayout.setPadding(padding, padding, padding, padding);
        rootLayout.setLayoutParams(rootParams);

// ==========================
// AdView
// ==========================
        adView = new com.google.android.gms.ads.AdView(ctx);

        android.widget.RelativeLayout.LayoutParams adParams =
                new android.widget.RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        // This id anchors the container's BELOW rule.
        adView.setId(R.id.mAdView);
        adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        adView.setVisibility(android.view.View.GONE);

        rootLayout.addView(adView);
        adView.setLayoutParams(adParams);

// ==========================
// Container below adView
// ==========================
        android.widget.RelativeLayout container =
                new android.widget.RelativeLayout(ctx);

        android.widget.RelativeLayout.LayoutParams containerParams =
                new android.widget.RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        containerParams.addRule(android.widget.RelativeLayout.BELOW, R.id.mAdView);

        container.setId(R.id.container);
        // The container starts GONE; onCreate and onSymptomsLoaded then set its real visibility.
        container.setVisibility(android.view.View.GONE);

        rootLayout.addView(container);
        container.setLayoutParams(containerParams);

// ==========================
// Spinner: mmChapterSpinner
// ==========================
        android.widget.Spinner spinner =
                new androidx.appcompat.widget.AppCompatSpinner(ctx);

        android.widget.RelativeLayout.LayoutParams spinnerParams =
                new android.widget.RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        spinner.setId(R.id.mmChapterSpinner);

        container.addView(spinner);
        spinner.setLayoutParams(spinnerParams);

// ==========================
// MultiAutoCompleteTextView
// ==========================
        androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView searchText =
                new androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView(ctx);

        android.widget.RelativeLayout.LayoutParams textParams =
                new android.widget.RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        // These ids must match the findViewById calls in onCreate. The local names shadow the
        // activity fields, which are bound only through those lookups.
        searchText.setId(R.id.et_search);
        searchText.setEms(10);
        searchText.setHint(stringTable.get(63));

        textParams.addRule(android.widget.RelativeLayout.BELOW, R.id.mmChapterSpinner);

        searchText.setRawInputType(android.text.InputType.TYPE_CLASS_TEXT);

        searchText.setMaxLines(1);

        int textPadLeft = padding;
        int textPadTop = (int) (15 * scale + 0.5f);
        // The wide right padding keeps typed text clear of the clear button, which is aligned to
        // the end and to the field's top and bottom so it sits over the field. At density 2.0 this
        // gives 80 px on the right and 30 px at top and bottom.
        int textPadRight = (int) (40 * scale + 0.5f);
        int textPadBottom = textPadTop;

        searchText.setPadding(textPadLeft, textPadTop, textPadRight, textPadBottom);

        container.addView(searchText);
        searchText.setLayoutParams(textParams);

// ==========================
// ImageButton
// ==========================
        androidx.appcompat.widget.AppCompatImageButton clearButton =
                new androidx.appcompat.widget.AppCompatImageButton(ctx);

        android.widget.RelativeLayout.LayoutParams imageParams =
                new android.widget.RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        clearButton.setId(R.id.ib_clear);

        imageParams.addRule(android.widget.RelativeLayout.BELOW, R.id.mmChapterSpinner);
        imageParams.addRule(android.widget.RelativeLayout.ALIGN_TOP, R.id.et_search);
        imageParams.addRule(android.widget.RelativeLayout.ALIGN_BOTTOM, R.id.et_search);
        imageParams.addRule(android.widget.RelativeLayout.ALIGN_PARENT_END);

        clearButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        clearButton.setContentDescription(stringTable.get(64));

        clearButton.setPadding(padding, padding, padding, padding);

        clearButton.setImageResource(R.drawable.ic_history_black_24dp);

        container.addView(clearButton);
        clearButton.setLayoutParams(imageParams);

// ==========================
// Button
// ==========================
        androidx.appcompat.widget.AppCompatButton searchButton =
                new androidx.appcompat.widget.AppCompatButton(ctx);

        android.widget.RelativeLayout.LayoutParams buttonParams =
                new android.widget.RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        buttonParams.addRule(android.widget.RelativeLayout.CENTER_HORIZONTAL);
        buttonParams.addRule(android.widget.RelativeLayout.BELOW, R.id.et_search);

        searchButton.setText(stringTable.get(65));
        searchButton.setId(R.id.btn_search);
        // The search button stays GONE in this class; its id still serves as the anchor for the
        // counter's BELOW rule.
        searchButton.setVisibility(android.view.View.GONE);

        container.addView(searchButton);
        searchButton.setLayoutParams(buttonParams);

// ==========================
// TextView
// ==========================
        android.widget.TextView counterText =
                new androidx.appcompat.widget.AppCompatTextView(ctx);

        android.widget.RelativeLayout.LayoutParams textViewParams =
                new android.widget.RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        textViewParams.addRule(android.widget.RelativeLayout.CENTER_HORIZONTAL);
        textViewParams.addRule(android.widget.RelativeLayout.BELOW, R.id.btn_search);

        counterText.setId(R.id.tv_counter);

        container.addView(counterText);
        counterText.setLayoutParams(textViewParams);

// ==========================
// ListView
// ==========================
        android.widget.ListView listView = new android.widget.ListView(ctx);

        android.widget.RelativeLayout.LayoutParams lvParams =
                new android.widget.RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        listView.setId(R.id.symtoms);

        listView.setFastScrollEnabled(true);
        listView.setVerticalScrollbarPosition(android.view.View.SCROLLBAR_POSITION_LEFT);
        listView.setDivider(new android.graphics.drawable.ColorDrawable(
                ctx.getResources().getColor(R.color.colorPrimary)
        ));

        // Dividers are 2 dp, which is 4 px at density 2.0.
        int dividerHeight = (int) (2 * scale + 0.5f);
        listView.setDividerHeight(dividerHeight);

        lvParams.addRule(android.widget.RelativeLayout.ALIGN_PARENT_START);
        // The list sits in the root below the container rather than inside it, so toggling the
        // container never removes the list.
        lvParams.addRule(android.widget.RelativeLayout.BELOW, R.id.container);

        rootLayout.addView(listView);
        listView.setLayoutParams(lvParams);

        return rootLayout;
    }
}
