/*
 * Shows, for one book chapter, the symptom rows in which either of two remedies appears, with each
 * remedy's grade side by side, and lets the user filter those rows by words. onCreate builds the
 * whole view tree in code, then starts a worker that reads the intent extras and the remedy index
 * and posts setupViews to the UI thread. When both remedy inputs hold known names, and whenever
 * those inputs or the chapter spinner change, startComparison runs loadComparison on a worker.
 * loadComparison reads the chapter's zipped asset and uses findRemedyMatch to grade each line for
 * both remedies. The resulting SymptomPair list replaces allRemedies only if no newer comparison
 * has started since. refreshList derives filteredRemedies from allRemedies and the search text,
 * then rebuilds the adapter and the counter.
 */
package app.garrevio.mirrorlite.activity;

import android.content.Context;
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
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.SymptomAdapter;
import app.garrevio.mirrorlite.model.SymptomPair;
import app.garrevio.mirrorlite.storage.AssetLoader;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Fields fall into two groups. loadIntentData sets the remedy names, book code, chapter index and
 * both remedy maps on a worker thread before it posts setupViews. The views and row lists are
 * touched only from the UI thread after that. Workers started by startComparison read bookCode,
 * remediesByName and namesByCode. They assign no field themselves; their list reaches allRemedies
 * through runOnUiThread.
 */
public class CompareRemedyActivity extends BaseActivity {

    /**
     * The top panel that buildLayout creates under R.id.container. The saved preference and the
     * show/hide menu item hide or show it as a whole.
     */
    RelativeLayout containerLayout;
    /**
     * Remedy lookup by display name, loaded by AnalyzerActivity.loadRemedyIndex for langCode. Its
     * keys feed both autocomplete inputs and decide whether typed text counts as a known remedy.
     */
    HashMap<String, AnalyzerActivity.AnalyzerRemedy> remediesByName;
    /**
     * Inverse of remediesByName: each remedy code maps to the names of every remedy that carries
     * that code, so findRemedyMatch can try all of a remedy's names.
     */
    HashMap<String, ArrayList<String>> namesByCode;
    /**
     * True while the top panel is collapsed. setupViews reads it from preferences, the show/hide
     * menu item flips it, and it selects that item's icon.
     */
    boolean panelHidden = false;
    Spinner chapterSpinner;
    /**
     * Chapter titles for the spinner. loadIntentData creates the list and loadChapters fills it.
     */
    ArrayList<String> chapterNames;
    String firstRemedyName, secondRemedyName, bookCode;
    /**
     * The spinner position doubles as the chapter number in the asset name that loadComparison
     * builds. So the n-th line of the chapter list must describe the chapter stored under number
     * n.
     */
    int chapterIndex;
    ListView resultList;
    MultiAutoCompleteTextView searchEditText;
    ImageButton historyButton, clear1Button, clear2Button;
    TextView counterView;
    AutoCompleteTextView remedy1Input, remedy2Input;
    /**
     * allRemedies holds the rows of the current comparison. startComparison replaces it with a
     * fresh empty list, which also serves as the token of the worker it starts. filteredRemedies
     * is the subset shown after the search filter, or the very same list when no filter applies.
     */
    ArrayList<SymptomPair> allRemedies, filteredRemedies;
    private AdView adView;
    /**
     * Past search strings, reloaded in every onResume and passed to the history dialog and to
     * saveSearchHistory.
     */
    private ArrayList<String> searchHistory;

    /**
     * Runs on the UI thread once loadIntentData has read the extras. The inputs get their intent
     * values before any TextWatcher is attached, so these setText calls start no comparison of
     * their own; the first comparison comes from the membership check below.
     */
    private void setupViews(Bundle bundle) {
        containerLayout = findViewById(R.id.container);
        chapterSpinner = findViewById(R.id.mmChapterSpinner);
        resultList = findViewById(R.id.list);
        searchEditText = findViewById(R.id.et_search);
        historyButton =  findViewById(R.id.ib_clear);
        counterView = findViewById(R.id.counter);

        remedy1Input = findViewById(R.id.actv_rem1);
        remedy2Input = findViewById(R.id.actv_rem2);
        clear1Button= findViewById(R.id.ib_clear1);
        clear2Button= findViewById(R.id.ib_clear2);

        // Everything that needs the intent data runs only when extras were present. Without them,
        // remediesByName and namesByCode stay unset.
        if (bundle != null) {
            remedy1Input.setText(firstRemedyName);
            remedy2Input.setText(secondRemedyName);

            // The clear buttons follow the raw, untrimmed length, so an input holding only spaces
            // still shows its clear button.
            if (remedy1Input.getText().toString().length() > 0) {
                clear1Button.setVisibility(View.VISIBLE);
            } else {
                clear1Button.setVisibility(View.INVISIBLE);
            }

            if (remedy2Input.getText().toString().length() > 0) {
                clear2Button.setVisibility(View.VISIBLE);
            } else {
                clear2Button.setVisibility(View.INVISIBLE);
            }
            setTitle(stringTable.get(146));
            // Both inputs share one adapter over the remediesByName keys. Threshold 1 makes
            // suggestions appear after the first typed character.
            ArrayList remedyNames = new ArrayList<>(remediesByName.keySet());
            ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, remedyNames);
            remedy1Input.setThreshold(1);
            remedy2Input.setThreshold(1);
            remedy1Input.setAdapter(adapter);
            remedy2Input.setAdapter(adapter);

            // The first comparison runs only when both intent names are exact keys of
            // remediesByName. Otherwise the list is emptied and the progress bar is turned off
            // here, because no worker will hide it.
            if (!remediesByName.containsKey(firstRemedyName) || !remediesByName.containsKey(secondRemedyName)) {
                progressBar.setVisibility(View.GONE);
                allRemedies = new ArrayList<>();
                refreshList();
            } else {
                startComparison(chapterIndex, firstRemedyName, secondRemedyName);
            }
            // loadChapters calls setSelection(chapterIndex) before the spinner listener is
            // attached below. The listener's position check then skips that first selection, so
            // the chapter is not loaded a second time.
            loadChapters();
        }

        remedy1Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String rem1, rem2;

                // Both inputs are read afresh, so typing in either one compares the current pair.
                rem1 = remedy1Input.getText().toString().trim();
                rem2 = remedy2Input.getText().toString().trim();
                if (remedy1Input.getText().toString().length() > 0) {
                    clear1Button.setVisibility(View.VISIBLE);
                } else {
                    clear1Button.setVisibility(View.INVISIBLE);
                }

                // Names that are longer than two characters after trimming are looked up. A
                // shorter or unknown name resets allRemedies to a new empty list. Replacing the
                // list also makes the result of any running worker stale, so that result is
                // dropped when it arrives.
                if (rem1.length() > 2 && rem2.length() > 2) {
                    if (!remediesByName.containsKey(rem1) || !remediesByName.containsKey(rem2)) {
                        allRemedies = new ArrayList<>();
                        refreshList();
                    } else {
                        startComparison(chapterIndex, rem1, rem2);
                    }
                } else {
                    allRemedies = new ArrayList<>();
                    refreshList();
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        remedy2Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String rem1, rem2;

                // Same rules as the first input's watcher, with this input's own clear button.
                rem1 = remedy1Input.getText().toString().trim();
                rem2 = remedy2Input.getText().toString().trim();

                if (remedy2Input.getText().toString().length() > 0) {
                    clear2Button.setVisibility(View.VISIBLE);
                } else {
                    clear2Button.setVisibility(View.INVISIBLE);
                }

                if (rem1.length() > 2 && rem2.length() > 2) {
                    if (!remediesByName.containsKey(rem1) || !remediesByName.containsKey(rem2)) {
                        allRemedies = new ArrayList<>();
                        refreshList();
                    } else {
                        startComparison(chapterIndex, rem1, rem2);
                    }
                } else {
                    allRemedies = new ArrayList<>();
                    refreshList();
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });



        clear1Button.setOnClickListener(view -> clearRemedy1(view));

        clear2Button.setOnClickListener(view -> clearRemedy2(view));

        // One button serves two roles, matching the icon that the search watcher sets. With text
        // in the field it saves and clears the search; with an empty field it opens the history
        // (see onHistoryClick).
        historyButton.setOnClickListener(view -> onHistoryClick(view));

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The icon tells what a tap on historyButton will do; onHistoryClick makes the
                // same length test.
                if (searchEditText.getText().toString().length() > 0) {
                    historyButton.setImageResource(R.drawable.ic_clear_black_24dp);
                } else {
                    historyButton.setImageResource(R.drawable.ic_history_black_24dp);
                }

                // Filtering runs on every keystroke against the rows already in allRemedies; no
                // file is read again.
                refreshList();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        chapterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String rem1, rem2;

                if (position != chapterIndex) {
                    // The new position is stored before the comparison starts, so later edits of
                    // either input also load this chapter.
                    chapterIndex = position;

                    rem1 = remedy1Input.getText().toString().trim();
                    rem2 = remedy2Input.getText().toString().trim();

                    // Unlike the text watchers, this check applies no minimum length; it only
                    // tests membership in remediesByName.
                    if (!remediesByName.containsKey(rem1) || !remediesByName.containsKey(rem2)) {
                        allRemedies = new ArrayList<>();
                        refreshList();
                    } else {
                        startComparison(chapterIndex, rem1, rem2);
                    }

                    // When a comparison has just started, allRemedies is its still empty list, so
                    // this shows zero rows until the worker's result arrives.
                    refreshList();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The collapsed state comes from preferences under the key that MainActivity.getKey gives
        // for string-table entry 86. A missing value means expanded.
        panelHidden = prefs.getBoolean(MainActivity.getKey(stringTable.get(86)), false);
        if (panelHidden) {
            containerLayout.setVisibility(View.GONE);
        } else {
            containerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lets a background thread request refreshList, which touches views and so has to run on the
     * UI thread.
     */
    private void refreshListOnUiThread() {
        runOnUiThread(() -> refreshList());
    }

   /**
    * Called on the UI thread once a worker's result has become allRemedies. The search field's
    * suggestions are rebuilt from the symptom names of the new rows. The list refresh is then sent
    * back to the UI thread from a short-lived thread, so it runs as a separate step after this
    * method returns.
    */
   private void displayMatches() {
        String[] symptomNames = ReverseMMViewerActivity.collectSymptomNames(allRemedies);
        RepViewerListActivity.setSearchSuggestions(searchEditText, symptomNames, activity);
        progressBar.setVisibility(View.GONE);
        new Thread(() -> refreshListOnUiThread()).start();
    }

    /**
     * A long press on the show/hide action shows its title as a toast; returning true consumes the
     * long click.
     */
    private boolean showHideLongClick(View view) {
        Toast.makeText(activity, stringTable.get(276), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Runs on the worker thread started by onCreate, so the remedy index is loaded and grouped off
     * the UI thread. The names of the extras come from the string table. setupViews is posted even
     * when there are no extras, so listeners are still attached; without extras it skips the part
     * that needs the maps.
     */
    private void loadIntentData() {
        // chapterNames is created here, before setupViews runs, because loadChapters only appends
        // to it.
        chapterNames = new ArrayList<>();
        Bundle extras = getIntent().getExtras();
        String intentFirstKey = stringTable.get(77);
        String intentSecondKey = stringTable.get(78);
        if (extras != null) {
            firstRemedyName = extras.getString(intentFirstKey);
            secondRemedyName = extras.getString(intentSecondKey);
            bookCode = extras.getString(stringTable.get(38));
            // A missing chapter extra falls back to chapter 0.
            chapterIndex = extras.getInt(stringTable.get(41), 0);
            remediesByName = AnalyzerActivity.loadRemedyIndex(activity, langCode);
            namesByCode = groupNamesByCode(remediesByName);
        }
        runOnUiThread(() -> setupViews(extras));
    }

    private void attachShowHideLongClick() {
        View showHideView = findViewById(R.id.action_show_hide);
        if (showHideView != null) {
            showHideView.setOnLongClickListener(view -> showHideLongClick(view));
        }
    }


    /**
     * Runs on a worker thread started by startComparison and fills a list of its own, which the
     * UI thread makes allRemedies only while allRemedies is still the started list. Rows
     * where both remedies have a grade come first, in file order. Rows graded only for remedy 1
     * follow, then rows graded only for remedy 2. symptomIndex counts only matched rows, so it
     * numbers the shown rows, not the file lines.
     */
    private void loadComparison(String remedy1, String remedy2, int chapter, ArrayList<SymptomPair> started) {

        ArrayList<SymptomPair> result = new ArrayList<>();
        ArrayList<SymptomPair> remedy1Only = new ArrayList<>();
        ArrayList<SymptomPair> remedy2Only = new ArrayList<>();
        String remedy1Lower = remedy1.toLowerCase();
        String remedy2Lower = remedy2.toLowerCase();

        String mirrorZipKey = stringTable.get(175);
        String zipExtension = stringTable.get(48);
        // The path is the book folder plus a file name made of the book code, string-table entry
        // 175, the chapter number and the archive extension. So chapter 3 of book code B is read
        // from B/B, then entry 175, then 3, then the extension.
        String zipFileName = bookCode + File.separator + bookCode + mirrorZipKey + chapter + zipExtension;
        byte[] zipBytes = AssetLoader.readBytes(activity, zipFileName, stringTable);
        // A missing asset leaves the result empty, but displayMatches still runs below, so the
        // progress bar is hidden and the list shows zero rows.
        if (zipBytes != null) {
            ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(zipBytes));
            try {
                for (ZipEntry entry; (entry = zipInputStream.getNextEntry()) != null; ) {
                    // Every non-directory entry is read to its end. Its reader is created per
                    // entry and is not closed, because closing it would close the ZipInputStream
                    // that later entries still need. readLine returns null at the end of each
                    // entry, since ZipInputStream reports the end of an entry as end of stream.
                    if (!entry.isDirectory()) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(zipInputStream, StandardCharsets.UTF_8));
                        String line;
                        // All three branches match on the lowercased third column and differ only
                        // in the text they show. In dual-language mode the first two columns are
                        // joined by string-table entry 367.
                        if (dualLang) {
                            String splitPattern = stringTable.get(57);
                            int symptomIndex = 0;
                            while ((line = reader.readLine()) != null) {
                                // Lines of two characters or fewer are skipped, which also passes
                                // over blank lines. A kept line must split into at least three
                                // columns, since columns[2] is read.
                                if (line.length() > 2) {
                                    String[] columns = line.split(splitPattern);
                                    String englishText = columns[2].toLowerCase();
                                    // Each grade is -1 when the remedy is not found in the row;
                                    // otherwise it is the number that findRemedyMatch parsed.
                                    int rem1Grade = findRemedyMatch(remedy1Lower, englishText, namesByCode);
                                    int rem2Grade = findRemedyMatch(remedy2Lower, englishText, namesByCode);
                                    // Rows in which neither remedy has a positive grade are left
                                    // out and do not advance symptomIndex.
                                    if (rem1Grade > 0 || rem2Grade > 0) {
                                        String noGrade = stringTable.get(366);
                                        // Each side starts as string-table entry 366, which below
                                        // marks a side without a grade. Grade 1 shows the bare
                                        // text. Grades 2 to 6 prepend string-table entries 79, 80,
                                        // 81, 259 and 260 respectively. A positive grade outside 1
                                        // to 6 leaves the side at entry 366.
                                        String rem1Text = noGrade, rem2Text = noGrade;
                                        switch (rem1Grade) {
                                            case 1:
                                                rem1Text = columns[0] + stringTable.get(367) + columns[1];
                                                break;
                                            case 2:
                                                rem1Text = stringTable.get(79) + columns[0] + stringTable.get(367) + columns[1];
                                                break;
                                            case 3:
                                                rem1Text = stringTable.get(80) + columns[0] + stringTable.get(367) + columns[1];
                                                break;
                                            case 4:
                                                rem1Text = stringTable.get(81) + columns[0] + stringTable.get(367) + columns[1];
                                                break;
                                            case 5:
                                                rem1Text = stringTable.get(259) + columns[0] + stringTable.get(367) + columns[1];
                                                break;
                                            case 6:
                                                rem1Text = stringTable.get(260) + columns[0] + stringTable.get(367) + columns[1];
                                                break;
                                        }
                                        switch (rem2Grade) {
                                            case 1:
                                                rem2Text = columns[0] + stringTable.get(367) + columns[1];
                                                break;
                                            case 2:
                                                rem2Text = stringTable.get(79) + columns[0] + stringTable.get(367) + columns[1];
                                                break;
                                            case 3:
                                                rem2Text = stringTable.get(80) + columns[0] + stringTable.get(367) + columns[1];
                                                break;
                                            case 4:
                                                rem2Text = stringTable.get(81) + columns[0] + stringTable.get(367) + columns[1];
                                                break;
                                            case 5:
                                                rem2Text = stringTable.get(259) + columns[0] + stringTable.get(367) + columns[1];
                                                break;
                                            case 6:
                                                rem2Text = stringTable.get(260) + columns[0] + stringTable.get(367) + columns[1];
                                                break;
                                        }
                                        SymptomPair symptomPair = new SymptomPair(rem1Text, rem2Text, symptomIndex);
                                        // A row with both sides graded goes to result; a row with
                                        // exactly one side graded goes to that remedy's list. If
                                        // both sides still hold entry 366, as when every positive
                                        // grade was outside 1 to 6, the row lands in neither list,
                                        // yet symptomIndex still advances.
                                        if (rem1Text.equals(stringTable.get(366)) || rem2Text.equals(stringTable.get(366))) {
                                            if (!rem1Text.equals(stringTable.get(366))) {
                                                remedy1Only.add(symptomPair);
                                            } else if (!rem2Text.equals(stringTable.get(366))) {
                                                remedy2Only.add(symptomPair);
                                            }
                                        } else {
                                            result.add(symptomPair);
                                        }
                                        symptomIndex++;
                                    }
                                }
                            }
                        } else {
                            // langCode is compared with string-table entry 49, as in loadChapters.
                            // A match shows column 0; any other language shows column 1 in the
                            // branch below.
                            if (langCode.equals(stringTable.get(49))) {
                                int symptomIndex = 0;
                                while ((line = reader.readLine()) != null) {
                                    if (line.length() > 2) {
                                        String[] columns = line.split(stringTable.get(57));
                                        String englishText = columns[2].toLowerCase();
                                        // Same matching, grading and sorting as the dual-language
                                        // branch; only the shown text differs, being column 0
                                        // alone.
                                        int rem1Grade = findRemedyMatch(remedy1Lower, englishText, namesByCode);
                                        int rem2Grade = findRemedyMatch(remedy2Lower, englishText, namesByCode);
                                        if (rem1Grade > 0 || rem2Grade > 0) {
                                            String noGrade = stringTable.get(366);
                                            String rem1Text = noGrade, rem2Text = noGrade;
                                            switch (rem1Grade) {
                                                case 1:
                                                    rem1Text = columns[0];
                                                    break;
                                                case 2:
                                                    rem1Text = stringTable.get(79) + columns[0];
                                                    break;
                                                case 3:
                                                    rem1Text = stringTable.get(80) + columns[0];
                                                    break;
                                                case 4:
                                                    rem1Text = stringTable.get(81) + columns[0];
                                                    break;
                                                case 5:
                                                    rem1Text = stringTable.get(259) + columns[0];
                                                    break;
                                                case 6:
                                                    rem1Text = stringTable.get(260) + columns[0];
                                                    break;
                                            }
                                            switch (rem2Grade) {
                                                case 1:
                                                    rem2Text = columns[0];
                                                    break;
                                                case 2:
                                                    rem2Text = stringTable.get(79) + columns[0];
                                                    break;
                                                case 3:
                                                    rem2Text = stringTable.get(80) + columns[0];
                                                    break;
                                                case 4:
                                                    rem2Text = stringTable.get(81) + columns[0];
                                                    break;
                                                case 5:
                                                    rem2Text = stringTable.get(259) + columns[0];
                                                    break;
                                                case 6:
                                                    rem2Text = stringTable.get(260) + columns[0];
                                                    break;
                                            }
                                            SymptomPair symptomPair = new SymptomPair(rem1Text, rem2Text, symptomIndex);
                                            if (rem1Text.equals(stringTable.get(366)) || rem2Text.equals(stringTable.get(366))) {
                                                if (!rem1Text.equals(stringTable.get(366))) {
                                                    remedy1Only.add(symptomPair);
                                                } else if (!rem2Text.equals(stringTable.get(366))) {
                                                    remedy2Only.add(symptomPair);
                                                }
                                            } else {
                                                result.add(symptomPair);
                                            }
                                            symptomIndex++;
                                        }
                                    }
                                }
                            } else {
                                int symptomIndex = 0;
                                while ((line = reader.readLine()) != null) {
                                    if (line.length() > 2) {
                                        String[] columns = line.split(stringTable.get(57));
                                        String englishText = columns[2].toLowerCase();
                                        // Same steps again, showing column 1 alone.
                                        int rem1Grade = findRemedyMatch(remedy1Lower, englishText, namesByCode);
                                        int rem2Grade = findRemedyMatch(remedy2Lower, englishText, namesByCode);
                                        if (rem1Grade > 0 || rem2Grade > 0) {
                                            String noGrade = stringTable.get(366);
                                            String rem1Text = noGrade, rem2Text = noGrade;
                                            switch (rem1Grade) {
                                                case 1:
                                                    rem1Text = columns[1];
                                                    break;
                                                case 2:
                                                    rem1Text = stringTable.get(79) + columns[1];
                                                    break;
                                                case 3:
                                                    rem1Text = stringTable.get(80) + columns[1];
                                                    break;
                                                case 4:
                                                    rem1Text = stringTable.get(81) + columns[1];
                                                    break;
                                                case 5:
                                                    rem1Text = stringTable.get(259) + columns[1];
                                                    break;
                                                case 6:
                                                    rem1Text = stringTable.get(260) + columns[1];
                                                    break;
                                            }
                                            switch (rem2Grade) {
                                                case 1:
                                                    rem2Text = columns[1];
                                                    break;
                                                case 2:
                                                    rem2Text = stringTable.get(79) + columns[1];
                                                    break;
                                                case 3:
                                                    rem2Text = stringTable.get(80) + columns[1];
                                                    break;
                                                case 4:
                                                    rem2Text = stringTable.get(81) + columns[1];
                                                    break;
                                                case 5:
                                                    rem2Text = stringTable.get(259) + columns[1];
                                                    break;
                                                case 6:
                                                    rem2Text = stringTable.get(260) + columns[1];
                                                    break;
                                            }
                                            SymptomPair symptomPair = new SymptomPair(rem1Text, rem2Text, symptomIndex);
                                            if (rem1Text.equals(stringTable.get(366)) || rem2Text.equals(stringTable.get(366))) {
                                                if (!rem1Text.equals(stringTable.get(366))) {
                                                    remedy1Only.add(symptomPair);
                                                } else if (!rem2Text.equals(stringTable.get(366))) {
                                                    remedy2Only.add(symptomPair);
                                                }
                                            } else {
                                                result.add(symptomPair);
                                            }
                                            symptomIndex++;
                                        }
                                    }
                                }
                            }
                        }
                        zipInputStream.closeEntry();
                        // After each entry, that entry's single-remedy rows are appended behind
                        // its shared rows and the holding lists are emptied. With several entries
                        // the order is therefore grouped entry by entry, and symptomIndex restarts
                        // at 0 in each.
                        result.addAll(remedy1Only);
                        result.addAll(remedy2Only);
                        remedy1Only.clear();
                        remedy2Only.clear();
                    }
                }
                zipInputStream.close();
            } catch (IOException exception) {
                // An I/O error ends reading. Whatever result holds by then is still handed over
                // below: the shared rows of the entry being read are included, but that entry's
                // single-remedy rows are not.
                exception.printStackTrace();
            }
        }

        // The result is handed back to the UI thread because displayMatches touches views. If a
        // newer comparison or a cleared input has replaced allRemedies meanwhile, the result is
        // stale and dropped, and only the progress bar is hidden.
        runOnUiThread(() -> {
            if (allRemedies == started) {
                allRemedies = result;
                displayMatches();
            } else {
                progressBar.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Rebuilds the shown rows from allRemedies and the search text. The text is trimmed,
     * lowercased and split by string-table entry 368. A row stays when every word occurs in its
     * first or its second symptom text, compared in lower case. With the words x and y, a row with
     * x only on the left and y only on the right stays; a row lacking y on both sides is dropped.
     */
    private void refreshList() {
        String searchText = searchEditText.getText().toString().trim().toLowerCase();

        // When the search text equals entry 366, no filter runs and filteredRemedies is
        // allRemedies itself, not a copy.
        if (!searchText.equals(stringTable.get(366))) {
            String[] searchWords = searchText.split(stringTable.get(368));
            filteredRemedies = new ArrayList<>();

            for (int index = 0; index < allRemedies.size(); index++) {
                boolean matchFound = true;
                for (String word : searchWords) {
                    if (!allRemedies.get(index).getSymptom1().toLowerCase().contains(word) && !allRemedies.get(index).getSymptom2().toLowerCase().contains(word)) {
                        matchFound = false;
                        break;
                    }
                }

                if (matchFound) {
                    filteredRemedies.add(allRemedies.get(index));
                }
            }
        } else {
            filteredRemedies = allRemedies;
        }

        // The counter shows the filtered size, formatted with entry 61 as the pattern and entry 60
        // as its first argument.
        counterView.setText(String.format(stringTable.get(61), stringTable.get(60), filteredRemedies.size()));
        // A new SymptomAdapter is set on each call, so the list shows the current filteredRemedies
        // even though that list object changes from call to call.
        ArrayAdapter adapter = new SymptomAdapter(filteredRemedies, activity, stringTable);
        resultList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the book's chapter list from the assets on the UI thread and fills the spinner. Each
     * line is split by entry 57, the same separator the chapter files use. Column 0 is taken when
     * langCode equals entry 49, column 1 otherwise. If the asset cannot be read, the spinner gets
     * no adapter and chapterNames stays empty.
     */
    private void loadChapters() {
        String chapterIndexZip = bookCode + File.separator + bookCode + stringTable.get(379) + stringTable.get(48);
        ArrayList<String> chapterContent = AssetLoader.readLines(activity, chapterIndexZip, stringTable);
        if (chapterContent != null) {
            String splitPattern = stringTable.get(57);
            boolean languageCheck = langCode.equals(stringTable.get(49));

            for (String line : chapterContent) {
                if (languageCheck) {
                    chapterNames.add(line.split(splitPattern)[0]);
                } else {
                    chapterNames.add(line.split(splitPattern)[1]);
                }
            }

            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, chapterNames);
            chapterSpinner.setAdapter(spinnerAdapter);
            // Selecting the intent's chapter keeps the spinner in step with the chapter that the
            // first comparison loads.
            chapterSpinner.setSelection(chapterIndex);
        }
    }


    /**
     * Returns the grade (an int parsed from the data) with which the remedy named searchedRemedyName
     * appears in translatedName, or -1 if it does not appear or the name is not a key of
     * remediesByName. All names that share the remedy's code are tried, so a row that lists the
     * remedy under any of its names still matches. The first matching entry wins.
     */
    private int findRemedyMatch(String searchedRemedyName, String translatedName, HashMap<String, ArrayList<String>> remedyNameMap) {
        String delimiter1 = stringTable.get(179);
        String delimiter2 = stringTable.get(180);

        // The remedy is fetched by the name exactly as passed, and its code then selects the list
        // of variant names.
        AnalyzerActivity.AnalyzerRemedy remedy = remediesByName.get(searchedRemedyName);
        if (remedy == null) {
            return -1;
        }
        ArrayList<String> variantNames = remedyNameMap.get(remedy.getCode());
        if (variantNames != null) {
            // A contains test on the whole row picks the names worth splitting for. The row is
            // then cut into parts by entry 179, and each part that holds the name is cut into
            // halves by entry 180.
            for (String name : variantNames) {
                if (translatedName.contains(name)) {
                    String[] translatedNameSplit = translatedName.split(delimiter1);
                    for (String part : translatedNameSplit) {
                        if (part.contains(name)){
                            String[] halves = part.split(delimiter2);
                            if (halves.length > 1) {
                                String grade = halves[0];
                                String remedyName = halves[1];

                                // The halves can come in either order: if the first half is longer
                                // than one character, the two are swapped. With the halves 2 and
                                // abc the grade is 2. With abc and 2, abc fails the length test,
                                // so they are swapped, giving the same result.
                                if (grade.length() > 1) {
                                    grade = halves[1];
                                    remedyName = halves[0];
                                }

                                // Exact equality rejects parts where the name only occurs inside a
                                // longer name, which the contains tests let through. For example,
                                // the name abc in a part that splits into 2 and abcd fails here,
                                // and the next part is tried. Integer.parseInt throws
                                // NumberFormatException on a non-numeric grade, and loadComparison
                                // catches only IOException.
                                if (remedyName.equals(name)){
                                    return Integer.parseInt(grade);
                                }
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Builds the code-to-names index for findRemedyMatch in one pass over remedyMap's values.
     * Names are kept in HashMap iteration order, which findRemedyMatch's first-match rule then
     * follows. A code shared by three remedies ends up with a list of three entries.
     */
    private static HashMap<String, ArrayList<String>> groupNamesByCode(HashMap<String, AnalyzerActivity.AnalyzerRemedy> remedyMap) {
        HashMap<String, ArrayList<String>> grouped = new HashMap<>();

        for (AnalyzerActivity.AnalyzerRemedy remedy : remedyMap.values()) {
            String code = remedy.getCode();

            if (!grouped.containsKey(code)) {
                grouped.put(code, new ArrayList<>());
            }

            grouped.get(code).add(remedy.getName());
        }

        return grouped;
    }

    /**
     * Build layout
     */
    private RelativeLayout buildLayout(Context context) {
        // dp values are turned into pixels as (int)(dp * density + 0.5f), which rounds to the
        // nearest pixel. At density 1.5, 15 dp gives 22.5 + 0.5 = 23 pixels, while 10 dp gives
        // 15.5, cut to 15.
        float scale = context.getResources().getDisplayMetrics().density;
        int pixels;

        // Root container
        RelativeLayout mainLayout = new RelativeLayout(context);
        ViewGroup.LayoutParams paramsMainLayout;
        paramsMainLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pixels = (int) (10 * scale + 0.5f);
        mainLayout.setPaddingRelative(pixels, pixels, pixels, pixels);
        mainLayout.setLayoutParams(paramsMainLayout);

        // AdView
        adView = new AdView(context);
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adView.setId(R.id.mAdView);
        adView.setAdSize(AdSize.BANNER);
        // The banner starts gone; the AdListener in onCreate makes it visible once an ad has
        // loaded.
        adView.setVisibility(View.GONE);
        mainLayout.addView(adView);
        adView.setLayoutParams(adParams);

        // TopPanel
        RelativeLayout topPanel = new RelativeLayout(context);
        RelativeLayout.LayoutParams topPanelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setupViews finds the panel as containerLayout by this id. The panel starts gone, and
        // setupViews sets its visibility from preferences.
        topPanel.setId(R.id.container);

        topPanelParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        topPanelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        topPanelParams.addRule(RelativeLayout.BELOW, R.id.mAdView);
        topPanel.setVisibility(View.GONE);
        mainLayout.addView(topPanel);
        topPanel.setLayoutParams(topPanelParams);

        // ChapterSpinner
        Spinner chapterSpinner = new AppCompatSpinner(context);
        RelativeLayout.LayoutParams chapterSpinnerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chapterSpinner.setId(R.id.mmChapterSpinner);
        topPanel.addView(chapterSpinner);
        chapterSpinner.setLayoutParams(chapterSpinnerParams);

        Space space = new Space(context);
        RelativeLayout.LayoutParams spaceParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        space.setId(R.id.space);

        // The centered Space is the split point: the first remedy input ends at it and the second
        // starts at it, so each takes half of the row.
        spaceParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        topPanel.addView(space);
        space.setLayoutParams(spaceParams);

        // Remedy 1 EditText
        AutoCompleteTextView remedyInputLeft = new AppCompatAutoCompleteTextView(context);
        RelativeLayout.LayoutParams remedyLeftParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        remedyInputLeft.setId(R.id.actv_rem1);

        remedyLeftParams.addRule(RelativeLayout.BELOW, R.id.mmChapterSpinner);
        remedyLeftParams.addRule(RelativeLayout.ALIGN_END, R.id.space);

        remedyInputLeft.setHint(stringTable.get(87));
        remedyInputLeft.setInputType(InputType.TYPE_CLASS_TEXT);
        remedyInputLeft.setMaxLines(1);
        int padVertical = (int) (15 * scale + 0.5f);
        int padRight = (int) (50 * scale + 0.5f);
        // The 50 dp right padding keeps typed text clear of the clear button laid over the input's
        // end.
        remedyInputLeft.setPadding(pixels, padVertical, padRight, padVertical);
        topPanel.addView(remedyInputLeft);
        remedyInputLeft.setLayoutParams(remedyLeftParams);

        // Clear 1 Button
        ImageButton clearLeftButton = new AppCompatImageButton(context);
        RelativeLayout.LayoutParams clearLeftParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clearLeftButton.setId(R.id.ib_clear1);
        // Aligning top, bottom and end with the input places the button inside the input's end
        // edge. It starts invisible until the input has text.
        clearLeftParams.addRule(RelativeLayout.ALIGN_TOP, R.id.actv_rem1);
        clearLeftParams.addRule(RelativeLayout.ALIGN_END, R.id.actv_rem1);
        clearLeftParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.actv_rem1);
        // 0 dp still goes through the conversion and gives a zero margin, which all three image
        // buttons use.
        int margin = (int) (0 * scale + 0.5f);
        clearLeftParams.setMargins(margin, margin, margin, margin);
        clearLeftButton.setBackgroundColor(Color.TRANSPARENT);
        clearLeftButton.setContentDescription(stringTable.get(64));
        clearLeftButton.setImageResource(R.drawable.ic_clear_black_24dp);
        clearLeftButton.setVisibility(View.INVISIBLE);
        topPanel.addView(clearLeftButton);
        clearLeftButton.setLayoutParams(clearLeftParams);

        // Remedy 2 EditText
        AutoCompleteTextView remedyInputRight = new AppCompatAutoCompleteTextView(context);
        RelativeLayout.LayoutParams remedyRightParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        remedyInputRight.setId(R.id.actv_rem2);
        remedyRightParams.addRule(RelativeLayout.BELOW, R.id.mmChapterSpinner);
        remedyRightParams.addRule(RelativeLayout.ALIGN_START, R.id.space);

        remedyInputRight.setHint(stringTable.get(88));
        remedyInputRight.setInputType(InputType.TYPE_CLASS_TEXT);
        remedyInputRight.setMaxLines(1);
        remedyInputRight.setPadding(pixels, padVertical, padRight, padVertical);
        topPanel.addView(remedyInputRight);
        remedyInputRight.setLayoutParams(remedyRightParams);

        // Clear 2 Button
        ImageButton clearRightButton = new AppCompatImageButton(context);
        RelativeLayout.LayoutParams clearRightParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clearRightButton.setId(R.id.ib_clear2);
        clearRightParams.addRule(RelativeLayout.ALIGN_TOP, R.id.actv_rem2);
        clearRightParams.addRule(RelativeLayout.ALIGN_END, R.id.actv_rem2);
        clearRightParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.actv_rem2);
        clearRightParams.setMargins(margin, margin, margin, margin);
        clearRightButton.setBackgroundColor(Color.TRANSPARENT);
        clearRightButton.setContentDescription(stringTable.get(64));
        clearRightButton.setImageResource(R.drawable.ic_clear_black_24dp);
        clearRightButton.setVisibility(View.INVISIBLE);
        topPanel.addView(clearRightButton);
        clearRightButton.setLayoutParams(clearRightParams);

        // Search field
        MultiAutoCompleteTextView searchInput = new AppCompatMultiAutoCompleteTextView(context);
        RelativeLayout.LayoutParams searchParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchInput.setId(R.id.et_search);

        // Both remedy inputs share one row, so placing the search field below the first input puts
        // it under that whole row.
        searchParams.addRule(RelativeLayout.BELOW, R.id.actv_rem1);

        searchInput.setEms(10);
        searchInput.setHint(stringTable.get(63));
        searchInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setMaxLines(1);
        searchInput.setPadding(pixels, padVertical, padRight, padVertical);
        topPanel.addView(searchInput);
        searchInput.setLayoutParams(searchParams);

        // History Button
        ImageButton historyButton = new AppCompatImageButton(context);
        RelativeLayout.LayoutParams historyButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        historyButton.setId(R.id.ib_clear);
        historyButtonParams.addRule(RelativeLayout.ALIGN_TOP, R.id.et_search);

        historyButtonParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.et_search);
        // The history button sits at the panel's end, vertically aligned with the search field,
        // covering the area that the search field's right padding leaves empty.
        historyButtonParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);


        historyButtonParams.setMargins(margin, margin, margin, margin);
        historyButton.setBackgroundColor(Color.TRANSPARENT);
        historyButton.setContentDescription(stringTable.get(64));
        historyButton.setImageResource(R.drawable.ic_history_black_24dp);
        topPanel.addView(historyButton);
        historyButton.setLayoutParams(historyButtonParams);

        //Counter
        TextView counterView = new AppCompatTextView(context);
        RelativeLayout.LayoutParams paramsCounter = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        counterView.setId(R.id.counter);

        paramsCounter.addRule(RelativeLayout.BELOW, R.id.et_search);
        paramsCounter.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        paramsCounter.bottomMargin = (int) (5 * scale + 0.5f);
        topPanel.addView(counterView);
        counterView.setLayoutParams(paramsCounter);

        // ListView
        ListView mainListView = new ListView(context);
        RelativeLayout.LayoutParams paramsListView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainListView.setId(R.id.list);
        mainListView.setFastScrollEnabled(true);
        mainListView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

        // The list sits below the top panel and stretches to the bottom of the root, so it fills
        // the space the panel leaves.
        paramsListView.addRule(RelativeLayout.BELOW, R.id.container);
        paramsListView.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        paramsListView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        mainLayout.addView(mainListView);
        mainListView.setLayoutParams(paramsListView);

        return mainLayout;
    }

    /**
     * Setting the text fires remedy1Input's TextWatcher, which updates the clear button and the
     * list as it does for any edit.
     */
    private void clearRemedy1(View v) {
        remedy1Input.setText(stringTable.get(366));
    }

    private void clearRemedy2(View v) {
        remedy2Input.setText(stringTable.get(366));
    }

    private void onHistoryClick(View v) {
        String searchString = searchEditText.getText().toString();

        // Saving before clearing keeps the typed query in the history. The cleared field then
        // switches the button back to the history icon through the search watcher.
        if (searchString.length() > 0) {
            RepViewerListActivity.saveSearchHistory(searchString, searchHistory, activity);
            searchEditText.setText(stringTable.get(366));
        } else {
            RepViewerListActivity.showSearchHistoryDialog(activity, searchEditText, searchHistory);
        }
    }

    /**
     * Start comparison
     */
    public void startComparison(int chapter, String remedy1, String remedy2) {
        // allRemedies is replaced with a new list before the worker starts, and the worker's result
        // is shown only while allRemedies is still that list.
        progressBar.setVisibility(View.VISIBLE);
        ArrayList<SymptomPair> started = new ArrayList<>();
        allRemedies = started;
        // The chapter and the names are passed as arguments, so later edits or spinner moves
        // cannot change a load that is already running; they start a new load instead.
        new Thread(() -> loadComparison(remedy1, remedy2, chapter, started)).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default locale and the resource configuration switch to langCode before any view is
        // built, so resources loaded afterwards follow that language.
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        // The whole screen comes from buildLayout and sits inside contentFrame. buildLayout also
        // creates adView, which the following lines need.
        RelativeLayout relativeLayout = buildLayout(activity);
        contentFrame.addView(relativeLayout);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdUnitId(stringTable.get(639));
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        // The extras and the remedy index are read off the UI thread; loadIntentData posts
        // setupViews back when it is done.
        new Thread(() -> loadIntentData()).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem itemShowHide = menu.add(0, R.id.action_show_hide, 0, stringTable.get(276));
        itemShowHide.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        itemShowHide.setIcon(panelHidden ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
        // The long-click listener is attached in a posted task, after the menu has been built. If
        // no view with that id exists at that point, no listener is attached.
        new Handler().post(() -> attachShowHideLongClick());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_show_hide) {
            panelHidden = !panelHidden;
            // The flag and the icon are flipped together, using the same mapping as
            // onCreateOptionsMenu; animateBarVisibility then moves the panel.
            item.setIcon(panelHidden ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
            BaseActivity.animateBarVisibility(activity, containerLayout, panelHidden);
        } else if (id == android.R.id.home) {
            onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The current search text is recorded in history each time the screen pauses. searchHistory
        // comes from onResume, which runs before any pause.
        if (searchEditText != null) {
            RepViewerListActivity.saveSearchHistory(searchEditText.getText().toString(), searchHistory, activity);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The history is read on every resume, so onPause and the history button work with the
        // list that was stored most recently.
        searchHistory = RepViewerListActivity.loadSearchHistory(activity);
    }
}
