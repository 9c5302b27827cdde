/*
 * Shows a ranked list of remedies gathered from the rubrics the user selected, and offers text and
 * section filters, prescription entry, comparison and relation screens. onCreate builds the view
 * tree in code and starts loadData on a worker thread. loadData reads the remedy index asset, sums
 * each remedy's frequency and score over all selected rubrics, then hands off to setupViews on the
 * UI thread. Every change to the search text or the section filters goes through applyFilters,
 * which rebuilds filteredRemedies and the list adapter. Context-menu and options-menu actions read
 * from filteredRemedies by list position, so that list must match what the adapter shows.
 */
package app.garrevio.mirrorlite.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.ExpandableAdapter;
import app.garrevio.mirrorlite.adapter.FilterExpandableAdapter;
import app.garrevio.mirrorlite.adapter.RemedyAdapter;
import app.garrevio.mirrorlite.storage.AesCipher;
import app.garrevio.mirrorlite.storage.AssetLoader;
import app.garrevio.mirrorlite.model.Rubric;

import androidx.core.view.ViewCompat;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AnalyzerActivity extends BaseActivity {

    /**
     * Built in createLayout and only made visible once an ad finishes loading.
     */
    private AdView adView;
    /**
     * Header block holding the search box, clear button and counter; its visibility follows
     * headerHidden.
     */
    RelativeLayout container;
    MultiAutoCompleteTextView searchField;
    TextView counterView;
    /**
     * Read from preferences in setupViews and toggled by the show/hide action; also picks the icon
     * for that action.
     */
    boolean headerHidden;
    /**
     * Every remedy found in the selected rubrics, sorted by frequency and then score, highest
     * first.
     */
    ArrayList<AnalyzerRemedy> allRemedies;
    /**
     * The subset of allRemedies currently in the adapter; list positions index into this list.
     */
    ArrayList<AnalyzerRemedy> filteredRemedies;
    AdapterView.AdapterContextMenuInfo contextInfo;
    /**
     * Keyed by the first field of each line of the remedy index asset, which becomes the remedy's
     * name.
     */
    HashMap<String, AnalyzerRemedy> remedyIndex;
    HashMap<String, Rubric> rubrics;
    /**
     * Codes read from the stored prescription; applyFilters checks list rows whose name appears
     * here.
     */
    ArrayList<String> checkedNames;

    String bookName;
    int bookIndex;
    /**
     * Words shown as completions in the prescription input fields and saved when those fields lose
     * focus.
     */
    ArrayList<String> historyWords;
    private ArrayList<String> searchHistory;
    /**
     * Loaded on first use by showDescription and cached for later calls.
     */
    HashMap<String, String> descriptions;
    /**
     * Loaded on first use by showRelatedDialog and cached for later calls.
     */
    HashMap<String, List<String>> relatedMap;
    /**
     * Selected option sets keyed by section name; null until the filter dialog is first opened,
     * which turns the section filter off in applyFilters.
     */
    HashMap<String, Set<String>> miasmSelections;
    ImageButton clearButton;
    ListView analyzerList;

    /**
     * Parses one line per remedy until the first line that starts with the separator at index 0.
     * Each line splits on the index-57 separator with limit -1, so trailing empty fields survive
     * and column positions stay fixed. Field 0 is the name and map key, and field 1 splits on the
     * index-180 separator into code and label. Fields 2 and later map in order onto the section
     * names from index 332, so field 2 fills section 0. A field is stored only when it is longer
     * than 3 characters, and only the part before its first index-180 separator is kept. langCode
     * is not used for the asset path.
     */
    public static HashMap<String, AnalyzerRemedy> loadRemedyIndex(Activity context, String langCode) {
        HashMap <String, AnalyzerRemedy> indexMap = new HashMap<>();
        ArrayList<String> fileContents = AssetLoader.readLines(context, stringTable.get(312) + stringTable.get(48), stringTable);

        // A missing or unreadable asset gives an empty map rather than null, so callers can look
        // up without a null check.
        if (fileContents == null) {
            return indexMap;
        }
        String [] sectionNames = stringTable.get(332).split(stringTable.get(0));
        for (String line: fileContents) {
            if (line.startsWith(stringTable.get(0))) {
                break;
            }
            String[] parts = line.split(stringTable.get(57), -1);
            String[] fullName = parts[1].split(stringTable.get(180));
            AnalyzerRemedy remedy = new AnalyzerRemedy(parts[0], fullName[0], fullName[1]);
            HashMap<String, String> sections = new HashMap<>();
            for (int i = 2; i < parts.length; i++) {
                if (parts[i].length() > 3) {
                    String[] entities = parts[i].split(stringTable.get(180));
                    sections.put(sectionNames[i-2], entities[0]);
                }
            }
            remedy.setSections(sections);
            indexMap.put(parts[0], remedy);
        }
        return indexMap;
    }

    /**
     * Groups lines under header lines: a line without the index-57 separator starts a new group,
     * and each line with it is added to the current group. For "H1", "a|b", "c|d", "H2", "e|f", H1
     * maps to the first two lines and H2 to the last. Lines before the first header collect into a
     * list that is dropped when the first header arrives.
     */
    protected static HashMap<String, List<String>> loadRelatedMap(Activity activity, String langCode) {
        HashMap<String, List<String>> relatedMap = new HashMap<>();
        ArrayList<String> fileContents = AssetLoader.readLines(activity, stringTable.get(359) + langCode + stringTable.get(48), stringTable);
        ArrayList<String> children = new ArrayList<>();
        String groupName = null;
        if (fileContents != null) {
            for (String line:fileContents) {
                String[] parts = line.split(stringTable.get(57), -1);
                if (parts.length > 1) {
                    children.add(line);
                }
                else {
                    // A group is stored only when the next header arrives, so the last group needs
                    // the put after the loop.
                    if (groupName != null) {
                        relatedMap.put(groupName, children);
                    }
                    groupName = line;
                    children = new ArrayList<>();
                }
            }
            if (groupName != null) {
                relatedMap.put(groupName, children);
            }
        }
        return relatedMap;
    }

    /**
     * Reads the same asset path as loadRelatedMap, keeping only lines with the index-57 separator
     * as key and first value; later duplicate keys overwrite earlier ones.
     */
    protected static HashMap<String, String> loadDescriptions(Activity activity, String langCode) {
        HashMap <String, String> descriptions = new HashMap<>();
        ArrayList<String> fileContents = AssetLoader.readLines(activity, stringTable.get(359) + langCode + stringTable.get(48), stringTable);
        if (fileContents != null) {
            for (String line:fileContents) {
                String[] parts = line.split(stringTable.get(57), -1);
                if (parts.length > 1) {
                    descriptions.put(parts[0], parts[1]);
                }
            }
        }
        return descriptions;
    }

    /**
     * Runs on the worker thread started in onCreate, so it touches no views and posts setupViews
     * to the UI thread at the end.
     */
    private void loadData () {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bookIndex = extras.getInt(stringTable.get(41), 0);
            bookName = extras.getString(stringTable.get(38), stringTable.get(201));
            // remedyIndex is loaded only when the intent carries extras; the rubric loop below
            // looks remedies up in it.
            remedyIndex = loadRemedyIndex(activity, langCode);
        }
        rubrics = RepViewerListActivity.loadSelectedRubrics(prefs, stringTable, activity);
        historyWords = readSearchHistory(activity);
        if (rubrics != null) {
            HashMap<String, AnalyzerRemedy> remedyMap = new HashMap<>();
            for (Rubric rubric : rubrics.values()) {
                // Each rubric stores its remedies as one string; entries are split on index 179
                // and each entry on index 180 into a score and a code.
                String [] remList = rubric.getRemedies().split(stringTable.get(179));
                for (String remedy : remList) {
                    String[] arrParts = remedy.split(stringTable.get(180));
                    int score;
                    String code;
                    // The field order is told apart by length: a one-character first field is the
                    // score, so "2" then "abc" gives score 2 and code abc, while "abc" then "3"
                    // gives score 3. A score of 10 or more in first position would be taken as the
                    // code.
                    if (arrParts[0].length() == 1) {
                        score = Integer.parseInt(arrParts[0]);
                        code = arrParts[1];
                    }
                    else {
                        score = Integer.parseInt(arrParts[1]);
                        code = arrParts[0];
                    }
                    // The code is normalised by replacing index 181 with index 366 before looking
                    // it up in remedyIndex.
                    String lowerCode = code.replace(stringTable.get(181), stringTable.get(366));
                    AnalyzerRemedy extRem = remedyIndex.get(lowerCode);
                    if (extRem != null) {
                        // Totals are kept per code, so different names sharing one code add into
                        // one entry. If code abc appears in two rubrics with scores 2 and 3, it
                        // ends with frequency 2 and score 5.
                        String key = extRem.getCode();
                        AnalyzerRemedy stdRem;
                        if (remedyMap.containsKey(key) && (stdRem = remedyMap.get(key)) != null) {
                            // The entry being updated comes from remedyIndex and is changed in
                            // place, so the totals stay on the shared remedy objects.
                            extRem.setFrequency(stdRem.getFrequency() + 1);
                            extRem.setScore(stdRem.getScore() + score);
                        } else {
                            extRem.setFrequency(1);
                            extRem.setScore(score);
                        }
                        remedyMap.put(key, extRem);
                    }
                }
            }

            allRemedies = new ArrayList<>(remedyMap.values());
            // compareTo sorts ascending by frequency then score; reversing puts the most frequent,
            // highest-scoring remedies first.
            Collections.sort(allRemedies);
            Collections.reverse(allRemedies);

            checkedNames = new ArrayList<>();
            String encryptedData = prefs.getString(MainActivity.getKey(stringTable.get(29)), null);
            if (encryptedData != null) {
                String prescription = AesCipher.decrypt(LMA.getPass(), encryptedData).getData();
                if (prescription != null && prescription.length() > 3) {
                    // The stored string holds code, potency and input triples, each field followed
                    // by the index-0 separator. Splitting with -1 keeps the empty tail, so two
                    // triples give 7 parts and the loop stops at i = 6 because 6 < 5 is false. The
                    // bound keeps i + 2 in range for partial tails.
                    String[] tempParts = prescription.split(stringTable.get(0), -1);
                    for (int i = 0; i < tempParts.length - 2; i += 3) {
                        checkedNames.add(tempParts[i]);
                    }
                }
            }
        }

        String[] relatedNames = collectRelatedNames(allRemedies, langCode);
        // View setup must run on the UI thread; this loader runs on the worker thread.
        this.runOnUiThread(() -> setupViews(relatedNames));
    }

    /**
     * Looks up the views that createLayout created in onCreate, wires the search box and shows the
     * first filtered list.
     */
    private void setupViews(String[] relatedNames) {
        counterView = findViewById(R.id.tv_counter);
        searchField = findViewById(R.id.et_search);
        clearButton = findViewById(R.id.ib_clear);
        container = findViewById(R.id.container);
        analyzerList = findViewById(R.id.analyzerList);
        clearButton.setOnClickListener(this::onClearClicked);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With text present the button clears it; when empty it opens the search history,
                // and the icon shows which action a tap will take.
                if (searchField.getText().toString().length() > 0) {
                    clearButton.setImageResource(R.drawable.ic_clear_black_24dp);
                } else {
                    clearButton.setImageResource(R.drawable.ic_history_black_24dp);
                }
                // The list is refiltered on every keystroke.
                applyFilters();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        headerHidden = prefs.getBoolean(MainActivity.getKey(stringTable.get(86)), false);
        if (headerHidden) {
            container.setVisibility(View.GONE);
        }
        else {
            container.setVisibility(View.VISIBLE);
        }
        applyFilters();

        RepViewerListActivity.setSearchSuggestions(searchField, relatedNames, activity);
        // progressBar comes from the base activity and stays visible until the data is loaded and
        // shown.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * When there is text, tapping saves it to the history and then clears it, so the filter resets
     * through the text watcher. When the box is empty, tapping opens the history dialog instead.
     */
    private void onClearClicked(View view) {
        String searchString = searchField.getText().toString();
        if (searchString.length() > 0) {
            RepViewerListActivity.saveSearchHistory(searchString, searchHistory, activity);
            searchField.setText(stringTable.get(366));
        }
        else {
            RepViewerListActivity.showSearchHistoryDialog(activity, searchField, searchHistory);
        }

    }

    /**
     * Filters in two stages: first by search text, then by the section selections. It then
     * rebuilds the adapter and restores checks.
     */
    private void applyFilters() {
        String searchStr = searchField.getText().toString().trim();
        if (!searchStr.equals(stringTable.get(366))) {
            // Tokens split on index 368 are ANDed: a remedy stays only if its code contains every
            // token, so "ab cd" needs both substrings.
            String [] filters = searchStr.split(stringTable.get(368));
            filteredRemedies = new ArrayList<>();
            for (int i=0; i< allRemedies.size(); i++) {
                boolean passed = true;
                for (String filterStr: filters) {
                    if (!allRemedies.get(i).getCode().contains(filterStr)) {
                        passed = false;
                        break;
                    }
                }
                if (passed) {
                    filteredRemedies.add(allRemedies.get(i));
                }
            }
        }
        else {
            // With no search text the filtered list is the same list object as allRemedies, not a
            // copy.
            filteredRemedies = allRemedies;
        }

        if (miasmSelections != null) {
            String [] sectionNames = stringTable.get(332).split(stringTable.get(0));
            ArrayList<AnalyzerRemedy> tempFilteredRemedies = new ArrayList<>();
            for (AnalyzerRemedy remedy:filteredRemedies) {
                HashMap<String, String> sections = remedy.getSections();
                int terms = 0;
                // Only the first 12 section names take part. A section counts as matched when it
                // has no selections, or when any of the remedy's entries for it, split on index 4,
                // is selected. The remedy is kept only when all 12 match, so one selection in a
                // section where the remedy has no content gives 11 and drops it.
                for (int i = 0; i < 12; i++) {
                    String fld = sectionNames[i];
                    String cellContent = sections.get(fld);
                    Set<String> selectedList = miasmSelections.get(fld);
                    if (selectedList == null || selectedList.size() <= 0) {
                        terms++;
                    }
                    else {
                        if (cellContent != null && cellContent.length() > 0) {
                            boolean innerTerms = false;
                            String[] contentWords = cellContent.split(stringTable.get(4));
                            for (String entry : contentWords) {
                                if (selectedList.contains(entry)) {
                                    innerTerms = true;
                                    break;
                                }
                            }
                            if (innerTerms) {
                                terms++;
                            }
                        }
                    }
                }
                if (terms > 11) {
                    tempFilteredRemedies.add(remedy);
                }
            }
            filteredRemedies = tempFilteredRemedies;
        }
        // The counter shows how many remedies passed both stages.
        counterView.setText(String.format(stringTable.get(61), stringTable.get(60), filteredRemedies.size()));

        // A new adapter is built on each call, over the current filtered list.
        ArrayAdapter arrayAdapter = new RemedyAdapter(activity, filteredRemedies, remedyIndex, rubrics, langCode, stringTable);
        analyzerList.setAdapter(arrayAdapter);
        for (int i=0; i<filteredRemedies.size(); i++) {
            AnalyzerRemedy item = filteredRemedies.get(i);
            // Checks are matched by name and set at the item's position in the new filtered list.
            if (checkedNames.contains(item.getName())) {
                analyzerList.setItemChecked(i, true);
            }
        }
        arrayAdapter.notifyDataSetChanged();
        // Context-menu positions come from this list, and onContextItemSelected maps them into
        // filteredRemedies.
        registerForContextMenu(analyzerList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The history used by the clear button is reloaded each time the screen resumes.
        searchHistory = RepViewerListActivity.loadSearchHistory(activity);
    }

    @Override
    protected void onPause() {
        // searchField is null until setupViews has run on the UI thread, so an early pause skips
        // saving.
        if (searchField != null) {
            RepViewerListActivity.saveSearchHistory(searchField.getText().toString(), searchHistory, activity);
        }
        super.onPause();
    }

    /**
     * Reads a count followed by that many modified-UTF-8 strings, the layout saveSearchHistory
     * writes. Any IOException, including a missing file on first run, leaves whatever was read so
     * far and never throws.
     */
    private ArrayList<String> readSearchHistory (Context context) {
        ArrayList<String> searchHistory = new ArrayList<>();
        try {
            String historyPath = context.getFilesDir().getPath() + File.separator + stringTable.get(361);
            FileInputStream fis = new FileInputStream(historyPath);
            DataInputStream dis = new DataInputStream(new BufferedInputStream(fis));
            int wordCount = dis.readInt();
            for (int i=0; i < wordCount; i++) {
                String word = dis.readUTF();
                searchHistory.add(word);
            }
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return searchHistory;
    }

    /**
     * Moves a word longer than one trimmed character to the front of the list by removing any
     * earlier copy first: with [a, b], saving b gives [b, a]. The file is rewritten even when the
     * word is skipped. Only the first 100 entries are written, so older ones drop off on the next
     * load.
     */
    private static void saveSearchHistory (String word, ArrayList<String> searchHistory, Context context) {
        if (searchHistory != null) {
            if (word.trim().length() > 1) {
                searchHistory.remove(word);
                if (searchHistory.size() > 0) {
                    searchHistory.add(0, word);
                } else {
                    searchHistory.add(word);
                }
            }

            String historyPath = context.getFilesDir().getPath() + File.separator + stringTable.get(361);
            try {
                FileOutputStream fos = new FileOutputStream(historyPath);
                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(fos));
                int limit = searchHistory.size();
                if (limit > 100) {
                    limit = 100;
                }
                dos.writeInt(limit);
                for (int i=0; i<limit; i++) {
                    dos.writeUTF(searchHistory.get(i));
                }
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item ids 0 to 3 here are the values onContextItemSelected branches on.
        menu.add(0, 0, 0, stringTable.get(346));
        menu.add(0, 1, 1, stringTable.get(347));
        menu.add(0, 2, 2, stringTable.get(264));
        menu.add(0, 3, 3, stringTable.get(301));
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Builds an HTML message of heading and content pairs for each section the remedy has, in the
     * order of the index-332 names. The dialog appears only when the result is longer than 10
     * characters, so a remedy with no sections shows nothing.
     */
    private void showRemedyDetails(String language, AnalyzerRemedy remedy) {
        StringBuilder sb = new StringBuilder();
        HashMap<String, String> sections = remedy.getSections();
        String [] sectionNames = stringTable.get(332).split(stringTable.get(0));
        for (String fld:sectionNames) {
            if (sections.containsKey(fld)) {
                String cellContent = sections.get(fld);
                if (cellContent != null) {
                    sb.append(stringTable.get(243)).append(fld)
                            .append(stringTable.get(369))
                            .append(sections.get(fld)).append(stringTable.get(228));
                }
            }
        }
        String contents = sb.toString();
        // Html.fromHtml renders the markup from the string table around each section.
        if (contents.length() > 10) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setIcon(R.mipmap.ic_launcher);
            dialogBuilder.setMessage(Html.fromHtml(contents));
            dialogBuilder.setPositiveButton(stringTable.get(94), null);
            dialogBuilder.setTitle(RepViewerListActivity.capitalizeWords(remedy.getCode()));
            Dialog alertDialog = dialogBuilder.create();
            styleDialog(activity, alertDialog);
            alertDialog.show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id chooses the action, and the list position from the menu info selects
        // the remedy in filteredRemedies.
        int menuItemIndex = item.getItemId();
        contextInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = contextInfo.position;
        AnalyzerRemedy selectedRemedy = filteredRemedies.get(position);
        if (menuItemIndex == 0) {
            showRemedyDetails(langCode, selectedRemedy);

        } else if (menuItemIndex == 1) {
            // For the language matching index 49 the grouped related-remedies dialog is shown;
            // every other language gets the plain description.
            if (langCode.equals(stringTable.get(49))) {
                showRelatedDialog(langCode, selectedRemedy);
            }
            else {
                showDescription(langCode, selectedRemedy);
            }
        } else if (menuItemIndex == 2) {
            Intent intent = new Intent(activity, SearchBookChaptersActivity.class);
            // The remedy name, with index 181 replaced by index 366, is passed to the chapter
            // search.
            intent.putExtra(stringTable.get(77), selectedRemedy.getName().replace(stringTable.get(181), stringTable.get(366)));
            startWithAd(activity, intent);
        } else if (menuItemIndex == 3) {
            String selectedCode = selectedRemedy.getCode();
            ArrayList<String> remedyNames = new ArrayList<>();
            // Collects every indexed name that shares the selected code, lowercased and with index
            // 181 replaced, so the next screen receives all names for that code.
            for (AnalyzerRemedy remItem:remedyIndex.values()) {
                if (remItem.getCode().equals(selectedCode)) {
                    String remName = remItem.getName();
                    remedyNames.add(remName.toLowerCase().replace(stringTable.get(181), stringTable.get(366)));
                }
            }
            Intent intent = new Intent(activity, ReverseMMViewerActivity.class);
            intent.putExtra(stringTable.get(40), selectedRemedy.getCode());
            intent.putStringArrayListExtra(stringTable.get(77), remedyNames);
            intent.putExtra(stringTable.get(38), bookName);
            intent.putExtra(stringTable.get(41), bookIndex);
            startWithAd(activity, intent);
        }
        return true;
    }

    /**
     * Looks the description up by remedy code in the lazily loaded map; a missing entry shows a
     * short toast instead of a dialog.
     */
    private void showDescription(String language, AnalyzerRemedy selectedRemedy) {
        if (descriptions == null) {
            descriptions = loadDescriptions(activity, language);
        }
        String description = descriptions.get(selectedRemedy.getCode());
        if (description != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage(Html.fromHtml(description));
            builder.setPositiveButton(stringTable.get(94), null);
            builder.setTitle(RepViewerListActivity.capitalizeWords(selectedRemedy.getCode()));
            Dialog alertDialog = builder.create();
            styleDialog(activity, alertDialog);
            alertDialog.show();
        }
        else {
            Toast.makeText(activity, stringTable.get(371), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Related entries are found under the code after capitalizeWords, which must match the header
     * lines of the asset.
     */
    private void showRelatedDialog(String language, AnalyzerRemedy selectedRemedy) {
        if (relatedMap== null) {
            relatedMap = loadRelatedMap(activity, language);
        }
        String capitalizedCode = RepViewerListActivity.capitalizeWords(selectedRemedy.getCode());
        List<String> relatedList = relatedMap.get(capitalizedCode);
        if (relatedList != null) {
            ArrayList<String> topGroups = new ArrayList<>();
            HashMap <String, List<String>> subGroups = new HashMap<>();
            ArrayList<String> children = new ArrayList<>();
            String topGroup = null;

            for (String nextRemedy:relatedList) {
                // Lines that start with the index-370 prefix are children with two leading
                // characters dropped. Any other line starts a new top group with one leading
                // character dropped, and the previous group is stored first.
                if (nextRemedy.startsWith(stringTable.get(370))) {
                    children.add(nextRemedy.substring(2));
                }
                else {
                    if (topGroup != null) {
                        subGroups.put(topGroup, children);
                        topGroups.add(topGroup);
                    }
                    topGroup = nextRemedy.substring(1);
                    children = new ArrayList<>();
                }
            }
            // The last group is stored after the loop because only a following header stores a
            // group inside it.
            subGroups.put(topGroup, children);
            topGroups.add(topGroup);
            float scale = getResources().getDisplayMetrics().density;
            ExpandableListView mExpandableListView = new ExpandableListView(activity);
            mExpandableListView.setBackgroundColor(getResources().getColor(R.color.colorBack));
            mExpandableListView.setChildDivider(androidx.core.content.ContextCompat.getDrawable(activity, android.R.color.transparent));
            mExpandableListView.setDividerHeight(0);
            RelativeLayout.LayoutParams paramsList = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Converts dp to pixels rounded to nearest: at density 2.0, 5 dp gives (int)(10.5) =
            // 10 px.
            int pad5 = (int) (5 * scale + 0.5f);
            int pad10 = (int) (10 * scale + 0.5f);
            paramsList.setMargins(pad5, pad10, pad5, pad10);
            mExpandableListView.setLayoutParams(paramsList);
            mExpandableListView.setAdapter(new ExpandableAdapter(this, topGroups, subGroups));

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setView(mExpandableListView);
            builder.setPositiveButton(stringTable.get(94), null);
            builder.setTitle(RepViewerListActivity.capitalizeWords(selectedRemedy.getCode()));
            Dialog alertDialog = builder.create();
            styleDialog(activity, alertDialog);
            alertDialog.show();
        }
        else {
            Toast.makeText(activity, stringTable.get(371), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads each row's spinner choice and typed text in row order, pairing row i with
     * codeList.get(i). It stores the result as code, potency and input fields, each followed by
     * the index-0 separator, which is the format loadData and showPrescribeDialog split.
     */
    private void savePrescription(ArrayList<String> remedyNames, LinearLayout[] viewList,
                                  String[] potencies, Context context, ArrayList<String> codeList,
                                  AlertDialog alertDialog, View view) {
        StringBuilder builder = new StringBuilder();
        boolean failed = false;
        for (int i = 0; i < remedyNames.size(); i++) {
            LinearLayout linearLayout = viewList[i];
            Spinner spinner = linearLayout.findViewById(R.id.sp_potencies);
            AutoCompleteTextView autoCompleteTextView = linearLayout.findViewById(R.id.et_input);
            String potency = potencies[spinner.getSelectedItemPosition()];
            String userInput = autoCompleteTextView.getText().toString();
            // Input containing the field separator would shift every later field when parsed, so
            // saving stops at the first such row.
            if (userInput.contains(stringTable.get(0))) {
                Toast.makeText(context, stringTable.get(364), Toast.LENGTH_SHORT).show();
                failed = true;
                break;
            }
            builder.append(codeList.get(i)).append(stringTable.get(0))
                    .append(potency).append(stringTable.get(0))
                    .append(userInput).append(stringTable.get(0));
        }
        if (!failed) {
            String prescription = builder.toString();
            String encryptedData = AesCipher.encrypt(LMA.getPass(), prescription.toCharArray()).getData();
            // When encryptedData is null nothing is stored and the dialog is not dismissed, so
            // the entries stay as typed.
            if (encryptedData != null) {
                // The encrypted string replaces any earlier prescription under the same preference
                // key.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(MainActivity.getKey(stringTable.get(29)), encryptedData);
                editor.apply();
                alertDialog.dismiss();
                Toast.makeText(activity, stringTable.get(154), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(activity, PatientActivity.class);
                startWithAd(activity, intent);
            }
        }
    }

    /**
     * Long-click handlers return true so the long press is consumed after the hint toast.
     */
    private boolean showCompareHint(View view) {
        Toast.makeText(activity, stringTable.get(146), Toast.LENGTH_SHORT).show();
        return true;
    }

    private boolean showPrescribeHint(View view) {
        Toast.makeText(activity, stringTable.get(145), Toast.LENGTH_SHORT).show();
        return true;
    }

    private boolean showRelationHint(View view) {
        Toast.makeText(activity, stringTable.get(147), Toast.LENGTH_SHORT).show();
        return true;
    }

    private boolean showHideHint(View view) {
        Toast.makeText(activity, stringTable.get(276), Toast.LENGTH_SHORT).show();
        return true;
    }

    private boolean showFilterHint(View view) {
        Toast.makeText(activity, stringTable.get(365), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Used as the OK handler of the filter dialog so the new selections take effect in the list.
     */
    private void refreshList(DialogInterface dialog, int which) {
        applyFilters();
    }

    /**
     * Empties each selection set in place, so the adapter sees the change. The list itself is
     * refiltered only when OK is pressed.
     */
    private void clearFilterSelections(FilterExpandableAdapter filterExpandableAdapter, View view) {
        for (Set<String> values:miasmSelections.values()) {
            values.clear();
        }
        filterExpandableAdapter.notifyDataSetChanged();
    }

    /**
     * Builds one row per name, using createRemedyRow, and fills the potency and input of each from
     * the stored prescription when its code is present. Saving goes through savePrescription.
     */
    private void showPrescribeDialog(Context context, ArrayList<String> codeList, ArrayList<String> remedyNames) {
        HashMap<String, String> refValues = new HashMap<>();
        HashMap<String, String> refNames = new HashMap<>();
        String encryptedData = prefs.getString(MainActivity.getKey(stringTable.get(29)), null);
        if (encryptedData != null) {
            String prescription = AesCipher.decrypt(LMA.getPass(), encryptedData).getData();
            if (prescription != null && prescription.length() > 3) {
                String[] tempParts = prescription.split(stringTable.get(0), -1);
                for (int i = 0; i < tempParts.length - 2; i += 3) {
                    String code = tempParts[i];
                    String potency = tempParts[i + 1];
                    String input = tempParts[i + 2];
                    refValues.put(code, potency);
                    refNames.put(code, input);
                }
            }
        }
        // The potency choices come from index 348 split on index 4; a stored potency not in this
        // list leaves the spinner at its first entry.
        String[] potencies = stringTable.get(348).split(stringTable.get(4));

        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout linearScrollView = new LinearLayout(context);
        linearScrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearScrollView.setOrientation(LinearLayout.VERTICAL);
        int i = 0;
        LinearLayout[] linearLayouts = new LinearLayout[remedyNames.size()];
        for (String remedyName : remedyNames) {
            LinearLayout linearLayout = createRemedyRow(context);
            TextView textView = linearLayout.findViewById(R.id.tv_fullName);
            textView.setText(remedyName);
            Spinner spinner = linearLayout.findViewById(R.id.sp_potencies);
            spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, potencies));
            String stdWord = refValues.get(codeList.get(i));
            if (stdWord != null) {
                for (int j = 0; j < potencies.length; j++) {
                    if (potencies[j].equals(stdWord)) {
                        spinner.setSelection(j);
                        break;
                    }
                }
            }

            AutoCompleteTextView autoCompleteTextView = linearLayout.findViewById(R.id.et_input);

            // When an input loses focus its word is added to the completion history.
            autoCompleteTextView.setOnFocusChangeListener((v, hasFocus) -> {
                onWordFocusChanged(autoCompleteTextView, v, hasFocus);
            });
            autoCompleteTextView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, historyWords));
            // Completions appear after one typed character.
            autoCompleteTextView.setThreshold(1);
            stdWord = refNames.get(codeList.get(i));
            if (stdWord != null) {
                autoCompleteTextView.setText(stdWord);
            }
            linearLayouts[i] = linearLayout;
            linearScrollView.addView(linearLayout);
            i++;
        }
        scrollView.addView(linearScrollView);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(scrollView);
        builder.setTitle(stringTable.get(362));
        builder.setIcon(R.mipmap.ic_launcher);
        // An empty listener is enough to create the positive button; its real handler is attached
        // after show.
        builder.setPositiveButton(stringTable.get(94), (dialog, which) -> {
        });
        builder.setNegativeButton(stringTable.get(363), null);
        AlertDialog alertDialog = builder.create();
        // Buttons exist only after show, so getButton must come after this call.
        alertDialog.show();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Button savePrescriptionButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Replacing the button's own click listener keeps the dialog open on a rejected save;
        // savePrescription dismisses it only when storing succeeds.
        savePrescriptionButton.setOnClickListener(v -> {
            savePrescription(remedyNames, linearLayouts, potencies, context, codeList, alertDialog, v);
        });
    }

    /**
     * The ids set here, tv_fullName, sp_potencies and et_input, are the ones showPrescribeDialog
     * and savePrescription look up in each row.
     */
    public static LinearLayout createRemedyRow(Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        //Parent container
        LinearLayout linearLayoutParent = new LinearLayout(context);
        linearLayoutParent.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParent = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int pad10 = (int) (10 * scale + 0.5f);
        linearLayoutParent.setPaddingRelative(pad10, pad10, pad10, pad10);
        linearLayoutParent.setLayoutParams(layoutParent);

        //Full Name
        AppCompatTextView textView = new AppCompatTextView(context);
        LinearLayout.LayoutParams fullNameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setId(R.id.tv_fullName);
        textView.setTextSize(20);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayoutParent.addView(textView);
        textView.setLayoutParams(fullNameParams);

        //Potencies
        AppCompatSpinner spinner = new AppCompatSpinner(context);
        LinearLayout.LayoutParams potenciesParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spinner.setId(R.id.sp_potencies);
        linearLayoutParent.addView(spinner);
        spinner.setLayoutParams(potenciesParams);

        //Auto Complete
        androidx.appcompat.widget.AppCompatAutoCompleteTextView autoCompleteTextView = new androidx.appcompat.widget.AppCompatAutoCompleteTextView(context);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        autoCompleteTextView.setId(R.id.et_input);
        autoCompleteTextView.setHint(stringTable.get(360));
        linearLayoutParent.addView(autoCompleteTextView);
        // A 30 dp bottom margin separates one remedy row from the next in the scroll list.
        int bottomMargin = (int) (30 * scale + 0.5f);
        inputParams.setMargins(0, 0, 0, bottomMargin);
        autoCompleteTextView.setLayoutParams(inputParams);

        return linearLayoutParent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default locale and the resource configuration are both switched to langCode before
        // any view is built.
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());

        // createLayout assigns adView, so it must run before the ad setup below.
        RelativeLayout parentLayout = createLayout(activity);
        contentFrame.addView(parentLayout);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdUnitId(stringTable.get(639));
        adView.loadAd(adRequest);
        adView.setAdListener(new com.google.android.gms.ads.AdListener()   {
            @Override
            public void onAdLoaded() {
                // The banner starts hidden in createLayout and is shown only after an ad loads.
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        setTitle(stringTable.get(141));
        // Loading runs off the UI thread; loadData posts back to it when done.
        new Thread(this::loadData).start();

    }

    /**
     * Sums, for each entry of the section at index 345, the scores of the remedies listing it, and
     * reports each sum as an integer percentage of the total. For remedy A (score 3, entries x and
     * y) and B (score 1, entry x), x = 4 and y = 3 of 7, shown as 57 and 42. Truncation can make
     * the sum fall below 100, and HashMap order decides the line order. No dialog appears when the
     * total is 0.
     */
    private void showMiasmStatistics() {
        HashMap<String, Integer> miasmMap = new HashMap<>();

        int total = 0;
        for (AnalyzerRemedy remedy:allRemedies) {
            String miasmContent = remedy.getSections().get(stringTable.get(345));
            if (miasmContent != null) {
                String[] entries = miasmContent.split(stringTable.get(4));
                if (entries.length > 0) {
                    for (String item : entries) {
                        Integer val = miasmMap.get(item);
                        miasmMap.put(item, (miasmMap.containsKey(item) && val != null ? val + remedy.getScore() : remedy.getScore()));
                        // A remedy listed under several entries adds its score to the total once
                        // per entry, so the percentages are shares of all entry scores.
                        total += remedy.getScore();
                    }
                }
            }
        }
        if (total > 0) {
            StringBuilder builder = new StringBuilder();
            for (String key:miasmMap.keySet()) {
                int percentage = miasmMap.get(key) * 100 / total;
                builder.append(key).append(stringTable.get(374)).append(percentage).append(stringTable.get(376));
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setIcon(R.mipmap.ic_launcher);
            dialogBuilder.setTitle(stringTable.get(375));
            dialogBuilder.setMessage(builder.toString());
            dialogBuilder.setPositiveButton(stringTable.get(94), null);
            Dialog alertDialog = dialogBuilder.create();
            styleDialog(activity, alertDialog);
            alertDialog.show();
        }
    }

    /**
     * Sets the dialog window to 85% of the full display width, so 1080 px gives 918. It also sets
     * the background colour and the accessibility flag, and does both again in an OnShowListener
     * so they are applied once the dialog has been shown.
     */
    public static void styleDialog(Activity activity, Dialog alertDialog) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int width = size.x;
        Window window = alertDialog.getWindow();
        if (window != null) {
            ViewCompat.setImportantForAccessibility(window.getDecorView(), View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            window.getDecorView().setBackgroundResource(R.color.colorBack);
            window.setLayout((int) (width * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
            alertDialog.setOnShowListener(dialog -> {
                Window shownWindow = ((AlertDialog) dialog).getWindow();
                if (shownWindow != null) {
                    shownWindow.getDecorView().setBackgroundResource(R.color.colorBack);
                    shownWindow.setLayout((int) (width * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
                    ViewCompat.setImportantForAccessibility(shownWindow.getDecorView(), View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                }
            });

        }
    }

    /**
     * Builds the section filter dialog from the first 12 section names and the option lists stored
     * at string table indexes 333 to 344. The adapter receives miasmSelections directly, so
     * changes made in the dialog alter the stored sets.
     */
    private void showMiasmFilterDialog(Context context) {
        HashMap <String, List<String>> optionsBySection = new HashMap<>();
        // subList's end index is exclusive, so this takes 12 entries, one per filter section.
        List<String> optionLists = stringTable.subList(333, 345);
        String [] sectionNames = stringTable.get(332).split(stringTable.get(0));
        List<String> filterSections = Arrays.asList(sectionNames).subList(0 , 12);
        // Selections are created once and kept for the life of the activity, so reopening the
        // dialog shows earlier choices.
        if (miasmSelections == null) {
            miasmSelections = new HashMap<>();
            for (int i=0; i<optionLists.size(); i++) {
                miasmSelections.put(filterSections.get(i), new HashSet<>());
            }
        }

        for (int i=0; i < optionLists.size(); i++) {
            List<String> options = Arrays.asList(optionLists.get(i).split(stringTable.get(0)));
            optionsBySection.put(filterSections.get(i), options);
        }
        float scale = context.getResources().getDisplayMetrics().density;
        ExpandableListView mExpandableListView = new ExpandableListView(context);
        mExpandableListView.setBackgroundColor(context.getResources().getColor(R.color.colorBack));
        mExpandableListView.setChildDivider(androidx.core.content.ContextCompat.getDrawable(activity, android.R.color.transparent));
        mExpandableListView.setDividerHeight(0);
        RelativeLayout.LayoutParams paramsList = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int pad5 = (int) (5 * scale + 0.5f);
        int pad10 = (int) (10 * scale + 0.5f);
        paramsList.setMargins(pad5, pad10, pad5, pad10);
        mExpandableListView.setLayoutParams(paramsList);
        FilterExpandableAdapter filterExpandableAdapter = new FilterExpandableAdapter(context, filterSections, optionsBySection, miasmSelections);
        mExpandableListView.setAdapter(filterExpandableAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(stringTable.get(365));
        builder.setView(mExpandableListView);
        builder.setPositiveButton(stringTable.get(94), (dialog, which) -> {
            refreshList(dialog, which);
        });
        builder.setNegativeButton(stringTable.get(363), null);
        // The neutral button gets a null listener here and a real one after show, so clearing does
        // not close the dialog.
        builder.setNeutralButton(stringTable.get(8), null);
        AlertDialog alertDialog = builder.create();
        styleDialog(activity, alertDialog);
        alertDialog.show();
        Button clearFiltersButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        clearFiltersButton.setOnClickListener(v -> {
            clearFilterSelections(filterExpandableAdapter, v);
        });
    }

    /**
     * Builds the view tree in code: the ad banner at the top, the header container below it, and
     * the list below the header. The ids set here are the ones setupViews and bindActionHints look
     * up.
     */
    private RelativeLayout createLayout(Activity context) {
        float scale = context.getResources().getDisplayMetrics().density;

        RelativeLayout rlAll = new RelativeLayout(context);
        ViewGroup.LayoutParams paramsAll = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int pad10 = (int) (10 * scale + 0.5f);
        rlAll.setPaddingRelative(pad10, pad10, pad10, pad10);
        rlAll.setLayoutParams(paramsAll);

        //AdView
        adView = new AdView(context);
        RelativeLayout.LayoutParams paramsAd = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adView.setId(R.id.mAdView);
        adView.setAdSize(AdSize.BANNER);
        adView.setVisibility(View.GONE);
        rlAll.addView(adView);
        adView.setLayoutParams(paramsAd);

        // Word Search
        RelativeLayout relativeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParamsSearch = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsSearch.addRule(RelativeLayout.BELOW, R.id.mAdView);
        relativeLayout.setId(R.id.container);
        // Starts hidden; setupViews then shows or hides it from the saved preference.
        relativeLayout.setVisibility(View.GONE);
        rlAll.addView(relativeLayout);
        relativeLayout.setLayoutParams(layoutParamsSearch);

        //Search Box
        MultiAutoCompleteTextView autoCompleteTextView = new AppCompatMultiAutoCompleteTextView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        autoCompleteTextView.setId(R.id.et_search);
        autoCompleteTextView.setEms(10);
        autoCompleteTextView.setHint(stringTable.get(63));
        autoCompleteTextView.setRawInputType(InputType.TYPE_CLASS_TEXT);
        autoCompleteTextView.setMaxLines(1);
        int pad15 = (int) (15 * scale + 0.5f);
        int pad40 = (int) (40 * scale + 0.5f);
        // The 40 dp end padding leaves room for the clear button drawn over the end of the search
        // box.
        autoCompleteTextView.setPadding(pad10, pad15, pad40, pad15);
        relativeLayout.addView(autoCompleteTextView);
        autoCompleteTextView.setLayoutParams(layoutParams);

        //Clear Button
        ImageButton mClearButton = new AppCompatImageButton(context);
        RelativeLayout.LayoutParams layoutParamsIb = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mClearButton.setId(R.id.ib_clear);
        layoutParamsIb.addRule(RelativeLayout.ALIGN_TOP, R.id.et_search);
        layoutParamsIb.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.et_search);
        // Anchored to the top, bottom and end of the search box, so the clear button sits inside
        // its right edge.
        layoutParamsIb.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        mClearButton.setBackgroundColor(Color.TRANSPARENT);
        mClearButton.setContentDescription(stringTable.get(64));
        mClearButton.setPadding(pad10, pad10, pad10, pad10);
        mClearButton.setImageResource(R.drawable.ic_history_black_24dp);
        relativeLayout.addView(mClearButton);
        mClearButton.setLayoutParams(layoutParamsIb);

        //Find Button
        Button findButton = new androidx.appcompat.widget.AppCompatButton(context);
        RelativeLayout.LayoutParams layoutParamsBtn = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsBtn.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParamsBtn.addRule(RelativeLayout.BELOW, R.id.et_search);
        findButton.setText(stringTable.get(65));
        findButton.setId(R.id.btn_search);
        // The find button is never made visible, but the counter below is positioned relative to
        // its id.
        findButton.setVisibility(View.GONE);
        relativeLayout.addView(findButton);
        findButton.setLayoutParams(layoutParamsBtn);

        //Counter
        TextView mCounterView = new AppCompatTextView(context);
        RelativeLayout.LayoutParams layoutParamsTV = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsTV.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParamsTV.addRule(RelativeLayout.BELOW, R.id.btn_search);
        mCounterView.setId(R.id.tv_counter);
        relativeLayout.addView(mCounterView);
        mCounterView.setLayoutParams(layoutParamsTV);

        //Analyzer List
        ListView listView = new ListView(context);
        RelativeLayout.LayoutParams layoutParamsListView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Multiple choice lets the user check several remedies for prescribe, compare and relation
        // actions.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        layoutParamsListView.addRule(RelativeLayout.BELOW, R.id.container);
        listView.setFastScrollEnabled(true);
        listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        listView.setId(R.id.analyzerList);
        rlAll.addView(listView);
        listView.setLayoutParams(layoutParamsListView);
        return rlAll;
    }

    /**
     * On losing focus, words longer than one character are added if new and then moved to the
     * front by saveSearchHistory, which also rewrites the history file.
     */
    private void onWordFocusChanged(AutoCompleteTextView autoCompleteTextView, View view, boolean hasFocus) {
        if (!hasFocus) {
            String word = autoCompleteTextView.getText().toString();
            if (word.length() > 1) {
                if (!historyWords.contains(word)) {
                    historyWords.add(word);
                }
                saveSearchHistory(word, historyWords, activity);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item ids here are the ones bindActionHints finds as views and onOptionsItemSelected
        // branches on.
        MenuItem showHideItem = menu.add(0, R.id.action_show_hide, 0, stringTable.get(276));
        showHideItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        showHideItem.setIcon(headerHidden? R.drawable.ic_expand_less_black_24dp :  R.drawable.ic_expand_more_black_24dp);

        MenuItem filterItem = menu.add(0, R.id.action_filter_remedies, 1, stringTable.get(365));
        filterItem.setIcon(R.drawable.ic_filter_list_black_24dp);
        filterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem prescribeItem = menu.add(0, R.id.action_prescribe, 2, stringTable.get(145));
        prescribeItem.setIcon(R.drawable.ic_prescription_black_24dp);
        prescribeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem compareItem = menu.add(0, R.id.action_compare, 3, stringTable.get(146));
        compareItem.setIcon(R.drawable.ic_compare_black_24dp);
        compareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem relationItem = menu.add(0, R.id.action_relation, 4, stringTable.get(147));
        relationItem.setIcon(R.drawable.ic_compare_arrows_black_24dp);
        relationItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem miasmItem = menu.add(0, R.id.action_calculate_miasm, 5, stringTable.get(372));
        miasmItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);


        // Posting delays the hint binding until the action bar has created views for the menu
        // items.
        new Handler().post(this::bindActionHints);
        return true;
    }

    /**
     * Attaches long-press hints to menu items that have views. Items moved into the overflow menu
     * have no view, so findViewById returns null and they are skipped.
     */
    private void bindActionHints () {
        View showHideItemView = findViewById(R.id.action_show_hide);
        if (showHideItemView != null) {
            showHideItemView.setOnLongClickListener(this::showHideHint);
        }

        View prescribeItemView = findViewById(R.id.action_prescribe);
        if (prescribeItemView != null) {
            prescribeItemView.setOnLongClickListener(this::showPrescribeHint);
        }

        View compareItemView = findViewById(R.id.action_compare);
        if (compareItemView != null) {
            compareItemView.setOnLongClickListener(this::showCompareHint);
        }

        View relationItemView = findViewById(R.id.action_relation);
        if (relationItemView != null) {
            relationItemView.setOnLongClickListener(this::showRelationHint);
        }

        View filterItemView = findViewById(R.id.action_filter_remedies);
        if (filterItemView != null) {
            filterItemView.setOnLongClickListener(this::showFilterHint);
        }
    }

    /**
     * Splits each capitalized remedy code into words and returns the distinct words, in HashSet
     * order, as search suggestions.
     */
    public static String[] collectRelatedNames(ArrayList<AnalyzerRemedy> remedyList, String langCode) {
        Set<String> relatedNamesSet = new HashSet<>();
        for (AnalyzerRemedy remedy: remedyList) {
            ArrayList<String> words = BookViewerActivity.splitWords(RepViewerListActivity.capitalizeWords(remedy.getCode()));
            relatedNamesSet.addAll(words);
        }
        return relatedNamesSet.toArray(new String[0]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Checked positions index filteredRemedies, so the selection is read before any branch
        // uses it.
        SparseBooleanArray checkedItems = analyzerList.getCheckedItemPositions();
        ArrayList<String> remedyNames = new ArrayList<>();
        ArrayList<String> codeList = new ArrayList<>();
        for (int i = 0; i < filteredRemedies.size(); i++) {
            if (checkedItems.get(i)) {
                AnalyzerRemedy analyzerRemedy = filteredRemedies.get(i);
                remedyNames.add(analyzerRemedy.getName().replace(stringTable.get(181), stringTable.get(366)));
                codeList.add(analyzerRemedy.getCode());
            }
        }
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_show_hide) {
            headerHidden = !headerHidden;
            item.setIcon(headerHidden ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
            animateBarVisibility(activity, container, headerHidden);
            return true;
        } else if (id == R.id.action_prescribe) {
            // Prescribing needs between one and five checked remedies; more than five shows an
            // explanatory dialog.
            if (remedyNames.size() < 1) {
                Toast.makeText(activity, stringTable.get(153), Toast.LENGTH_SHORT).show();
            } else if (remedyNames.size() > 5) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(stringTable.get(68));
                builder.setMessage(stringTable.get(373));
                builder.setPositiveButton(stringTable.get(94), null);
                builder.show();
            } else {
                showPrescribeDialog(activity, remedyNames, codeList);
            }
            return true;
        } else if (id == R.id.action_compare) {
            // Comparing needs exactly two checked remedies.
            if (remedyNames.size() != 2) {
                Toast.makeText(activity, stringTable.get(155), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(activity, CompareRemedyActivity.class);
                intent.putExtra(stringTable.get(38), bookName);
                intent.putExtra(stringTable.get(41), bookIndex);
                intent.putExtra(stringTable.get(77), remedyNames.get(0));
                intent.putExtra(stringTable.get(78), remedyNames.get(1));
                startWithAd(activity, intent);
            }
        } else if (id == R.id.action_relation) {
            // One checked remedy opens relations for that remedy alone, two open a pair, and any
            // other count shows a toast.
            if (remedyNames.size() == 1) {
                Intent intent = new Intent(activity, RemedyRelationActivity.class);
                intent.putExtra(stringTable.get(77), remedyNames.get(0).replace(stringTable.get(181), stringTable.get(366)));
                startWithAd(activity, intent);
            } else if (remedyNames.size() != 2) {
                Toast.makeText(activity, stringTable.get(156), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(activity, RemedyRelationActivity.class);
                intent.putExtra(stringTable.get(77), remedyNames.get(0).replace(stringTable.get(181), stringTable.get(366)));
                intent.putExtra(stringTable.get(78), remedyNames.get(1).replace(stringTable.get(181), stringTable.get(366)));
                startWithAd(activity, intent);
            }
        } else if (id == R.id.action_filter_remedies) {
                    showMiasmFilterDialog(activity);
        }
        else if (id == R.id.action_calculate_miasm) {
            showMiasmStatistics();
        }
        // Branches that do not return true fall through to the base class handler.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds one remedy's identity from the index asset, its section contents, and the frequency
     * and score totals that loadData accumulates.
     */
    public static class AnalyzerRemedy implements Comparable<AnalyzerRemedy> {
        /**
         * Number of selected rubrics listing this remedy's code; set in loadData.
         */
        private int frequency;
        /**
         * Sum of the scores this code received across the selected rubrics.
         */
        private int score;
        private String label;
        private String code;
        /**
         * Section name to first stored value, filled by loadRemedyIndex; only fields longer than 3
         * characters are present.
         */
        private HashMap<String, String> sections;
        private String name;

        AnalyzerRemedy(String name, String code, String label) {
            this.name = name;
            this.code = code;
            this.label = label;
        }

        @Override
        public int compareTo(AnalyzerRemedy o) {
            int diff = this.frequency - o.frequency;
            if (diff != 0) {
                return diff;
            }
            return this.score - o.score;
        }

        public int getFrequency() {
            return frequency;
        }

        public int getScore() {
            return score;
        }

        public String getLabel() {
            return label;
        }

        public String getCode() {
            return code;
        }

        void setFrequency(int frequency) {
            this.frequency = frequency;
        }

        void setScore(int score) {
            this.score = score;
        }

        HashMap<String, String> getSections() {
            return sections;
        }

        void setSections(HashMap<String, String> sections) {
            this.sections = sections;
        }

        public String getName() {
            return name;
        }

        void setName(String name) {
            this.name = name;
        }
    }
}
