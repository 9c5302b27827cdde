/*
 * Shows one chapter's symptom list from a book's zipped assets, filters it by the search text, and
 * opens a tapped symptom's rubrics in another screen. onCreate builds the layout in code and
 * starts loadBookData on a background thread, which reads the chapter symptoms and chapter titles
 * and keys and then posts setupViews to the UI thread. setupViews picks the chapter from the
 * intent extras, fills the list through applyFilter, wires the listeners and starts
 * loadRubricsAsync for that chapter. onResume reloads the saved rubric selection on another
 * thread, and the counter and clear action read that same selectedRubrics map. The text watcher,
 * the spinner, updateCounter and the clear action all rebuild the list through applyFilter.
 */
package app.garrevio.mirrorlite.activity;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import app.garrevio.mirrorlite.adapter.SymptomPairAdapter;
import app.garrevio.mirrorlite.storage.AssetLoader;
import app.garrevio.mirrorlite.model.Rubric;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipInputStream;

public class RepViewerParentActivity extends BaseActivity {

    /**
     * Holds the spinner, search field, clear button and counter; the show/hide action and the
     * saved preference in setupViews collapse or show it as one block.
     */
    RelativeLayout container;
    TextView counterView;
    TextView prefixView;
    private AdView adView;
    MultiAutoCompleteTextView searchField;
    ImageButton clearButton;
    Spinner chapterSpinner;
    Button selectButton;
    ListView listView;

    ArrayList<String> chapterTitles;
    ArrayList<String> chapterKeys;
    /**
     * True while the container is collapsed. setupViews reads it from prefs, the show/hide action
     * flips it, and onCreateOptionsMenu picks the item icon from it.
     */
    boolean hidden;
    /**
     * Selected rubrics keyed by Rubric.getSymptomEn(). onSelectClick caps its size at the integer
     * parsed from string 637, and each change is saved through
     * RepViewerListActivity.saveSelectedRubrics.
     */
    HashMap<String, Rubric> selectedRubrics;
    SymptomPairAdapter adapter;

    /**
     * Copied from the intent extras in loadBookData; bookKey names both the asset folder and the
     * file prefix that each zip read builds its path from.
     */
    String bookKey;
    String title;
    int chapterIndex;

    /**
     * Key into symptomsByChapter and the text shown in prefixView; onItemClick also puts it at the
     * front of the name it passes on.
     */
    String chapterName;
    /**
     * First visible row, recorded while the search text is empty and in onPause, so applyFilter
     * can return the list to it once the search is cleared.
     */
    int scrollPosition;

    /**
     * Sorted symptom entries of the current chapter, taken from symptomsByChapter; it stays null
     * until setupViews runs, and updateCounter checks for that.
     */
    ArrayList<String> chapterList;
    /**
     * Chapter key to sorted symptom entries, built once per activity by loadChapterSymptoms on the
     * background thread.
     */
    HashMap<String, ArrayList<String>> symptomsByChapter;
    /**
     * Symptom key to its rubrics for the current chapter; loadRubricsAsync replaces the map on
     * each chapter change, and onItemClick reads it.
     */
    HashMap<String, ArrayList<Rubric>> rubricMap;

    /**
     * Chapter indices in spinner order, so spinner position p maps to chapter
     * Integer.parseInt(selectedIndices[p]).
     */
    String[] selectedIndices;
    /**
     * The rows the adapter shows. With no search it is the same list object as chapterList, not a
     * copy.
     */
    ArrayList<String> filteredSymptoms;
    private ArrayList<String> searchHistory;
    /**
     * The rubric that the select button acts on and whether it is in selectedRubrics;
     * onSelectClick flips isSelected each time it adds or removes it.
     */
    Rubric currentRubric = null;
    boolean isSelected = false;
    /**
     * Static, so it is shared by all instances of this activity; onItemClick sets it to the tapped
     * symptom's rubrics just before starting the next screen.
     */
    static ArrayList<Rubric> currentRubrics;

    /**
     * The three long-click handlers toast the same string-table entries that onCreateOptionsMenu
     * uses as the item titles, and return true so the long click is consumed.
     */
    private boolean onShowHideLongClick(View view) {
        Toast.makeText(activity, stringTable.get(276), Toast.LENGTH_SHORT).show();
        return true;
    }

    private boolean onAnalyzeLongClick(View view) {
        Toast.makeText(activity, stringTable.get(141), Toast.LENGTH_SHORT).show();
        return true;
    }

    private boolean onClearLongClick(View view) {
        Toast.makeText(activity, stringTable.get(64), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Shows the visible-row count and the selected count through format string 242. It re-filters
     * only once chapterList exists, because applyFilter walks that list and loadRubrics can finish
     * before setupViews has run.
     */
    private void updateCounter() {
        counterView.setText(String.format(stringTable.get(242), filteredSymptoms.size(), selectedRubrics.size()));
        if (chapterList != null) applyFilter();
    }

    /**
     * Runs on the background thread started in onCreate. The extras give the book, title and
     * chapter index, and the reads fill symptomsByChapter, chapterTitles and chapterKeys.
     * setupViews, posted last, is the first code to use them on the UI thread.
     */
    private void loadBookData() {
        this.setTitle(title);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            this.title = bundle.getString(stringTable.get(40));
            this.bookKey = bundle.getString(stringTable.get(38));
            this.chapterIndex = bundle.getInt(stringTable.get(41));

            symptomsByChapter = loadChapterSymptoms(bookKey);
            // chapterTitles and chapterKeys are read from the same book with different language
            // arguments, and later code indexes both with the same chapter index.
            chapterTitles = RepItemsActivity.readZipLines(activity, bookKey, langCode, dualLang);
            chapterKeys = RepItemsActivity.readZipLines(activity, bookKey, stringTable.get(49), dualLang);
        }
        AnalyzerActivity.loadRemedyIndex(activity, langCode);
        // The bundle may be null; setupViews then skips the chapter setup but still wires the
        // buttons, the list and the search field.
        runOnUiThread(() -> setupViews(bundle));
    }

    /**
     * Posted from onCreateOptionsMenu so that it runs after the menu items are added. Each lookup
     * can return null when an item has no view in the hierarchy, so each one is checked.
     */
    private void attachMenuLongClicks() {
        View showHide = this.findViewById(R.id.action_show_hide);
        if (showHide != null) {
            showHide.setOnLongClickListener(v -> onShowHideLongClick(v));
        }

        View analyze = this.findViewById(R.id.action_analyze);
        if (analyze != null) {
            analyze.setOnLongClickListener(v -> onAnalyzeLongClick(v));
        }

        View clear = this.findViewById(R.id.action_clear);
        if (clear != null) {
            clear.setOnLongClickListener(v -> onClearLongClick(v));
        }
    }

    /**
     * Runs off the UI thread from onResume. The loaded map replaces selectedRubrics only on the UI
     * thread, and the counter is refreshed there as well.
     */
    private void loadRubrics() {
        HashMap<String, Rubric> loaded = RepViewerListActivity.loadSelectedRubrics(prefs, stringTable, activity);
        runOnUiThread(() -> {
            selectedRubrics = loaded;
            updateCounter();
        });
    }

    /**
     * Reads the rubric zip at bookKey/bookKey + string 175 + chapterName + string 48 and adds
     * every rubric it finds to rubricMap, grouped by symptom key. If the asset is missing, the map
     * is left unchanged. An IOException is printed, and the map keeps whatever was read before it.
     */
    private void readRubricFile(String bookKey, String chapterName, HashMap<String, ArrayList<Rubric>> rubricMap) {
        byte[] zipBytes = AssetLoader.readBytes(activity, bookKey + File.separator + bookKey + stringTable.get(175) + chapterName + stringTable.get(48), stringTable);

        if (zipBytes != null) {
            ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(zipBytes));
            try {
                while (zipInputStream.getNextEntry() != null) {
                    // The reader wraps the zip stream itself and is never closed, because closing
                    // it would close the zip stream before the next entry.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(zipInputStream, StandardCharsets.UTF_8));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines of two characters or fewer are skipped and reading goes on;
                        // loadChapterSymptoms instead stops the entry at such a line.
                        if (line.length() > 2) {
                            String[] itemList = line.split(stringTable.get(57));
                            // The first field, split on string 245, gives the grouping key in its
                            // second piece. A first field with only one piece produces no rubric.
                            String[] chapters = itemList[0].split(stringTable.get(245));

                            if (chapters.length >= 2) {
                                String symptom = chapters[1];
                                // The rubric keeps the first three fields as they are, so fields
                                // after the third are ignored.
                                Rubric rubric = new Rubric(itemList[0], itemList[1], itemList[2]);
                                // Rubrics that share a symptom key are appended in file order to
                                // one list.
                                if (rubricMap.containsKey(symptom)) {
                                    ArrayList<Rubric> existing = rubricMap.get(symptom);
                                    if (existing != null) {
                                        existing.add(rubric);
                                    }
                                } else {
                                    ArrayList<Rubric> rubrics = new ArrayList<>();
                                    rubrics.add(rubric);
                                    rubricMap.put(symptom, rubrics);
                                }
                            }
                        }
                    }
                    zipInputStream.closeEntry();
                }
                zipInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds filteredSymptoms from chapterList and the trimmed search text, then makes a new
     * adapter each call. An entry is kept only if it contains every phrase, matched
     * case-sensitively with contains. For example, phrases "a" and "b" keep an entry that holds
     * both and drop one that holds only "a".
     */
    private void applyFilter() {
        String prompt = searchField.getText().toString().trim();

        filteredSymptoms = new ArrayList<>();
        // A prompt equal to string 366 means no filtering, and the full chapter list is shown.
        if (!prompt.equals(stringTable.get(366))) {
            // The search text is split on string 368 into phrases that must all match, an AND
            // rather than an OR.
            String[] phrases = prompt.split(stringTable.get(368));
            // In dual-language mode the whole entry is searched. Otherwise only the half of the
            // entry, split on string 180, that belongs to the current language is searched.
            if (dualLang) {
                for (int i = 0; i < chapterList.size(); i++) {
                    boolean include = true;
                    for (String phrase : phrases) {
                        if (!chapterList.get(i).contains(phrase)) {
                            include = false;
                            break;
                        }
                    }
                    if (include) filteredSymptoms.add(chapterList.get(i));
                }
            } else if (langCode.equals(stringTable.get(49))) {
                for (int i = 0; i < chapterList.size(); i++) {
                    boolean include = true;
                    for (String phrase : phrases) {
                        if (!chapterList.get(i).split(stringTable.get(180))[0].contains(phrase)) {
                            include = false;
                            break;
                        }
                    }
                    if (include) filteredSymptoms.add(chapterList.get(i));
                }
            } else {
                for (int i = 0; i < chapterList.size(); i++) {
                    boolean include = true;
                    for (String phrase : phrases) {
                        if (!chapterList.get(i).split(stringTable.get(180))[1].contains(phrase)) {
                            include = false;
                            break;
                        }
                    }
                    if (include) filteredSymptoms.add(chapterList.get(i));
                }
            }
        } else {
            // Shares chapterList rather than copying it, so no filtering costs nothing and the
            // adapter shows the chapter's own list.
            filteredSymptoms = chapterList;
        }

        counterView.setText(String.format(stringTable.get(242), filteredSymptoms.size(), selectedRubrics.size()));

        // A fresh adapter is made each time instead of changing the old one, so positions in
        // onItemClick always index this filteredSymptoms.
        adapter = new SymptomPairAdapter(filteredSymptoms, activity, langCode, stringTable, dualLang);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The trimmed prompt is tested, so text of only spaces also brings back the saved scroll
        // row.
        if (prompt.length() == 0) restoreScroll(scrollPosition);
    }

    /**
     * Splits every entry with BookViewerActivity.splitWords and gathers the words in a HashSet, so
     * each word appears once and the array has no set order.
     */
    public static String[] collectWords(ArrayList<String> list) {
        Set<String> inputSet = new HashSet<>();
        for (String s : list) inputSet.addAll(BookViewerActivity.splitWords(s));
        return inputSet.toArray(new String[0]);
    }

    /**
     * Puts row index at the same pixel offset from the top that the current first child has. An
     * empty list uses 0, the top edge.
     */
    private void restoreScroll(int index) {
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
        listView.setSelectionFromTop(index, top);
    }

    /**
     * Toggles currentRubric in or out of selectedRubrics and saves after each change. At the cap
     * nothing changes, and message 295 is shown. Only the counter text is refreshed, not the list.
     */
    private void onSelectClick(View view) {
        int messageIndex;
        if (isSelected) {
            selectedRubrics.remove(currentRubric.getSymptomEn());
            isSelected = !isSelected;
            selectButton.setText(stringTable.get(151));
            RepViewerListActivity.saveSelectedRubrics(prefs, selectedRubrics, activity);
            messageIndex = 159;
        } else if (selectedRubrics.size() < Integer.parseInt(stringTable.get(637))) {
            selectedRubrics.put(currentRubric.getSymptomEn(), currentRubric);
            isSelected = !isSelected;
            selectButton.setText(stringTable.get(152));
            RepViewerListActivity.saveSelectedRubrics(prefs, selectedRubrics, activity);
            messageIndex = 160;
        } else {
            messageIndex = 295;
        }
        Toast.makeText(activity, stringTable.get(messageIndex), Toast.LENGTH_SHORT).show();
        counterView.setText(String.format(stringTable.get(242), filteredSymptoms.size(), selectedRubrics.size()));
    }

    /**
     * One button does two jobs, as its icon shows. With text in the field, it saves that text to
     * the history and resets the field to string 366. With an empty field, it opens the history
     * dialog.
     */
    private void onHistoryClick(View view) {
        String prompt = searchField.getText().toString();
        if (prompt.length() > 0) {
            RepViewerListActivity.saveSearchHistory(prompt, searchHistory, activity);
            searchField.setText(stringTable.get(366));
        } else {
            RepViewerListActivity.showSearchHistoryDialog(activity, searchField, searchHistory);
        }
    }

    /**
     * A null map means no rubric load has started yet. A missing key means the rubric file has no
     * entry for this symptom or has not been loaded yet.
     */
    private void onItemClick(AdapterView<?> parent, View selectedView, int selectedPosition, long selectedId) {
        // Positions index filteredSymptoms because the adapter was built from that list. The key
        // is the entry's first part before string 180, the same key readRubricFile groups under.
        if (rubricMap != null) {
            String[] itemList = filteredSymptoms.get(selectedPosition).split(stringTable.get(180));
            currentRubrics = rubricMap.get(itemList[0]);
            if (currentRubrics != null) {
                Intent intent;
                // viewType 2 opens the book view, and every other value opens the child view.
                if (viewType == 1) {
                    intent = new Intent(activity, RepViewerChildActivity.class);
                } else if (viewType == 2) {
                    intent = new Intent(activity, RepViewerBookActivity.class);
                } else {
                    intent = new Intent(activity, RepViewerChildActivity.class);
                }
                // Joined with string 245, the same string readRubricFile splits a rubric's first
                // field on.
                String name = this.chapterName + stringTable.get(245) + itemList[0];
                intent.putExtra(stringTable.get(51), name);

                intent.putExtra(stringTable.get(40), title);
                intent.putExtra(stringTable.get(41), chapterIndex);
                intent.putExtra(stringTable.get(38), bookKey);
                startWithAd(activity, intent);
            } else {
                Toast.makeText(activity, stringTable.get(517), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, stringTable.get(518), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs on the UI thread after loadBookData. It picks the chapter, shows its list, starts its
     * rubric load and then wires the shared listeners, and it restores the collapsed state for
     * both chapter paths.
     */
    private void setupViews(Bundle bundle) {
        progressBar.setVisibility(View.GONE);
        setTitle(title);
        if (bundle != null) {
            // A string under key 41 lists chapter indices separated by string 0, and the spinner
            // offers those chapters. For example, indices 2 and 5 show titles 2 and 5 and start on
            // chapter 2. Without such a string, a single chapter is shown.
            String indices = bundle.getString(stringTable.get(41));
            if (indices != null) {
                selectedIndices = indices.split(stringTable.get(0));
                ArrayList<String> filteredChapterTitles = new ArrayList<>();
                for (String idx : selectedIndices) {
                    int chapterIdx = Integer.parseInt(idx);
                    filteredChapterTitles.add(chapterTitles.get(chapterIdx));
                }

                // Set before the spinner listener is attached, so the spinner's first callback for
                // position 0 matches chapterIndex and does not reload the chapter.
                chapterIndex = Integer.parseInt(selectedIndices[0]);
                // The chapter name is the part of the chapter key before string 367 in
                // dual-language mode, and before string 516 otherwise.
                chapterName = dualLang ? chapterKeys.get(chapterIndex).split(stringTable.get(367))[0] : chapterKeys.get(chapterIndex).split(stringTable.get(516))[0];
                chapterList = symptomsByChapter.get(chapterName);
                prefixView.setText(chapterName);
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, filteredChapterTitles);
                chapterSpinner.setAdapter(spinnerAdapter);
                chapterSpinner.setVisibility(View.VISIBLE);

                applyFilter();
                String[] words = collectWords(chapterList);
                RepViewerListActivity.setSearchSuggestions(searchField, words, activity);

                rubricMap = loadRubricsAsync(bookKey, selectedIndices[0]);
                chapterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        int idx = Integer.parseInt(selectedIndices[position]);
                        // Choosing the chapter already shown does nothing. Any other choice
                        // updates the name, list, suggestions and rubric map together.
                        if (idx != chapterIndex) {
                            chapterName = dualLang ? chapterKeys.get(idx).split(stringTable.get(367))[0] : chapterKeys.get(idx).split(stringTable.get(516))[0];
                            prefixView.setText(chapterName);
                            chapterIndex = idx;
                            chapterList = symptomsByChapter.get(chapterName);
                            applyFilter();
                            String[] suggestions = collectWords(chapterList);
                            RepViewerListActivity.setSearchSuggestions(searchField, suggestions, activity);
                            // The rubric file is named by the chapter index string, not by
                            // chapterName.
                            rubricMap = loadRubricsAsync(bookKey, selectedIndices[position]); // Load rubrics asynchronously
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } else {
                // With a single chapter, dual-language mode takes the name from the title before
                // string 367. Otherwise it comes from extra 51, with string 366 as the default.
                this.chapterName = dualLang ? title.split(stringTable.get(367))[0] : bundle.getString(stringTable.get(51), stringTable.get(366));
                prefixView.setText(chapterName);
                chapterList = symptomsByChapter.get(chapterName);
                applyFilter();
                String[] suggestions = collectWords(chapterList);
                RepViewerListActivity.setSearchSuggestions(searchField, suggestions, activity);
                // chapterIndex here is the int extra read in loadBookData.
                rubricMap = loadRubricsAsync(bookKey, String.valueOf(chapterIndex));
            }
        }
        selectButton.setOnClickListener(view -> onSelectClick(view));
        clearButton.setOnClickListener(view -> onHistoryClick(view));
        listView.setOnItemClickListener((parent, selectedView, selectedPosition, selectedId) -> onItemClick(parent, selectedView, selectedPosition, selectedId));
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Checked before the change is applied, so the scroll row is saved just before the
                // first character goes into an empty field.
                String prompt = searchField.getText().toString();
                if (prompt.length() == 0) {
                    scrollPosition = listView.getFirstVisiblePosition();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit switches the button icon between clear and history and filters the
                // list again.
                String prompt = searchField.getText().toString();
                clearButton.setImageResource( prompt.length() >0 ? R.drawable.ic_clear_black_24dp : R.drawable.ic_history_black_24dp );
                applyFilter();
            }
        });

        // The collapsed state is stored under the key MainActivity.getKey builds from string 86.
        hidden = prefs.getBoolean(MainActivity.getKey(stringTable.get(86)), false);
        // The menu may already be built with the default icon, so it is rebuilt for this state.
        invalidateOptionsMenu();
        if (hidden) container.setVisibility(View.GONE);
        else container.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the chapter-symptoms zip at bookKey/bookKey + string 519 + string 48 into a map from
     * chapter key to its sorted symptom entries. If the asset is missing or the first read fails,
     * an empty map is returned.
     */
    public HashMap<String, ArrayList<String>> loadChapterSymptoms(String bookKey) {
        HashMap<String, ArrayList<String>> chapterSymptomsMap = new HashMap<>();
        byte[] zipBytes = AssetLoader.readBytes(activity, bookKey + File.separator + bookKey + stringTable.get(519) + stringTable.get(48), stringTable);

        if (zipBytes != null) {
            ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(zipBytes));
            try {
                while (zipInputStream.getNextEntry() != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(zipInputStream, StandardCharsets.UTF_8));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // A line of two characters or fewer ends reading of the current entry, so
                        // later lines in that entry are never read.
                        if (line.length() <= 2) break;
                        String[] itemList = line.split(stringTable.get(57));
                        // The second field holds the chapter's symptoms separated by string 0.
                        String[] symptoms = itemList[1].split(stringTable.get(0));
                        List<String> symptomList = new ArrayList<>(Arrays.asList(symptoms));
                        // Natural String order, so capitals sort before lowercase and the sort is
                        // case-sensitive.
                        Collections.sort(symptomList);
                        // A repeated chapter key replaces the earlier line's list.
                        chapterSymptomsMap.put(itemList[0], new ArrayList<>(symptomList));
                    }
                    zipInputStream.closeEntry();
                }
                zipInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return chapterSymptomsMap;
    }

    /**
     * Returns the map at once, still empty, and fills it later on the UI thread with what a new
     * thread has read. Every call makes a fresh map, so switching chapters replaces the whole map.
     */
    public HashMap<String, ArrayList<Rubric>> loadRubricsAsync(String bookKey, String chapterName) {
        HashMap<String, ArrayList<Rubric>> rubricMap = new HashMap<>();

        // Each thread fills its own map. A load still running after a chapter change fills the old
        // map, which the field no longer points to.
        new Thread(() -> {
            HashMap<String, ArrayList<Rubric>> loaded = new HashMap<>();
            readRubricFile(bookKey, chapterName, loaded);
            // The merge runs on the UI thread, where onItemClick reads rubricMap.
            runOnUiThread(() -> rubricMap.putAll(loaded));
        }).start();
        return rubricMap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // reset current locale
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // The default locale and the resource configuration both follow langCode from here on, so
        // later resource lookups in this activity use that language.
        Resources res = activity.getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());

        // buildLayout has to run first because it creates adView and every view that the
        // findViewById calls below look up.
        RelativeLayout layout = buildLayout(activity, stringTable);
        contentFrame.addView(layout);

        // The banner starts hidden in buildLayout and is shown only when onAdLoaded reports an ad.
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


        // The lookups work only after the built layout has been added to contentFrame.
        counterView = findViewById(R.id.tv_counter);
        prefixView = findViewById(R.id.tv_prefix);
        searchField = findViewById(R.id.et_search);
        chapterSpinner = findViewById(R.id.chapterSpinner);
        selectButton = findViewById(R.id.btn_select);
        clearButton = findViewById(R.id.ib_clear);
        container = findViewById(R.id.container);
        listView = findViewById(R.id.symptoms);

        // Set to empty before the background load, so the counter formatting in updateCounter and
        // onSelectClick never sees null.
        selectedRubrics = new HashMap<>();
        filteredSymptoms = new ArrayList<>();
        // The asset reads run off the UI thread, and loadBookData hands back to it through
        // runOnUiThread.
        new Thread(this::loadBookData).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Built in code each time; setupViews calls invalidateOptionsMenu, so the show/hide icon
        // is chosen again from hidden.
        MenuItem showHideItem = menu.add(Menu.NONE, R.id.action_show_hide, Menu.NONE, stringTable.get(276));
        showHideItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        showHideItem.setIcon(hidden ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);

        // Orders 1 and 2 put analyze and clear after show/hide, which uses Menu.NONE.
        MenuItem analyzeItem = menu.add(Menu.NONE, R.id.action_analyze, 1, stringTable.get(141));
        analyzeItem.setIcon(R.drawable.ic_insert_chart_black_24dp);
        analyzeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem clearItem = menu.add(Menu.NONE, R.id.action_clear, 2, stringTable.get(64));
        clearItem.setIcon(R.drawable.ic_close_black_24dp);
        clearItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Posted to the main looper so the long-click lookups run after the items have views.
        new Handler().post(this::attachMenuLongClicks);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Passes the book key and the int chapter index on to the preview screen.
        if (id == R.id.action_analyze) {
            Intent intent = new Intent(getBaseContext(), PreviewSymtomsActivity.class);
            intent.putExtra(stringTable.get(38), bookKey);
            intent.putExtra(stringTable.get(41), chapterIndex);
            BaseActivity.startWithAd(activity, intent);
            return true;
        } else if (id == R.id.action_show_hide) {
            // Only the field and the icon change here; the container is animated by
            // BaseActivity.animateBarVisibility.
            hidden = !hidden;
            item.setIcon(hidden ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
            BaseActivity.animateBarVisibility(activity, container, hidden);
            return true;
        } else if (id == R.id.action_clear) {
            // The prefix is the current chapter title before string 367 plus string 245. A
            // selected rubric whose key starts with it belongs to this chapter and is dropped.
            String prefix = chapterTitles.get(chapterIndex).split(stringTable.get(367))[0] + stringTable.get(245);
            HashMap<String, Rubric> updatedRubricHash = new HashMap<>();
            // Builds a new map of the rubrics to keep, and the new map then replaces
            // selectedRubrics.
            for (String keyFound : selectedRubrics.keySet()) {
                if (!keyFound.startsWith(prefix)) {
                    updatedRubricHash.put(keyFound, selectedRubrics.get(keyFound));
                }
            }
            // The reduced map is saved and the list filtered again, so the counter shows the new
            // selected count.
            selectedRubrics = updatedRubricHash;
            RepViewerListActivity.saveSelectedRubrics(prefs, selectedRubrics, activity);
            applyFilter();
        } else if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Whatever is in the search field when the screen pauses goes into the history.
        RepViewerListActivity.saveSearchHistory(searchField.getText().toString(), searchHistory, activity);
        // Remembers the first visible row so applyFilter can restore it.
        scrollPosition = listView.getFirstVisiblePosition();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // History is reloaded before the rubric selection thread starts, so onHistoryClick and
        // onPause have it.
        searchHistory = RepViewerListActivity.loadSearchHistory(activity);
        new Thread(this::loadRubrics).start();
    }

    /**
     * Builds the screen in code as a vertical stack held by RelativeLayout BELOW rules: ad, prefix
     * row, remedies row, select button, the search container, then the list. The ids it sets are
     * the ones that onCreate and setupViews look up.
     */
    public RelativeLayout buildLayout(final Context context, final ArrayList<String> stringTable) {
        // get the scale factor
        final float scale = context.getResources().getDisplayMetrics().density;

        // create root layout
        RelativeLayout thisLayout = new RelativeLayout(context);
        ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        // Converts dp to pixels with rounding. At density 2.0, 10 * 2 + 0.5 = 20.5 gives 20 px; at
        // density 1.5, 15.5 gives 15 px.
        int pad = (int) (10 * scale + 0.5f);
        thisLayout.setPadding(pad, pad, pad, pad);
        thisLayout.setLayoutParams(rootParams);

        // create ad view
        adView = new AdView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // The id gives the prefix row below it an anchor, and the field assignment above is what
        // onCreate uses for the ad request.
        adView.setId(R.id.mAdView);
        adView.setAdSize(AdSize.BANNER);
        adView.setVisibility(View.GONE);
        thisLayout.addView(adView);
        adView.setLayoutParams(layoutParams);

        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
        layoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // Wrapped in a HorizontalScrollView with the scroll bar off, so a long chapter name
        // scrolls sideways instead of wrapping.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.mAdView);
        horizontalScrollView.setId(R.id.sv_prefix);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        thisLayout.addView(horizontalScrollView);
        horizontalScrollView.setLayoutParams(layoutParams);

        LinearLayout linearLayout = new LinearLayout(context);
        FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        horizontalScrollView.addView(linearLayout);
        linearLayout.setLayoutParams(flParams);

        TextView textView = new AppCompatTextView(context);
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        textView.setId(R.id.tv_prefix);
        textView.setMaxLines(1);
        int pad5 = (int) (5 * scale + 0.5f);
        textView.setPaddingRelative(pad5, 0, 0, 0);
        textView.setTextSize(18);
        linearLayout.addView(textView);
        textView.setLayoutParams(llParams);

        // A second horizontal row, anchored below the prefix row and laid out the same way, holds
        // the remedies text.
        horizontalScrollView = new HorizontalScrollView(context);
        layoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        layoutParams.topMargin = pad;
        horizontalScrollView.setId(R.id.sv_remedies);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.sv_prefix);
        thisLayout.addView(horizontalScrollView);
        horizontalScrollView.setLayoutParams(layoutParams);

        linearLayout = new LinearLayout(context);
        flParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        horizontalScrollView.addView(linearLayout);
        linearLayout.setLayoutParams(flParams);

        textView = new AppCompatTextView(context);
        llParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        textView.setId(R.id.tv_remedies);
        textView.setMaxLines(1);
        textView.setPaddingRelative(pad5, 0, 0, 0);
        textView.setTextSize(18);
        // The remedies text and the select button start GONE. RelativeLayout then places views
        // anchored to a gone view against that view's own anchor.
        textView.setVisibility(View.GONE);
        linearLayout.addView(textView);
        textView.setLayoutParams(llParams);

        Button button = new AppCompatButton(context);
        layoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        layoutParams.topMargin = pad;
        button.setId(R.id.btn_select);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.sv_remedies);
        button.setText(stringTable.get(120));
        button.setVisibility(View.GONE);
        thisLayout.addView(button);
        button.setLayoutParams(layoutParams);

        // layout to contain edit text
        RelativeLayout relativeLayout = new RelativeLayout(context);
        layoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // This container is the block that show/hide collapses, and the list is anchored below it.
        relativeLayout.setId(R.id.container);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.btn_select);
        relativeLayout.setVisibility(View.VISIBLE);
        thisLayout.addView(relativeLayout);
        relativeLayout.setLayoutParams(layoutParams);

        Spinner spinner = new AppCompatSpinner(context);
        layoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        spinner.setId(R.id.chapterSpinner);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.btn_select);
        spinner.setVisibility(View.GONE);
        relativeLayout.addView(spinner);
        spinner.setLayoutParams(layoutParams);

        MultiAutoCompleteTextView multiAutoCompleteTextView = new AppCompatMultiAutoCompleteTextView(context);
        layoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        multiAutoCompleteTextView.setId(R.id.et_search);
        multiAutoCompleteTextView.setEms(10);
        multiAutoCompleteTextView.setHint(stringTable.get(63));
        layoutParams.addRule(RelativeLayout.BELOW, R.id.chapterSpinner);
        multiAutoCompleteTextView.setRawInputType(InputType.TYPE_CLASS_TEXT);
        multiAutoCompleteTextView.setMaxLines(1);
        int padLarge = (int) (15 * scale + 0.5f);
        int padRight = (int) (40 * scale + 0.5f);
        // The 40 dp end padding keeps typed text clear of the image button that sits over the
        // field's end.
        multiAutoCompleteTextView.setPadding(pad, padLarge, padRight, padLarge);
        relativeLayout.addView(multiAutoCompleteTextView);
        multiAutoCompleteTextView.setLayoutParams(layoutParams);

        ImageButton imageButton = new AppCompatImageButton(context);
        layoutParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        imageButton.setId(R.id.ib_clear);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.chapterSpinner);
        // Aligned to the search field's top, bottom and the parent's end, so the button overlaps
        // the right end of the field.
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.et_search);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.et_search);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        imageButton.setBackgroundColor(Color.TRANSPARENT);
        imageButton.setContentDescription(stringTable.get(64));
        imageButton.setPadding(pad, pad, pad, pad);
        imageButton.setImageResource(R.drawable.ic_history_black_24dp);
        relativeLayout.addView(imageButton);
        imageButton.setLayoutParams(layoutParams);

        textView = new AppCompatTextView(context);
        layoutParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        textView.setId(R.id.tv_counter);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.et_search);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        relativeLayout.addView(textView);
        textView.setLayoutParams(layoutParams);

        // This local list is found again by its id in onCreate and stored in the listView field.
        ListView listView = new ListView(context);
        layoutParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        //initialize divider
        Drawable colorDrawable = new ColorDrawable(context.getResources().getColor(R.color.colorPrimary));
        listView.setDivider(colorDrawable);
        listView.setId(R.id.symptoms);
        listView.setFastScrollEnabled(true);
        listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.container);
        // The divider uses the primary color and is 2 dp high, rounded to pixels the same way as
        // the padding.
        listView.setDividerHeight((int) (2 * scale + 0.5f));
        thisLayout.addView(listView);
        listView.setLayoutParams(layoutParams);

        return thisLayout;
    }

}
