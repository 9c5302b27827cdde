package app.garrevio.mirrorlite.activity;

import android.app.AlertDialog;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.RubricSymptomAdapter;
import app.garrevio.mirrorlite.model.Rubric;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This screen lists rubrics from a book's zip data, filters them by typed words, and lets the user
 * check rubrics up to a limit. The checked rubrics are persisted on pause and reloaded on resume.
 */
public class QuickRepartorizationActivity extends BaseActivity {
    private AdView adView;

    RelativeLayout containerLayout;
    MultiAutoCompleteTextView searchInput, filterInput;
    ImageButton clearButton, filterButton;
    Button searchButton;
    ListView symptomList;
    TextView counterView;

    boolean panelHidden;
    String bookId, title;

    /**
     * The book's zip bytes are read once in loadData. Every loadRubrics call parses them again
     * from memory.
     */
    private byte[] zipData;
    private ArrayList<String> searchHistory;

    ArrayList<Rubric> allRubrics;
    ArrayList<Rubric> filteredRubrics;
    /**
     * Keyed by English symptom text, so rubrics sharing that text share one entry. This map is
     * replaced in onResume and by the Clear action.
     */
    HashMap<String, Rubric> checkedRubrics;
    HashMap<String, AnalyzerActivity.AnalyzerRemedy> analyzerData;
    RubricSymptomAdapter symptomAdapter;

    /**
     * This is the first visible position of the list, captured when the search box stops being
     * empty and restored when it is emptied again.
     */
    int savedScrollPosition;
    int sectionNumber;

    /**
     * Handles long-click on the "Clear" menu option.
     * Shows the item's title as a toast.
     *
     * @param clearLongView the view that triggered the long-press
     * @return true to consume the event
     */
    private boolean onClearLongClick(View clearLongView) {
        Toast.makeText(activity, stringTable.get(64), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Initializes all UI components and sets up listeners for user interaction.
     * Called on the main thread once the initial data has been loaded.
     *
     * @param searchHistoryWords the words offered as autocomplete suggestions
     */
    private void initViews(String[] searchHistoryWords) {
        counterView = findViewById(R.id.tv_counter);
        searchInput = findViewById(R.id.et_search);
        filterInput = findViewById(R.id.et_filter);
        clearButton = findViewById(R.id.ib_clear);
        filterButton = findViewById(R.id.ib_filter);
        searchButton = findViewById(R.id.btn_search);
        containerLayout = findViewById(R.id.container);
        symptomList = findViewById(R.id.symtoms);
        symptomList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        allRubrics = new ArrayList<>();
        filteredRubrics = new ArrayList<>();

        filterButton.setOnClickListener(this::onFilterButtonClick);
        clearButton.setOnClickListener(this::onClearButtonClick);

        filterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (filterInput.getText().toString().length() > 0) {
                    filterButton.setImageResource(R.drawable.ic_clear_black_24dp);
                } else {
                    filterButton.setImageResource(R.drawable.ic_history_black_24dp);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // beforeTextChanged still sees the old text. An empty old text means a new query
                // is starting, so the scroll position of the full list is saved before the list is
                // replaced.
                if (searchInput.getText().toString().length() == 0) {
                    savedScrollPosition = symptomList.getFirstVisiblePosition();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchInput.getText().toString().length() > 0) {
                    clearButton.setImageResource(R.drawable.ic_clear_black_24dp);
                } else {
                    clearButton.setImageResource(R.drawable.ic_history_black_24dp);
                }

                // Nothing is filtered until rubrics exist. In search mode this stays empty until
                // the first submitted search has loaded.
                if (allRubrics.size() > 0) {
                    applyFilter();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The book matching entry 201 is search mode: nothing loads until at least two words are
        // submitted in the filter box. For other books the filter controls are hidden and every
        // rubric is loaded at once; loadRubrics does not use the search text for those books.
        if (bookId.equals(stringTable.get(201))) {
            RepViewerListActivity.setSearchSuggestions(filterInput, searchHistoryWords, activity);
            searchButton.setOnClickListener(this::onSearchButtonClick);
            // In search mode no load runs yet, so the progress bar is hidden here. In the other
            // mode, startLoading shows it and onRubricsLoaded hides it.
            progressBar.setVisibility(View.GONE);
        } else {
            searchButton.setVisibility(View.GONE);
            filterInput.setVisibility(View.GONE);
            filterButton.setVisibility(View.GONE);
            startLoading(bookId, stringTable.get(366), langCode);
            RepViewerListActivity.setSearchSuggestions(searchInput, searchHistoryWords, activity);
        }

        symptomList.setOnItemClickListener(this::onSymptomClick);
        symptomList.setOnItemLongClickListener(this::showRemediesDialog);

        panelHidden = prefs.getBoolean(MainActivity.getKey(stringTable.get(86)), false);
        if (panelHidden) {
            containerLayout.setVisibility(View.GONE);
        } else {
            containerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Displays a dialog showing the remedies of a long-pressed rubric item.
     * The dialog message is the remedy text rendered from HTML.
     *
     * @param parent   the AdapterView containing the tapped item
     * @param view     the view that was long-pressed
     * @param position the position of the tapped item
     * @param id       the row ID of the tapped item
     * @return true if the event was handled
     */
    private boolean showRemediesDialog(AdapterView<?> parent, View view, int position,
                                       long id) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(langCode.equals(stringTable.get(49))
                ? filteredRubrics.get(position).getSymptomEn()
                : filteredRubrics.get(position).getSymptomBn());
        // position indexes filteredRubrics, which is the adapter's list. The two stay aligned
        // because applyFilter rebuilds the adapter every time it replaces the list.
        String remedyText = RepViewerListActivity.buildRemedyText(filteredRubrics.get(position)
                .getRemedies(), analyzerData, stringTable, langCode, dualLang);
        // From API 24 the flagged overload is used, and legacy mode keeps the older rendering.
        // Earlier versions only have the one-argument form.
        alertDialog.setMessage(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        Html.fromHtml(remedyText, Html.FROM_HTML_MODE_LEGACY) :
                        Html.fromHtml(remedyText));
        alertDialog.setIcon(R.mipmap.ic_launcher);
        // The empty listener means the button only dismisses the dialog.
        alertDialog.setPositiveButton(stringTable.get(94), (dialogInterface, i) -> {

        });
        alertDialog.show();
        return true;
    }

    /**
     * Handles long-click on the "Show/Hide" menu option.
     * Shows the item's title as a toast.
     *
     * @param menuItem the menu item that was long-pressed
     * @return true to consume the event and prevent further handling
     */
    private boolean onShowHideLongClick(View menuItem) {
        Toast.makeText(activity, stringTable.get(276), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Handles long-click on the "Analyze" menu option.
     * Shows the item's title as a toast.
     *
     * @param menuItem the menu item that was long-pressed
     * @return true to consume the event and prevent further handling
     */
    private boolean onAnalyzeLongClick(View menuItem) {
        Toast.makeText(activity, stringTable.get(141), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Loads the activity data from the intent and file system on a background thread.
     * Reads intent extras to get the book title and ID, loads remedy analysis data, rubric ZIP data,
     * and search suggestions, then initializes the UI on the main thread.
     */
    private void loadData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            title = extras.getString(stringTable.get(40));
            bookId = extras.getString(stringTable.get(38));
            runOnUiThread(() -> setTitle(title));
        }

        analyzerData = AnalyzerActivity.loadRemedyIndex(activity, langCode);
        // The path is bookId, a separator, then bookId again followed by the suffix in entry 48,
        // for example "b/b" plus that suffix. A failed read leaves zipData null and yields an
        // empty rubric list.
        zipData = AssetLoader.readBytes(activity,
                bookId + File.separator
                        + bookId + stringTable.get(48), stringTable);
        String[] searchHistoryWords = RepViewerListActivity.readChapterLine(activity, bookId,
                stringTable.get(479));

        // initViews touches views and needs bookId and the history words, so it runs on the UI
        // thread only after this background read has finished.
        runOnUiThread(() -> initViews(searchHistoryWords));
    }

    /**
     * Attaches long-click listeners to specific menu items in the toolbar.
     * Specifically handles long-click events on: "Show/Hide", "Analyze", and "Clear" menu items.
     */
    private void attachMenuLongClicks() {
        // Each lookup can return null when the item sits in the overflow menu or the toolbar has
        // not created its view yet, so every listener is attached only when the view exists.
        View showHide = findViewById(R.id.action_show_hide);
        if (showHide != null) {
            showHide.setOnLongClickListener(this::onShowHideLongClick);
        }

        View analyze = findViewById(R.id.action_analyze);
        if (analyze != null) {
            analyze.setOnLongClickListener(this::onAnalyzeLongClick);
        }

        View clear = findViewById(R.id.action_clear);
        if (clear != null) {
            clear.setOnLongClickListener(this::onClearLongClick);
        }
    }

    /**
     * Reads the rubrics from the book's ZIP data; runs on a background thread.
     * For the book matching stringTable entry 201, keeps only rubrics that contain more than one
     * of the search words, sorted by relevance (number of matches); otherwise keeps all rubrics.
     * Updates the UI on completion, unless a newer load has replaced allRubrics meanwhile.
     *
     * @param searchText the user input containing the search keywords
     * @param bookId     the identifier of the selected book
     * @param langCode   the current language code
     * @param started    the list startLoading made allRubrics for this load
     */
    private void loadRubrics(String searchText, String bookId, String langCode, ArrayList<Rubric> started) {
        // Search words are lower-cased and split on the pattern in entry 368. Only the English
        // column is lower-cased before comparison; the Bengali column is compared as stored.
        String[] searchWords = searchText.toLowerCase().split(stringTable.get(368));
        ArrayList<MatchedRubric> matchedRubrics = new ArrayList<>();
        // Each load fills a list of its own, so a new search discards earlier results instead of
        // adding to them.
        ArrayList<Rubric> loadedRubrics = new ArrayList<>();
        if (zipData != null) {
            // The zip is read from the in-memory bytes, so a new search re-parses without touching
            // the file. Every non-directory entry is appended to the same result list.
            ZipInputStream resultStream = new ZipInputStream(new ByteArrayInputStream(zipData));
            ZipEntry entry;
            try {
                while ((entry = resultStream.getNextEntry()) != null) {
                    if (!entry.isDirectory()) {
                        // The reader wraps the zip stream and is not closed per entry, because
                        // closing it would close the zip stream too. readLine returns null at the
                        // end of the current entry, and then the next entry is opened.
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(resultStream, StandardCharsets.UTF_8));

                        if (bookId.equals(stringTable.get(201))) {
                            String line;
                            if (dualLang) {
                                while ((line = reader.readLine()) != null) {
                                    // Lines of two characters or fewer are skipped. Each kept line
                                    // is split on entry 57 into three columns: column 0 is matched
                                    // in English mode, column 1 in the other language, and all
                                    // three go to the Rubric constructor.
                                    if (line.length() > 2) {
                                        String[] row = line.split(stringTable.get(57));
                                        int count = 0;
                                        for (String word : searchWords) {
                                            if ((row[0].toLowerCase().contains(word)) ||
                                                    (row[1].contains(word))) {
                                                count += 1;
                                            }
                                        }

                                        // A rubric is kept only when at least two search words
                                        // occur in it, which is why onFilterSubmit rejects queries
                                        // of fewer than two words. Example: for "head pain left",
                                        // a rubric containing "head" and "pain" counts 2 and is
                                        // kept; one containing only "head" is dropped. A word
                                        // typed twice is counted twice.
                                        if (count > 1) {
                                            matchedRubrics.add(
                                                    new MatchedRubric(
                                                            (new Rubric(row[0], row[1], row[2]))
                                                            , count));
                                        }
                                    }
                                }
                            } else if (langCode.equals(stringTable.get(49))) {
                                while ((line = reader.readLine()) != null) {
                                    if (line.length() > 2) {
                                        String[] row = line.split(stringTable.get(57));
                                        int count = 0;
                                        for (String word : searchWords) {
                                            if ((row[0].toLowerCase().contains(word))) {
                                                count += 1;
                                            }
                                        }

                                        if (count > 1) {
                                            matchedRubrics.add(
                                                    new MatchedRubric(
                                                            (new Rubric(row[0], row[1], row[2]))
                                                            , count));
                                        }
                                    }
                                }
                            } else {
                                while ((line = reader.readLine()) != null) {
                                    if (line.length() > 2) {
                                        String[] row = line.split(stringTable.get(57));
                                        int count = 0;
                                        for (String word : searchWords) {
                                            if ((row[1].contains(word))) {
                                                count += 1;
                                            }
                                        }

                                        if (count > 1) {
                                            matchedRubrics.add(
                                                    new MatchedRubric(
                                                            (new Rubric(row[0], row[1], row[2]))
                                                            , count));
                                        }
                                    }
                                }
                            }

                            // Ascending order puts fewer matches first and, within equal counts,
                            // longer English text first, so reversing yields most matches first
                            // and shorter text first. Example: A(2 matches, length 10), B(3, 20),
                            // C(3, 8) sorts to A, B, C and is reversed to C, B, A.
                            Collections.sort(matchedRubrics);
                            Collections.reverse(matchedRubrics);
                            for (MatchedRubric rubric : matchedRubrics) {
                                loadedRubrics.add(rubric.getRubric());
                            }
                            // Emptied so that the next entry appends only its own matches.
                            matchedRubrics.clear();
                        } else {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                if (line.length() > 2) {
                                    String[] row = line.split(stringTable.get(57));
                                    loadedRubrics.add(new Rubric(row[0], row[1], row[2]));
                                }
                            }
                        }
                    }
                }
                // The stream is closed only on success. On an IOException, the rubrics read so far
                // are kept and the UI is still updated below.
                resultStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // This always runs, even when zipData is null, so the list is then shown empty instead of
        // staying hidden behind the progress bar. Only the UI thread sets allRubrics, and the
        // result of a load that a newer one has replaced is dropped.
        runOnUiThread(() -> {
            if (allRubrics == started) {
                allRubrics = loadedRubrics;
                onRubricsLoaded(bookId);
            }
        });
    }

    /**
     * Filters the full list of rubrics based on the user's search input.
     * Keeps the rubrics whose English and/or Bengali symptom contains every search word.
     * Updates the ListView adapter and item check state accordingly.
     */
    private void applyFilter() {
        String filterText = searchInput.getText().toString().trim();
        // Text equal to entry 366, which the clear buttons also write, shows the full list
        // unfiltered.
        if (!filterText.equals(stringTable.get(366))) {
            // Unlike loadRubrics, every word must be contained here, and the comparison is
            // case-sensitive. In dual-language mode, a word may match either language.
            String[] searchWords = filterText.split(stringTable.get(368));
            filteredRubrics = new ArrayList<>();
            if (dualLang) {
                for (int i = 0; i < allRubrics.size(); i++) {
                    boolean found = true;
                    for (String word : searchWords) {
                        if (allRubrics.get(i).getSymptomEn().contains(word)) {
                            continue;
                        } else if (allRubrics.get(i).getSymptomBn().contains(word)) {
                            continue;
                        }

                        found = false;
                        break;
                    }

                    if (found) {
                        filteredRubrics.add(allRubrics.get(i));
                    }
                }
            } else {
                if (langCode.equals(stringTable.get(49))) {
                    for (int i = 0; i < allRubrics.size(); i++) {
                        boolean found = true;
                        for (String word : searchWords) {
                            if (allRubrics.get(i).getSymptomEn().contains(word)) {
                                continue;
                            }

                            found = false;
                            break;
                        }

                        if (found) {
                            filteredRubrics.add(allRubrics.get(i));
                        }
                    }
                } else {
                    for (int i = 0; i < allRubrics.size(); i++) {
                        boolean found = true;
                        for (String word : searchWords) {
                            if (allRubrics.get(i).getSymptomBn().contains(word)) {
                                continue;
                            }

                            found = false;
                            break;
                        }

                        if (found) {
                            filteredRubrics.add(allRubrics.get(i));
                        }
                    }
                }
            }
        } else {
            // This shares the same list object with allRubrics instead of copying it.
            filteredRubrics = allRubrics;
        }

        counterView.setText(String.format(stringTable.get(242),
                filteredRubrics.size(), checkedRubrics.size()));

        // setAdapter resets the list's check states, so they are rebuilt from checkedRubrics,
        // matched by English symptom text.
        symptomAdapter = new RubricSymptomAdapter(filteredRubrics,
                activity, stringTable, langCode, dualLang);
        symptomList.setAdapter(symptomAdapter);

        for (int i = 0; i < filteredRubrics.size(); i++) {
            String en = filteredRubrics.get(i).getSymptomEn();
            if (checkedRubrics.containsKey(en)) {
                symptomList.setItemChecked(i, true);
            } else {
                symptomList.setItemChecked(i, false);
            }
        }

        symptomAdapter.notifyDataSetChanged();

        // The scroll position is restored only when the box has been emptied, which returns the
        // user to where the full list was before typing.
        if (filterText.length() == 0) {
            restoreScrollPosition(savedScrollPosition);
        }
    }

    /**
     * Initiates loading of rubrics when the user submits the filter.
     * Validates that the input contains at least two words to avoid overly broad queries.
     */
    private void onFilterSubmit() {
        String searchTerm = filterInput.getText().toString().toLowerCase();
        // Fewer than two words could never match, because loadRubrics keeps only rubrics
        // containing at least two of the words.
        if (searchTerm.split(stringTable.get(368)).length < 2) {
            Toast.makeText(activity, stringTable.get(480), Toast.LENGTH_SHORT).show();
        } else {
            startLoading(bookId, searchTerm, langCode);
        }
    }

    /**
     * Restores the scroll position of the symptom list to the previously saved position.
     *
     * @param scrollIndex the index to which the symptom list should be scrolled
     */
    private void restoreScrollPosition(int scrollIndex) {
        View firstChild = symptomList.getChildAt(0);
        // Keeps the current pixel offset of the first visible child relative to the top padding,
        // or 0 when the list has no children.
        int offset = (firstChild != null) ? (firstChild.getTop()) - symptomList.getPaddingTop() : 0;
        symptomList.setSelectionFromTop(scrollIndex, offset);
    }

    /**
     * Called when the search button is clicked.
     * Delegates to the filter submit method to apply the search.
     *
     * @param buttonView the view that was clicked
     */
    private void onSearchButtonClick(View buttonView) {
        onFilterSubmit();
    }

    /**
     * Called when the filter button is clicked.
     * Either saves the current filter input to history and clears it, or shows search history.
     *
     * @param filterButtonView the view that was clicked
     */
    private void onFilterButtonClick(View filterButtonView) {
        String currentInput = filterInput.getText().toString();
        if (currentInput.length() > 0) {
            RepViewerListActivity.saveSearchHistory(currentInput, searchHistory, activity);
            // Writing this value triggers the filter watcher, which switches the icon back to
            // history.
            filterInput.setText(stringTable.get(366));
        } else {
            RepViewerListActivity.showSearchHistoryDialog(activity, filterInput, searchHistory);
        }
    }

    /**
     * Called when the clear button is clicked.
     * Either saves the current search to history and clears it, or shows search history.
     *
     * @param clearButtonView the view that was clicked
     */
    private void onClearButtonClick(View clearButtonView) {
        String currentInput = searchInput.getText().toString();
        if (currentInput.length() > 0) {
            RepViewerListActivity.saveSearchHistory(currentInput, searchHistory, activity);
            // setText triggers the search watcher, so the full list is shown again and the scroll
            // position is restored.
            searchInput.setText(stringTable.get(366));
        } else {
            RepViewerListActivity.showSearchHistoryDialog(activity, searchInput, searchHistory);
        }
    }

    /**
     * Toggles the selection state of a tapped rubric symptom.
     * Manages the checked rubrics set, ensuring it doesn't exceed the maximum allowed limit.
     * Updates the counter text to reflect the current number of filtered and selected items.
     *
     * @param parent        the AdapterView containing the tapped item
     * @param clickedView   the view that was tapped
     * @param position      the position of the tapped item
     * @param id            the row ID of the tapped item
     */
    private void onSymptomClick(AdapterView<?> parent, View clickedView, int position,
                                long id) {
        // With CHOICE_MODE_MULTIPLE, the list has already toggled the item before this listener
        // runs, so isItemChecked reports the new state.
        Rubric rubric = filteredRubrics.get(position);
        if (symptomList.isItemChecked(position)) {
            // The maximum comes from entry 637 and is parsed on every tap. At the limit, the
            // toggle is undone by unchecking the item, so the list and the map stay in step.
            if (checkedRubrics.size() < Integer.parseInt(stringTable.get(637))) {
                checkedRubrics.put(rubric.getSymptomEn(), rubric);
            } else {
                Toast.makeText(activity, stringTable.get(295), Toast.LENGTH_SHORT)
                        .show();
                symptomList.setItemChecked(position, false);
            }
        } else {
            checkedRubrics.remove(rubric.getSymptomEn());
        }

        counterView.setText(String.format(stringTable.get(242),
                filteredRubrics.size(), checkedRubrics.size()));
    }

    /**
     * Callback method invoked when rubric loading is complete.
     * Hides the progress indicator, shows the symptom list, populates search suggestions if
     * applicable, and triggers initial filtering of rubrics.
     *
     * @param bookId the identifier of the selected book
     */
    private void onRubricsLoaded(String bookId) {
        symptomList.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        // applyFilter then replaces this list unless the search box holds the value of entry 366.
        filteredRubrics = allRubrics;
        if (bookId.equals(stringTable.get(201))) {
            // In search mode, the second box gets suggestions from the symptoms just loaded, so
            // the user can narrow within the results.
            String[] symptoms = RepViewerBookActivity.collectSymptoms(allRubrics);
            RepViewerListActivity.setSearchSuggestions(searchInput, symptoms, activity);
        }

        applyFilter();
    }

    /**
     * Initiates the asynchronous loading of rubrics based on the provided parameters.
     * Displays the progress bar and hides the symptom list during the operation.
     * Launches a new thread to load and filter rubrics without blocking the UI thread.
     *
     * @param bookId     the identifier of the selected book
     * @param searchText the search query entered by the user
     * @param langCode   the current language code
     */
    public void startLoading(String bookId, String searchText, String langCode) {
        // The list stays hidden while the worker thread runs, and onRubricsLoaded shows it again.
        // Each call starts its own thread, and only the latest call's result is shown.
        symptomList.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        ArrayList<Rubric> started = new ArrayList<>();
        allRubrics = started;

        new Thread(() -> loadRubrics(searchText, bookId, langCode, started)).start();
    }

    /**
     * Applies the language locale, builds the layout in code, loads the banner ad
     * and loads the initial data in a background thread.
     *
     * @param savedInstanceState the previously saved state of the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before the layout is built, so resources created in buildLayout
        // resolve in the app language.
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        activity.getResources().updateConfiguration(config,
                activity.getResources().getDisplayMetrics());
        // This must precede the ad setup, because buildLayout creates adView. It must also precede
        // loadData, because initViews finds its views by the ids assigned there.
        RelativeLayout layout = buildLayout(activity, stringTable);
        contentFrame.addView(layout);

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.setAdUnitId(stringTable.get(639));
        adView.loadAd(adRequest);
        // The banner starts hidden in buildLayout and is made visible only from this listener
        // callback.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        // The file reads run off the main thread. initViews follows on the UI thread once they
        // finish.
        new Thread(this::loadData).start();
    }

    /**
     * Adds the action bar items: Show/Hide, Analyze, and Clear, each with appropriate icons and settings.
     * Attaches long-click listeners to these menu items for additional help or tooltips.
     *
     * @param menu the menu to fill
     * @return true to display the menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // These ids must match the ones looked up in attachMenuLongClicks and handled in
        // onOptionsItemSelected. The icon reflects panelHidden as known at this point.
        MenuItem item = menu.add(Menu.NONE, R.id.action_show_hide, 0, stringTable.get(276));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(panelHidden ? R.drawable.ic_expand_less_black_24dp :
                R.drawable.ic_expand_more_black_24dp);

        item = menu.add(Menu.NONE, R.id.action_analyze, 1, stringTable.get(141));
        item.setIcon(R.drawable.ic_insert_chart_black_24dp);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        item = menu.add(Menu.NONE, R.id.action_clear, 2, stringTable.get(64));
        item.setIcon(R.drawable.ic_close_black_24dp);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Posting delays the lookups until the toolbar has created the action views for these
        // items.
        new Handler().post(this::attachMenuLongClicks);

        return true;
    }

    /**
     * Handles click events on menu items.
     * Responds to Analyze, Show/Hide, and Clear actions by performing relevant operations:
     * - Analyze: Starts a new activity for symptom analysis
     * - Show/Hide: Toggles visibility of the search panel
     * - Clear: Removes the checked rubrics that this book's loaded list holds, and reapplies filters
     * - Home: Handles back navigation
     *
     * @param item the menu item that was clicked
     * @return true if the event was handled, otherwise the superclass result
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_analyze) {
            Intent intent = new Intent(getBaseContext(), PreviewSymtomsActivity.class);
            intent.putExtra(stringTable.get(38), bookId);
            intent.putExtra(stringTable.get(41), sectionNumber);
            BaseActivity.startWithAd(activity, intent);
            return true;
        } else if (id == R.id.action_show_hide) {
            this.panelHidden = !this.panelHidden;
            item.setIcon(panelHidden ? R.drawable.ic_expand_less_black_24dp
                    : R.drawable.ic_expand_more_black_24dp);
            BaseActivity.animateBarVisibility(activity, containerLayout, panelHidden);
            return true;
        } else if (id == R.id.action_clear) {
            // Checked rubrics are keyed by English symptom text. Those of the rubrics loaded from
            // this book are removed, and all others are kept.
            HashSet<String> bookKeys = new HashSet<>();
            for (Rubric rubric : allRubrics) {
                bookKeys.add(rubric.getSymptomEn());
            }
            HashMap<String, Rubric> keptRubrics = new HashMap<>();

            Iterator<String> iterator = checkedRubrics.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!bookKeys.contains(key)) {
                    keptRubrics.put(key, checkedRubrics.get(key));
                }
            }

            checkedRubrics = keptRubrics;
            applyFilter();
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the app goes into the background.
     * Saves the current search query to history and persists the currently selected rubrics.
     * Ensures data is preserved and available upon return.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The views are created only after the background load has finished
        if (searchInput != null) {
            RepViewerListActivity.saveSearchHistory(searchInput.getText().toString(),
                    searchHistory, activity);
        }
        // This runs even before the views exist, since checkedRubrics is loaded in onResume and
        // not by initViews.
        RepViewerListActivity.saveSelectedRubrics(prefs, checkedRubrics, activity);
    }

    /**
     * Called when the app comes back to the foreground.
     * Loads the search history from storage and restores previously selected rubrics.
     * If the search input field exists, reapplies filtering based on current input.
     * Refreshes the UI state when returning from background or menu navigation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // History and checked rubrics are reloaded on every resume. applyFilter then reapplies the
        // check marks, but only once initViews has created the views.
        searchHistory = RepViewerListActivity.loadSearchHistory(activity);
        checkedRubrics = RepViewerListActivity.loadSelectedRubrics(prefs,
                stringTable, activity);
        if (searchInput != null) {
            applyFilter();
        }
    }

    /**
     * Programmatically constructs the main layout for the activity.
     * Builds a RelativeLayout containing:
     * - An AdMob banner at the top
     * - A search panel with filter and clear input fields and buttons
     * - A results counter
     * - A ListView for displaying symptom results
     * All views are configured with appropriate IDs, LayoutParams and padding.
     *
     * @param context          the context used for creating views
     * @param searchStringList a list of UI strings for hints, labels, and buttons
     * @return a fully constructed RelativeLayout containing all UI components
     */
    protected RelativeLayout buildLayout(Context context, ArrayList<String> searchStringList) {
        float scale = context.getResources().getDisplayMetrics().density;
        RelativeLayout relativeLayoutFullScreen = new RelativeLayout(context);

        ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // dp values are converted to pixels with rounding. At density 1.5, 10dp becomes (int)15.5
        // = 15 and 15dp becomes (int)23.0 = 23.
        relativeLayoutFullScreen.setPadding((int) (10 * scale + 0.5f),
                (int) (10 * scale + 0.5f),
                (int) (10 * scale + 0.5f),
                (int) (10 * scale + 0.5f));
        relativeLayoutFullScreen.setLayoutParams(rootParams);

        /*
         * Advertisement TAG
         */
        adView = new AdView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout
                .LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        adView.setId(R.id.mAdView);
        adView.setAdSize(AdSize.BANNER);
        adView.setVisibility(View.GONE);
        // LayoutParams set after addView replace the defaults that addView assigned. The same
        // order is used for every view below.
        relativeLayoutFullScreen.addView(adView);
        adView.setLayoutParams(layoutParams);

        /*
         * Search Panel TAG
         */
        RelativeLayout layoutContainer = new RelativeLayout(context);
        layoutParams = new RelativeLayout
                .LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // While the ad is GONE, RelativeLayout treats it as zero size, so the panel sits at the
        // top.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.mAdView);
        layoutContainer.setId(R.id.container);
        relativeLayoutFullScreen.addView(layoutContainer);
        layoutContainer.setLayoutParams(layoutParams);

        MultiAutoCompleteTextView filterEditText = new AppCompatMultiAutoCompleteTextView(context);
        layoutParams = new RelativeLayout
                .LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        filterEditText.setId(R.id.et_filter);
        filterEditText.setEms(10);
        filterEditText.setHint(searchStringList.get(63));
        filterEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        filterEditText.setMaxLines(1);
        // The 40dp end padding leaves room for the image button that overlaps the field's end.
        filterEditText.setPadding((int) (10 * scale + 0.5f),
                (int) (15 * scale + 0.5f),
                (int) (40 * scale + 0.5f),
                (int) (15 * scale + 0.5f));
        layoutContainer.addView(filterEditText);
        filterEditText.setLayoutParams(layoutParams);

        ImageButton filterEditTextButton = new AppCompatImageButton(context);
        layoutParams = new RelativeLayout
                .LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        filterEditTextButton.setId(R.id.ib_filter);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.et_filter);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.et_filter);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        filterEditTextButton.setBackgroundColor(Color.TRANSPARENT);
        filterEditTextButton.setContentDescription(searchStringList.get(64));
        filterEditTextButton.setPadding((int) (10 * scale + 0.5f),
                (int) (10 * scale + 0.5f),
                (int) (10 * scale + 0.5f),
                (int) (10 * scale + 0.5f));
        filterEditTextButton.setImageResource(R.drawable.ic_history_black_24dp);
        layoutContainer.addView(filterEditTextButton);
        filterEditTextButton.setLayoutParams(layoutParams);

        // The ids set in this method are the ones initViews looks up. Changing either side breaks
        // findViewById.
        Button searchButtonView = new androidx.appcompat.widget.AppCompatButton(context);
        layoutParams = new RelativeLayout
                .LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.et_filter);
        searchButtonView.setText(searchStringList.get(65));
        searchButtonView.setId(R.id.btn_search);
        layoutContainer.addView(searchButtonView);
        searchButtonView.setLayoutParams(layoutParams);

        MultiAutoCompleteTextView searchEditText = new AppCompatMultiAutoCompleteTextView(context);
        layoutParams = new RelativeLayout
                .LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        searchEditText.setId(R.id.et_search);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.btn_search);
        searchEditText.setEms(10);
        searchEditText.setHint(searchStringList.get(63));
        searchEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        searchEditText.setMaxLines(1);
        searchEditText.setPadding((int) (10 * scale + 0.5f),
                (int) (15 * scale + 0.5f),
                (int) (40 * scale + 0.5f),
                (int) (15 * scale + 0.5f));
        layoutContainer.addView(searchEditText);
        searchEditText.setLayoutParams(layoutParams);


        ImageButton searchEditTextButton = new AppCompatImageButton(context);
        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        searchEditTextButton.setId(R.id.ib_clear);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.et_search);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.et_search);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        searchEditTextButton.setBackgroundColor(Color.TRANSPARENT);
        searchEditTextButton.setContentDescription(searchStringList.get(64));
        searchEditTextButton.setPadding((int) (10 * scale + 0.5f),
                (int) (10 * scale + 0.5f),
                (int) (10 * scale + 0.5f),
                (int) (10 * scale + 0.5f));
        searchEditTextButton.setImageResource(R.drawable.ic_history_black_24dp);
        layoutContainer.addView(searchEditTextButton);
        searchEditTextButton.setLayoutParams(layoutParams);

        TextView textViewCounter = new AppCompatTextView(context);
        layoutParams = new RelativeLayout
                .LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.et_search);
        textViewCounter.setId(R.id.tv_counter);
        layoutContainer.addView(textViewCounter);
        textViewCounter.setLayoutParams(layoutParams);

        /*
        Results TAG
         */
        ListView listView = new ListView(context);
        layoutParams = new RelativeLayout
                .LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        listView.setDivider(new ColorDrawable(context.getResources().getColor(R
                .color.colorDivider))); // set color
        // A later call sets the divider height to 2dp, and that is the value that stays.
        listView.setDividerHeight(1);
        listView.setFastScrollEnabled(true);
        listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        listView.setId(R.id.symtoms);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        // When the search panel is hidden, the list moves up directly under the ad.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.container);
        // initViews sets the same choice mode again on the looked-up list.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setDividerHeight((int) (2 * scale + 0.5f));
        relativeLayoutFullScreen.addView(listView);
        listView.setLayoutParams(layoutParams);

        return relativeLayoutFullScreen;
    }

    /**
     * Custom comparable class used for sorting matched rubrics by relevance.
     * Stores the number of keyword matches and the associated rubric.
     * Natural order is by match count (ascending), then by length of en symptom (descending).
     */
    public static class MatchedRubric implements Comparable<MatchedRubric> {
        private Rubric rubric;
        private int matchCount;

        /**
         * Constructs a MatchedRubric instance.
         *
         * @param rubric     the rubric object
         * @param matchCount the number of keyword matches
         */
        MatchedRubric(Rubric rubric, int matchCount) {
            this.rubric = rubric;
            this.matchCount = matchCount;
        }

        /**
         * Compares this object with the specified object for order.
         *
         * @param compareRubric the object to be compared.
         * @return a negative integer, zero, or a positive integer as this object is less than,
         * equal to, or greater than the specified object.
         */
        @Override
        public int compareTo(MatchedRubric compareRubric) {
            // The subtraction cannot overflow, since match counts and text lengths are small and
            // non-negative.
            int result = getMatchCount() - compareRubric.getMatchCount();
            if (result != 0)
                return result;
            // Within equal counts, the longer English text sorts first in ascending order.
            return compareRubric.getRubric().getSymptomEn().length() - getRubric()
                    .getSymptomEn().length();
        }

        int getMatchCount() {
            return matchCount;
        }

        public Rubric getRubric() {
            return rubric;
        }
    }

}
