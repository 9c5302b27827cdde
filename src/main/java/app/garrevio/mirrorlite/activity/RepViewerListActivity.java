/*
 * Shows the rubrics of one repertory book, of one or more of its chapters, or of the whole book,
 * as a checkable list with a word search over it. The launch extras choose which rubrics are
 * shown, and that choice is made in restoreState on the UI thread once loadInitialData has read
 * the remedy index on a worker thread. Rubric text is read from zipped assets on background
 * threads and handed back through runOnUiThread. filterRubrics rebuilds the visible list from
 * allRubrics and the search text, and restores the check marks from selectedRubrics. The selection
 * is encrypted into SharedPreferences and the search history is written to a file in onPause, and
 * both are read back in onResume.
 */
package app.garrevio.mirrorlite.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.RubricSymptomAdapter;
import app.garrevio.mirrorlite.storage.AesCipher;
import app.garrevio.mirrorlite.storage.SpaceTokenizer;
import app.garrevio.mirrorlite.storage.AssetLoader;
import app.garrevio.mirrorlite.model.Rubric;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressWarnings({"unchecked", "TryFinallyCanBeTryWithResources"})
public class RepViewerListActivity extends BaseActivity {
    // Book key from the launch extras, which is the first part of every asset path this class
    // reads.
    String bookKey;
    // chapterIndex is the chapter whose suggestions are loaded and the one the clear action works
    // on, and it stays 0 when no chapter extra is given. scrollPosition is the first visible row,
    // saved before a search starts so the list can go back to it when the search is cleared.
    int chapterIndex, scrollPosition;
    // Built in createContentLayout and kept hidden until its listener reports that an ad has
    // loaded.
    private AdView adView;
    MultiAutoCompleteTextView searchView;
    TextView counterView;
    ImageButton clearButton;
    Spinner chapterSpinner;
    RelativeLayout container;
    String title;
    ListView symptomList;
    // Read from preferences in restoreState, toggled by the show/hide menu item, and used to
    // choose that item's icon.
    boolean containerVisible;
    // allRubrics holds everything loaded for the current book or chapter, and filteredRubrics
    // holds the subset shown in the list. A list position indexes filteredRubrics, not allRubrics.
    ArrayList<Rubric> allRubrics, filteredRubrics;
    // Checked rubrics keyed by their English symptom text, so two rubrics with the same English
    // text share one entry. It stays null until loadSavedSelection finishes, and filterRubrics
    // does nothing before that.
    HashMap<String, Rubric> selectedRubrics;
    // Remedy index read only when the activity was launched with extras, and used by
    // buildRemedyText to swap remedy names for their codes.
    HashMap<String, AnalyzerActivity.AnalyzerRemedy> analyzerMap;
    ArrayList<String> chapterNames;
    // Chapter numbers, as strings, behind each spinner position when a multi-chapter list is
    // shown.
    String[] chapterKeys;
    RubricSymptomAdapter adapter;
    private ArrayList<String> searchHistory; //for storing search history

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale is applied before the layout is built, so resources loaded from here on use
        // langCode.
        Locale myLocale = new Locale(langCode);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        // adView is created inside createContentLayout, so this call has to come before the ad
        // setup below, and the findViewById lookups only work after the layout has been added to
        // contentFrame.
        RelativeLayout content = createContentLayout(activity, stringTable);
        contentFrame.addView(content);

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

        counterView = findViewById(R.id.tv_counter);
        searchView = findViewById(R.id.et_search);
        clearButton = findViewById(R.id.ib_clear);
        chapterSpinner = findViewById(R.id.chapterSpinner);
        container = findViewById(R.id.container);
        symptomList = findViewById(R.id.symtoms);

        // Initialize the lists early
        allRubrics = new ArrayList<>();
        // Both lists start empty, so filterRubrics can run after the selection loads but before
        // the rubric data arrives. The remedy index and the rest of the setup are then handed to a
        // worker thread.
        filteredRubrics = new ArrayList<>();

        // Do complex data operations later
        new Thread(this::loadInitialData).start();
    }

    private void loadInitialData() {
        // Load the analyzer map if needed
        Intent intent = getIntent();
        // Extras are read on the worker thread, and the same Bundle is passed into restoreState on
        // the UI thread.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            analyzerMap = AnalyzerActivity.loadRemedyIndex(activity, langCode);
        }

        // Continue with the UI setup
        runOnUiThread(() -> {
            restoreState(extras, intent);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds three items: show/hide, analyze and clear. The show/hide icon reflects
        // containerVisible when the menu is built, which is why restoreState invalidates the menu
        // after reading that flag.
        MenuItem menuItem = menu.add(Menu.NONE, R.id.action_show_hide, Menu.NONE, stringTable.get(276));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setIcon(containerVisible? R.drawable.ic_expand_less_black_24dp:R.drawable.ic_expand_more_black_24dp);
        menuItem = menu.add(Menu.NONE, R.id.action_analyze, 1, stringTable.get(141));
        menuItem.setIcon(R.drawable.ic_insert_chart_black_24dp);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem = menu.add(Menu.NONE, R.id.action_clear, 2, stringTable.get(64));
        menuItem.setIcon(R.drawable.ic_close_black_24dp);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // The action views only exist after the menu has been laid out, so the long-press hints
        // are attached in a later message instead of here.
        new Handler().post(() -> {
            attachLongClickHints();
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Opens the preview screen for the current book and chapter, passing them under the same
        // keys this activity reads them from.
        if (id == R.id.action_analyze) {
            Intent intent = new Intent(getBaseContext(), PreviewSymtomsActivity.class);
            intent.putExtra(stringTable.get(38), bookKey);
            intent.putExtra(stringTable.get(41), chapterIndex);
            startWithAd(activity, intent);
            return true;
        } else if (id == R.id.action_show_hide) {
            containerVisible = !containerVisible;
            item.setIcon(containerVisible?R.drawable.ic_expand_less_black_24dp:R.drawable.ic_expand_more_black_24dp);
            animateBarVisibility(activity, container, containerVisible);
            return true;
        } else if (id == R.id.action_clear) {
            // Builds a prefix from the part of the current chapter name before the pattern in
            // entry 367, followed by entry 245. Every selected rubric whose English key does not
            // start with that prefix is kept, and the rest are dropped. filterRubrics then redraws
            // the check marks and the counter.
            String chapterPrefix = chapterNames.get(chapterIndex)
                    .split(stringTable.get(367))[0]+stringTable.get(245);
            HashMap<String, Rubric> keptRubrics = new HashMap<>();
            for (String key: selectedRubrics.keySet()) {
                if(!key.startsWith(chapterPrefix)) keptRubrics.put(key, selectedRubrics.get(key));
            }
            selectedRubrics = keptRubrics; filterRubrics();
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // The savedInstanceState parameter receives the launch extras. When it is null, no rubrics are
    // loaded, and only the listeners and the container state are set up.
    private void restoreState(Bundle savedInstanceState, Intent intent) {
        progressBar.setVisibility(View.GONE);
        if (savedInstanceState != null) {
            title = savedInstanceState.getString(stringTable.get(40));
            setTitle(title);
            bookKey = savedInstanceState.getString(stringTable.get(38));
            // Chapter names are read before any branch, because both the spinner and the clear
            // action index into them.
            chapterNames = RepItemsActivity.readZipLines(activity, bookKey, langCode, dualLang);
            if (intent.hasExtra(stringTable.get(41))) {
                // For the book key in entry 201, extra 41 is a string of chapter numbers joined by
                // the pattern in entry 0. For any other book it is a single int.
                if (bookKey.equals(stringTable.get(201))) {
                    String chapterIndexes = savedInstanceState.getString(stringTable.get(41));
                    if (chapterIndexes != null) {
                        // Each chapter number picks a spinner label from chapterNames, and the
                        // first number becomes the chapter that is loaded first.
                        chapterKeys = chapterIndexes.split(stringTable.get(0));
                        ArrayList<String> chapters = new ArrayList<>();
                        for (String key : chapterKeys) {
                            int chapter = Integer.parseInt(key);
                            chapters.add(chapterNames.get(chapter));
                        }
                        chapterIndex = Integer.parseInt(chapterKeys[0]);
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>
                                (this, android.R.layout.simple_list_item_1, chapters);
                        chapterSpinner.setAdapter(arrayAdapter);
                        chapterSpinner.setVisibility(View.VISIBLE);
                        loadChapterAsync(bookKey, chapterKeys[0]);
                        String[] suggestions = readChapterLine(activity, bookKey, String.valueOf(chapterIndex));
                        setSearchSuggestions(searchView, suggestions, activity);
                        chapterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // The spinner also fires for its initial selection, which matches
                                // chapterIndex and so does not reload the chapter.
                                if (Integer.parseInt(chapterKeys[position]) != chapterIndex) {
                                    chapterIndex = Integer.parseInt(chapterKeys[position]);
                                    loadChapterAsync(bookKey, chapterKeys[position]);
                                    String[] suggestions = readChapterLine(activity, bookKey, String.valueOf(chapterIndex));
                                    setSearchSuggestions(searchView, suggestions, activity);
                                    filterRubrics();
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {}
                        });
                    }
                } else {
                    chapterIndex = savedInstanceState.getInt(stringTable.get(41));
                    String[] suggestions = readChapterLine(activity, bookKey, String.valueOf(chapterIndex));
                    setSearchSuggestions(searchView, suggestions, activity);
                    loadChapterAsync(bookKey, String.valueOf(chapterIndex));
                }
            } else {
                // With no chapter extra, the whole book is loaded, and suggestions come from
                // chapterIndex as it stands, which is 0 on a fresh launch.
                String[] suggestions = readChapterLine(activity, bookKey, String.valueOf(chapterIndex));
                setSearchSuggestions(searchView, suggestions, activity);
                loadBookAsync(bookKey);
            }
        }

        clearButton.setOnClickListener(view -> {
            onClearOrHistoryClick(view);
        });

        symptomList.setOnItemClickListener((parent, view, position, id) -> {
            onRubricItemClick(parent, view, position, id);
        });

        symptomList.setOnItemLongClickListener((parent, view, position, id) -> {
            return onRubricItemLongClick(parent, view, position, id);
        });

        // The stored flag is read under a key produced by MainActivity.getKey. When the flag is
        // true the container is hidden, and when it is false the container is shown.
        containerVisible = prefs.getBoolean(MainActivity.getKey(stringTable.get(86)), false);
        // The menu may already be built with the default icon, so it is rebuilt for this state.
        invalidateOptionsMenu();
        if (containerVisible) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }
    }

    private boolean onShowHideLongClick(View v) {
        Toast.makeText(activity, stringTable.get(276), Toast.LENGTH_SHORT).show();
        return true;
    }

    private boolean onAnalyzeLongClick(View v) {
        Toast.makeText(activity, stringTable.get(141), Toast.LENGTH_SHORT).show();
        return true;
    }

    private boolean onClearLongClick(View v) {
        Toast.makeText(activity, stringTable.get(64), Toast.LENGTH_SHORT).show();
        return true;
    }

    // Each lookup returns null when its item sits in the overflow menu rather than the action bar,
    // so each view is checked before a listener is attached.
    private void attachLongClickHints() {
        View showHideView = findViewById(R.id.action_show_hide);
        if (showHideView != null) {
            showHideView.setOnLongClickListener(this::onShowHideLongClick);
        }
        View analyzeView = findViewById(R.id.action_analyze);
        if (analyzeView != null) {
            analyzeView.setOnLongClickListener(this::onAnalyzeLongClick);
        }
        View clearView = findViewById(R.id.action_clear);
        if (clearView != null) {
            clearView.setOnLongClickListener(this::onClearLongClick);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the history here also records whatever text is still in the search field.
        saveSearchHistory(searchView.getText().toString(), searchHistory, activity);
        if (selectedRubrics != null) saveSelectedRubrics(prefs, selectedRubrics, activity);
        // Recorded so the list can be scrolled back to the same row later.
        scrollPosition = symptomList.getFirstVisiblePosition();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume because the history dialog and saveSearchHistory change the
        // list in place. The selection is decrypted off the UI thread.
        searchHistory = loadSearchHistory(activity);
        //load which rubrics were selected
        new Thread(() -> loadSavedSelection()).start();
    }

    // The selection is decrypted on a worker thread; it is stored and filterRubrics then runs on
    // the UI thread to reapply the check marks.
    private void loadSavedSelection() {
        // Load saved rubrics in background
        HashMap<String, Rubric> loaded = loadSelectedRubrics(prefs, stringTable, activity);

        // Update UI on main thread
        runOnUiThread(() -> {
            // Assigned on the UI thread, so filterRubrics and the click handlers, which also run
            // there, see either null or the complete map.
            selectedRubrics = loaded;
            onSelectionLoaded();
        });
    }

    private void onSelectionLoaded() {
        // Update the adapter and UI with the loaded selection
        filterRubrics();
        progressBar.setVisibility(View.GONE);
    }

    private void onClearOrHistoryClick(View v) {
        String text = searchView.getText().toString();
        // A non-empty field is recorded in the history and then reset to entry 366. An
        // already-cleared field opens the history picker instead.
        if(text.length()>0) { //save current search to search history
            saveSearchHistory(text, searchHistory, activity);
            searchView.setText(stringTable.get(366));
        } else { //show search history list for selection
            showSearchHistoryDialog(activity, searchView, searchHistory);
        }
    }

    private void onRubricItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list's check state has already toggled when this runs, so a checked row means the
        // rubric was just selected.
        Rubric item = filteredRubrics.get(position);
        if (symptomList.isItemChecked(position)) {
            // Entry 637 holds the selection limit. Once the map has reached that size, the new
            // check is undone and a toast is shown. For example, with a limit of 50 and 50 rubrics
            // selected, a 51st tap is rejected.
            if (selectedRubrics.size()<Integer.parseInt(stringTable.get(637))) {
                selectedRubrics.put(item.getSymptomEn(), item);
            } else {
                Toast.makeText(activity, stringTable.get(295), Toast.LENGTH_SHORT).show();
                symptomList.setItemChecked(position, false);
            }
        } else {
            selectedRubrics.remove(item.getSymptomEn());
        }
        // Entry 242 is the format string for the counter, filled with the number of shown rubrics
        // and then the number selected.
        counterView.setText(String.format(stringTable.get(242), filteredRubrics.size(), selectedRubrics.size()));
    }

    private boolean onRubricItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title uses the English symptom when langCode equals entry 49, and the other-language
        // symptom otherwise.
        builder.setTitle(langCode.equals(stringTable.get(49)) ? filteredRubrics.get(position).getSymptomEn() :
                filteredRubrics.get(position).getSymptomBn());
        String text = buildRemedyText(filteredRubrics.get(position).getRemedies(), analyzerMap, stringTable, langCode, dualLang);
        CharSequence message;
        // The flag-taking fromHtml only exists from API 24, so older devices use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            message = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            message = Html.fromHtml(text);
        }
        builder.setMessage(message);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setPositiveButton(stringTable.get(94), (dialog, which) -> {});
        builder.show(); return true;
    }

    /**
     * Loads all rubrics of a book in the background
     */
    public void loadBookAsync(String bookKey) {
        // The list is hidden and the progress bar shown until showAllRubrics reverses both on the
        // UI thread.
        symptomList.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        new Thread(() -> readBook(bookKey)).start();
    }

    /**
     * Loads the rubrics of one chapter in the background
     * @param bookKey book key of the repertory
     * @param chapter chapter index number
     */
    private void loadChapterAsync(String bookKey, String chapter) {
        symptomList.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // The list is created here and filled by readChapter on the worker thread. It is only
        // handed to the UI once reading is finished.
        ArrayList<Rubric> chapterRubrics = new ArrayList<>();
        new Thread(() -> readChapter(bookKey, chapter, chapterRubrics)).start();
    }

    private void readBook(String bookKey) {
        ArrayList<Rubric> rubrics = new ArrayList<>();
        // Asset path is bookKey, a separator, bookKey again and entry 48. A null result skips
        // parsing, and an empty list is then shown.
        byte[] bytes = AssetLoader.readBytes(activity, bookKey +
                File.separator + bookKey + stringTable.get(48), stringTable);
        if (bytes != null) {
            ZipInputStream inputStream = new ZipInputStream(new ByteArrayInputStream(bytes));
            try {
                ZipEntry zipEntry;
                // Every non-directory entry in the archive is read, and their lines are combined
                // into one list.
                while ((zipEntry = inputStream.getNextEntry()) != null) {
                    if (!zipEntry.isDirectory()) {
                        // The reader is not closed per entry, because closing it would close the
                        // zip stream. It stops at the end of each entry because ZipInputStream
                        // reports end of stream there.
                        BufferedReader bufferedReader = new BufferedReader
                                (new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            // Lines of two characters or fewer are skipped. Each remaining line is
                            // split on entry 57 into English symptom, other-language symptom and
                            // remedies, in the same order that saveSelectedRubrics writes them.
                            if (line.length() > 2) {
                                String[] words = line.split(stringTable.get(57));
                                rubrics.add(new Rubric(words[0], words[1], words[2]));
                            }
                        }
                    }
                }
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Update UI on main thread
        runOnUiThread(() -> showAllRubrics(rubrics));
    }

    private void readChapter(String bookKey, String chapter, ArrayList<Rubric> rubrics) {
        // The chapter archive path adds entry 175 and the chapter number between the book key and
        // entry 48.
        byte[] bytes = AssetLoader.readBytes(activity, bookKey +
                File.separator + bookKey + stringTable.get(175)
                + chapter + stringTable.get(48), stringTable);

        if (bytes != null) {
            ZipInputStream inputStream = new ZipInputStream(new ByteArrayInputStream(bytes));
            try {
                // Only the first entry of a chapter archive is read.
                inputStream.getNextEntry();
                BufferedReader bufferedReader = new BufferedReader
                        (new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    if (line.length() > 2) {
                        String[] words = line.split(stringTable.get(57));
                        rubrics.add(new Rubric(words[0], words[1], words[2]));
                    }
                }
                bufferedReader.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Update UI on main thread
        runOnUiThread(() -> showChapterRubrics(rubrics));
    }

    private void showAllRubrics(ArrayList<Rubric> rubrics) {
        symptomList.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        // The loaded list becomes both the full and the shown list until filterRubrics applies the
        // current search text.
        allRubrics = rubrics;
        filteredRubrics = rubrics;

        filterRubrics();
        // beforeTextChanged records the scroll row while the field is still empty, so clearing a
        // search can return to it. Every edit then refilters the list and switches the button
        // between clear and history icons.
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (searchView.getText().toString().length() == 0) {
                    scrollPosition = symptomList.getFirstVisiblePosition();
                }
            }

            @Override
            public void onTextChanged(CharSequence c, int start, int before, int count) {
                if (searchView.getText().toString().length() > 0) {
                    clearButton.setImageResource(R.drawable.ic_clear_black_24dp);
                } else {
                    clearButton.setImageResource(R.drawable.ic_history_black_24dp);
                }
                filterRubrics();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    // Same steps as showAllRubrics, used for chapter loads.
    private void showChapterRubrics(ArrayList<Rubric> rubrics) {
        symptomList.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        allRubrics = rubrics;
        filteredRubrics = rubrics;

        filterRubrics();
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (searchView.getText().toString().length() == 0) {
                    scrollPosition = symptomList.getFirstVisiblePosition();
                }
            }

            @Override
            public void onTextChanged(CharSequence c, int start, int before, int count) {
                if (searchView.getText().toString().length() > 0) {
                    clearButton.setImageResource(R.drawable.ic_clear_black_24dp);
                } else {
                    clearButton.setImageResource(R.drawable.ic_history_black_24dp);
                }
                filterRubrics();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void filterRubrics() {
        // Until the saved selection is loaded there is nothing to mark; onSelectionLoaded filters
        // again once it is.
        if (selectedRubrics == null) return;
        // When the trimmed text equals entry 366, the same value the clear button writes into the
        // field, all rubrics are shown. Otherwise the text is split on the pattern in entry 368
        // into words.
        String searchString = searchView.getText().toString().trim();
        if(!searchString.equals(stringTable.get(366))) {
            String[] searchWords = searchString.split(stringTable.get(368));
            filteredRubrics = new ArrayList<>();
            // A rubric is kept only when every word occurs in it, matched as a case-sensitive
            // substring. In dual-language mode a word may match either text. For example, the
            // words "head" and "pain" keep a rubric only if both appear somewhere in it.
            if (dualLang) {
                for (int r = 0; r < allRubrics.size(); r++) {
                    boolean found = true;
                    for (String word : searchWords) {
                        if (!allRubrics.get(r).getSymptomEn().contains(word) &&
                                !allRubrics.get(r).getSymptomBn().contains(word)) {
                            found = false;
                            break;
                        }
                    }
                    if (found) {
                        filteredRubrics.add(allRubrics.get(r));
                    }
                }
            } else {
                // In single-language mode, only the English text is searched when langCode equals
                // entry 49, and only the other-language text otherwise.
                if (langCode.equals(stringTable.get(49))) {
                    for (int r = 0; r < allRubrics.size(); r++) {
                        boolean found = true;
                        for (String word : searchWords) {
                            if (!allRubrics.get(r).getSymptomEn().contains(word)) {
                                found = false;
                                break;
                            }
                        }
                        if (found) {
                            filteredRubrics.add(allRubrics.get(r));
                        }
                    }
                } else {
                    for (int r = 0; r < allRubrics.size(); r++) {
                        boolean found = true;
                        for (String word : searchWords) {
                            if (!allRubrics.get(r).getSymptomBn().contains(word)) {
                                found = false;
                                break;
                            }
                        }
                        if (found) {
                            filteredRubrics.add(allRubrics.get(r));
                        }
                    }
                }
            }
        } else {
            filteredRubrics = allRubrics;
        }

        counterView.setText(String.format(stringTable.get(242),
                filteredRubrics.size(), selectedRubrics.size()));
        // A new adapter is set on every filter, which resets the list's check states, so they are
        // rebuilt from selectedRubrics by English key in the loop below.
        adapter = new RubricSymptomAdapter(filteredRubrics, activity, stringTable, langCode, dualLang);
        symptomList.setAdapter(adapter);

        for (int i = 0; i < filteredRubrics.size(); i++) {
            String key = filteredRubrics.get(i).getSymptomEn();
            if (selectedRubrics.containsKey(key)) {
                symptomList.setItemChecked(i, true);
            } else {
                symptomList.setItemChecked(i, false);
            }
        }

        adapter.notifyDataSetChanged();

        // Scrolling is restored only for an empty search, because a filtered list's positions do
        // not match the saved row.
        if(searchString.length() == 0) {
            scrollToPosition(scrollPosition);
        }
    }

    private void scrollToPosition(int scrollPosition) {
        View v = symptomList.getChildAt(0);
        // Keeps the pixel offset of the current top row, so the target row lands at that same
        // offset. An empty list uses 0.
        int offset = (v == null) ? 0 : v.getTop() - symptomList.getPaddingTop();
        symptomList.setSelectionFromTop(scrollPosition, offset);
    }

    protected RelativeLayout createContentLayout(Context context, ArrayList<String> stringTable) {
        // Density-independent values are converted as dp times density plus 0.5, truncated to an
        // int. For example, 10dp at density 1.5 gives 15.5, which truncates to 15px.
        final float scale = context.getResources().getDisplayMetrics().density;
        RelativeLayout relativeLayout = new RelativeLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int paddingPixel = (int) (10 * scale + 0.5f);
        relativeLayout.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
        relativeLayout.setLayoutParams(params);

        RelativeLayout.LayoutParams layoutParams;

        adView = new AdView(context);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        adView.setId(R.id.mAdView);
        adView.setAdSize(AdSize.BANNER);
        // Stays hidden until the AdListener set in onCreate sees a load, so the layout below it
        // does not leave a gap before then.
        adView.setVisibility(View.GONE);
        relativeLayout.addView(adView);
        adView.setLayoutParams(layoutParams);

        // Container for the search bar and counter
        RelativeLayout container = new RelativeLayout(context);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.mAdView);
        container.setId(R.id.container);
        relativeLayout.addView(container);
        container.setLayoutParams(layoutParams);

        Spinner spinner = new AppCompatSpinner(context);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        spinner.setId(R.id.chapterSpinner);
        spinner.setVisibility(View.GONE);
        container.addView(spinner);
        spinner.setLayoutParams(layoutParams);

        MultiAutoCompleteTextView autoCompleteTextView = new AppCompatMultiAutoCompleteTextView(context);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        autoCompleteTextView.setId(R.id.et_search);
        autoCompleteTextView.setEms(10);
        autoCompleteTextView.setHint(stringTable.get(63));
        layoutParams.addRule(RelativeLayout.BELOW, R.id.chapterSpinner);
        autoCompleteTextView.setRawInputType(InputType.TYPE_CLASS_TEXT);
        autoCompleteTextView.setMaxLines(1);
        int padding = (int) (15*scale + 0.5f);
        // The wider end padding of 40dp keeps typed text from running under the clear/history
        // button, which is aligned over the end of the field.
        autoCompleteTextView.setPadding(paddingPixel, padding, (int) (40*scale + 0.5f), padding);
        container.addView(autoCompleteTextView);
        autoCompleteTextView.setLayoutParams(layoutParams);

        ImageButton imageButton = new AppCompatImageButton(context);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageButton.setId(R.id.ib_clear);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.chapterSpinner);
        // Aligning top and bottom to the search field makes the button the same height as the
        // field and places it on the field.
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.et_search);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.et_search);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        imageButton.setBackgroundColor(Color.TRANSPARENT);
        imageButton.setContentDescription(stringTable.get(64));
        imageButton.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
        imageButton.setImageResource(R.drawable.ic_history_black_24dp);
        container.addView(imageButton);
        imageButton.setLayoutParams(layoutParams);

        Button button = new androidx.appcompat.widget.AppCompatButton(context);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.et_search);
        button.setText(stringTable.get(65));
        button.setId(R.id.btn_search);
        button.setVisibility(View.GONE);
        container.addView(button);
        button.setLayoutParams(layoutParams);

        TextView textView = new AppCompatTextView(context);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // Placed below the hidden search button. A GONE view in a RelativeLayout still acts as an
        // anchor, so the counter sits directly under the field.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.btn_search);
        textView.setId(R.id.tv_counter);
        container.addView(textView);
        textView.setLayoutParams(layoutParams);

        ListView listView = new ListView(context);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        listView.setDivider(new ColorDrawable(context.getResources().getColor(R.color.colorDivider)));
        listView.setDividerHeight(1);
        listView.setFastScrollEnabled(true);
        listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        listView.setId(R.id.symtoms);
        // Multiple choice mode is what lets isItemChecked and setItemChecked keep a check state
        // per row.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.container);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setDividerHeight((int) (2*scale + 0.5f));
        relativeLayout.addView(listView);
        listView.setLayoutParams(layoutParams);
        return relativeLayout;
    }

    // The history file holds an int count followed by that many UTF strings. When the file is
    // missing or unreadable, the exception is caught and an empty or partial list is returned.
    static ArrayList<String> loadSearchHistory(Context context) {
        ArrayList<String> suggestions = new ArrayList<>();
        try {
            FileInputStream fis = new FileInputStream(context.getFilesDir().getPath()
                    + File.separator + stringTable.get(513));
            DataInputStream in = new DataInputStream(new BufferedInputStream(fis));
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                suggestions.add(in.readUTF());
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return suggestions;
    }

    /**
     * Reads the line stored for a chapter and splits it into search suggestions
     * @param activity the calling activity
     * @param bookKey repertory book key
     * @param chapter chapter index
     * @return the split line as string array, or null if the chapter is not found
     */
    public static String[] readChapterLine(Activity activity, String bookKey, String chapter) {
        // Reads the suggestions archive at bookKey, a separator, bookKey, entry 512 and entry 48,
        // and finds the entry whose name equals the chapter number. Only that entry's first line
        // is used, split on the pattern in entry 170. Null is returned when the asset or the entry
        // is absent, and setSearchSuggestions accepts null.
        byte[] bytes = AssetLoader.readBytes(activity, bookKey +
                File.separator + bookKey + stringTable.get(512)
                + stringTable.get(48), stringTable);
        if (bytes != null) {
            ZipInputStream inputStream = new ZipInputStream(new ByteArrayInputStream(bytes));
            try {
                ZipEntry zipEntry;
                String entryName;
                while ((zipEntry = inputStream.getNextEntry()) != null) {
                    entryName = zipEntry.getName();
                    if (!zipEntry.isDirectory() && entryName.equals(chapter)) {
                        BufferedReader bufferedReader = new BufferedReader
                                (new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                        String line = bufferedReader.readLine();
                        inputStream.close();
                        return line.split(stringTable.get(170));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static void saveSearchHistory(String searchTerm, ArrayList<String> suggestions, Context context) {
        int count;
        // A term is recorded only if it is longer than one character after trimming. Any earlier
        // copy is removed first, so it moves to the top. For example, history [a, bb] with term bb
        // becomes [bb, a]. The file is rewritten even when the term is not recorded.
        if (suggestions != null) {
            //only if the search term has more than 1 characters
            if (searchTerm.trim().length() > 1) {
                suggestions.remove(searchTerm); //remove if already in list
                if (suggestions.size() > 0) {
                    suggestions.add(0, searchTerm); //add on top of list
                } else {
                    suggestions.add(searchTerm); //add to the list
                }
            }
            String filename = context.getFilesDir().getPath() +
                    File.separator + stringTable.get(513);
            try {
                FileOutputStream fos = new FileOutputStream(filename);
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fos));
                count = suggestions.size();
                // Only the first 100 entries are written. The in-memory list keeps any extra
                // entries until the next load.
                if (count > 100) count = 100;
                out.writeInt(count);
                for (int i = 0; i < count; i++) {
                    out.writeUTF(suggestions.get(i));
                }
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static HashMap<String, Rubric> loadSelectedRubrics(SharedPreferences prefs,
                                                              ArrayList<String> stringTable,
                                                              Activity activity) {
        HashMap<String, Rubric> selectedRubrics = new HashMap<>();

        String decryptedString;
        // The stored value is read from the key produced by MainActivity.getKey for entry 28, with
        // entry 366 as the default. It is decrypted with the key from LMA.getPass(), and a null
        // result leaves the map empty.
        String savedPreference = prefs.getString(
                MainActivity.getKey(stringTable.get(28)), stringTable.get(366));
        decryptedString = (AesCipher.decrypt
                (LMA.getPass(), savedPreference)).getData();
        if (decryptedString != null) {
            // StringTokenizer treats each character of entry 0 as a delimiter and skips empty
            // tokens. Each token is then split on entry 57 into the same three fields a Rubric is
            // built from.
            StringTokenizer tokenizer = new StringTokenizer(decryptedString, stringTable.get(0));
            while (tokenizer.hasMoreElements()) {
                String[] words = tokenizer.nextToken().split(stringTable.get(57));
                selectedRubrics.put(words[0], new Rubric(words[0], words[1], words[2]));
            }
        }

        return selectedRubrics;
    }

    public static void saveSelectedRubrics(SharedPreferences prefs,
                                     HashMap<String, Rubric> rubricMap, Activity activity) {
        SharedPreferences.Editor editor = prefs.edit();
        String serialized, savedPreference;
        StringBuilder stringBuilder = new StringBuilder();
        // Each rubric is written as English symptom, other-language symptom and remedies,
        // separated by entry 57, and each record is followed by entry 0.
        for (Rubric r : rubricMap.values()) {
            stringBuilder
                    .append(r.getSymptomEn()).append(stringTable.get(57))
                    .append(r.getSymptomBn()).append(stringTable.get(57))
                    .append(r.getRemedies()).append(stringTable.get(0));
        }
        serialized = stringBuilder.toString();
        // Removes the last character, the final record terminator. The check on length above 1
        // skips empty output, and a one-character string is left unchanged.
        if (serialized.length() > 1) {
            serialized = serialized.substring(0, serialized.length() - 1);
        }

        savedPreference = (AesCipher.encrypt(LMA.getPass(),
                serialized.toCharArray())).getData();
        editor.putString(MainActivity.getKey(stringTable.get(28)), savedPreference);
        // apply writes asynchronously, so saving from onPause does not block the UI thread.
        editor.apply();
    }

    public static void setSearchSuggestions(MultiAutoCompleteTextView autoCompleteTextView,
                                      String[] suggestions, Context context) {
        // A null suggestion array becomes an empty one. With threshold 1, suggestions appear after
        // one typed character, and each token found by SpaceTokenizer is completed on its own.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_1, suggestions != null ? suggestions : new String[0]);
        autoCompleteTextView.setAdapter(arrayAdapter);
        autoCompleteTextView.setThreshold(1);
        autoCompleteTextView.setTokenizer(new SpaceTokenizer());
    }

    /**
     * Method to show search history dialog
     */
    protected static void showSearchHistoryDialog(Context context, MultiAutoCompleteTextView autoCompleteTextView,
                                            final ArrayList<String> history) {
        // The adapter wraps the caller's history list directly, so the long-press removal below
        // changes that same list, and the next saveSearchHistory writes the change to disk.
        ListView listView = new ListView(context);
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setIcon(R.mipmap.ic_launcher);
        dialog.setTitle(stringTable.get(514));
        dialog.setView(listView);
        dialog.setNegativeButton(stringTable.get(363), (d, i) -> d.dismiss());
        final AlertDialog alertDialog = dialog.create();
        final ArrayAdapter<String> adapter = new ArrayAdapter<>
                (context, android.R.layout.simple_list_item_1, history);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            String item = adapter.getItem(position);
            // The chosen entry replaces the field's text, the cursor moves to its end, and the
            // dialog closes.
            autoCompleteTextView.setText(item);
            autoCompleteTextView.requestFocus();
            if (item != null) {
                autoCompleteTextView.setSelection(item.length());
            }
            alertDialog.dismiss();
        });

        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            history.remove(position);
            adapter.notifyDataSetChanged();
            Toast.makeText(context,
                    stringTable.get(515), Toast.LENGTH_SHORT).show();
            return true;
        });

        alertDialog.show();
    }

    public static String capitalizeWords(String str) {
        StringBuilder returnString = new StringBuilder();
        String[] words = str.split(stringTable.get(511));
        String firstLetter, rest;
        for (String word : words) {
            firstLetter = word.substring(0, 1);
            rest = word.substring(1);
            returnString.append(firstLetter.toUpperCase())
                    .append(rest).append(stringTable.get(170));
        }
        return returnString.toString().trim();
    }

    /**
     * Builds the formatted remedy text of a rubric for display
     *
     * @param remedyText this is the full remedy text
     * @return return processed formatted html text for a better display
     */
    public static String buildRemedyText(String remedyText, HashMap<String,
            AnalyzerActivity.AnalyzerRemedy> analyzerMap, ArrayList<String> stringTable,
                                         String langCode, boolean dualLang) {
        // Eight buckets are created, indexed by grade. Only grades 1 to 6 are filled, because any
        // other grade hits the default case and the remedy is skipped.
        StringBuilder rubricRemedies = new StringBuilder();
        StringBuilder[] remedyBuilder = new StringBuilder[8];
        for (int i = 0; i < 8; i++) {
            remedyBuilder[i] = new StringBuilder();
        }
        int grade;
        String[] remedies = remedyText.split(stringTable.get(179));
        for (String remedy : remedies) {
            // Each remedy is split on entry 179 and then on entry 180. When the first part is a
            // single character it is taken as the grade, and otherwise the second part is. For
            // example, parts [3, X] give grade 3 and remedy X, while [X, 3] give the same result.
            String[] parts = remedy.split(stringTable.get(180));
            if (parts[0].length() == 1) {
                grade = Integer.parseInt(parts[0]);
                remedy = parts[1];
            } else {
                grade = Integer.parseInt(parts[1]);
                remedy = parts[0];
            }
            // A remedy found in analyzerMap is shown by its code, and one that is not found is
            // shown by its own name. Grade 1 keeps its case, grade 2 has each word capitalized,
            // and grades 3 to 6 are upper-cased. Each is prefixed by that grade's entry and
            // followed by entry 249.
            AnalyzerActivity.AnalyzerRemedy entry = analyzerMap.get(remedy);
            if (entry != null) {
                String remedyCode = entry.getCode();
                switch (grade) {
                    case 1: remedyBuilder[grade].append(stringTable.get(183)); break;
                    case 2: remedyBuilder[grade].append(stringTable.get(184));
                        remedyCode = capitalizeWords(remedyCode); break;
                    case 3: remedyBuilder[grade].append(stringTable.get(185));
                        remedyCode = remedyCode.toUpperCase(); break;
                    case 4: remedyBuilder[grade].append(stringTable.get(186));
                        remedyCode = remedyCode.toUpperCase(); break;
                    case 5: remedyBuilder[grade].append(stringTable.get(187));
                        remedyCode = remedyCode.toUpperCase(); break;
                    case 6: remedyBuilder[grade].append(stringTable.get(248));
                        remedyCode = remedyCode.toUpperCase(); break;
                    default: continue;
                } remedyBuilder[grade].append(remedyCode).append(stringTable.get(249));
            } else {
                switch (grade) {
                    case 1: remedyBuilder[grade].append(stringTable.get(183)); break;
                    case 2: remedyBuilder[grade].append(stringTable.get(184));
                        remedy = capitalizeWords(remedy); break;
                    case 3: remedyBuilder[grade].append(stringTable.get(185));
                        remedy = remedy.toUpperCase(); break;
                    case 4: remedyBuilder[grade].append(stringTable.get(186));
                        remedy = remedy.toUpperCase(); break;
                    case 5: remedyBuilder[grade].append(stringTable.get(187));
                        remedy = remedy.toUpperCase(); break;
                    case 6: remedyBuilder[grade].append(stringTable.get(248));
                        remedy = remedy.toUpperCase(); break;
                    default: continue;
                } remedyBuilder[grade].append(remedy).append(stringTable.get(249));
            }
        }
        // highest grade first
        for (int j = 7; j >= 0; j--) {
            // Buckets are emitted from index 7 down to 0, so grade 6 remedies come first and grade
            // 1 remedies last.
            rubricRemedies.append(remedyBuilder[j].toString());
        }
        // drop the trailing separator
        return rubricRemedies.substring(0, rubricRemedies.length() - 2);
    }
}
