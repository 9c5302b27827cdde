/*
 * Shows a searchable list of remedies parsed from an app asset, and lets the user tag each remedy
 * with options in two per-code sets, inventory and shortages, which are kept encrypted in
 * SharedPreferences. onCreate builds the views in code, starts a banner ad and runs loadData on a
 * background thread. loadData parses the remedies, loads both maps, builds the sorted display
 * lines and posts setupViews to the UI thread, which wires the search field so every edit calls
 * refreshList to filter the lines and rebuild the adapter. Tapping a row stores its position and
 * opens a context menu whose items show details, start other activities or edit either map through
 * list dialogs, and onPause writes both maps back.
 */
package app.garrevio.mirrorlite.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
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
import app.garrevio.mirrorlite.adapter.ExpandableAdapter;
import app.garrevio.mirrorlite.adapter.WordStockAdapter;
import app.garrevio.mirrorlite.storage.AesCipher;
import app.garrevio.mirrorlite.storage.AssetLoader;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Uses inherited members for its state: activity, langCode, prefs, contentFrame, progressBar,
 * startWithAd and stringTable. stringTable is read from static methods too, so it is static. Every
 * user-visible text, key and separator comes from stringTable by index, so the indices here must
 * stay in step with that table.
 */
public class RemediesActivity extends BaseActivity {
    /**
     * Builds code to AnalyzerRemedy from the asset lines. It returns an empty map when the asset
     * gives null. Reading stops at the first line that starts with the entry terminator.
     */
    protected static HashMap<String, AnalyzerActivity.AnalyzerRemedy> loadRemedies(Activity activity, String langCode) {
        HashMap<String, AnalyzerActivity.AnalyzerRemedy> rems = new HashMap<>();
        // The asset path is two table strings joined. The readLines result can be null, and in
        // that case the method returns the empty map.
        ArrayList<String> lines = AssetLoader.readLines(activity, stringTable.get(312) + stringTable.get(48), stringTable);
        if (lines != null) {
            // Column e of a record (e >= 2) is stored under sectionNames[e - 2], so this list must
            // have at least as many names as a record has columns past the second.
            String[] sectionNames = stringTable.get(332).split(stringTable.get(0));
            for (String line : lines) {
                // Records end at the first line that starts with the entry separator
                if (line.startsWith(stringTable.get(0))) {
                    break;
                }
                // The -1 limit keeps trailing empty fields, so field e still lines up with
                // property name sectionNames[e - 2] when later columns are blank.
                String[] fields = line.split(stringTable.get(57), -1);
                // The second column holds code and label split by the string at 180. A new code
                // reads codeAndLabel[1], so that column must contain the separator.
                String[] codeAndLabel = fields[1].split(stringTable.get(180));
                // A repeated code adds its name to the existing remedy's name, joined by the
                // string at 4. For example, records named A and B with the same code give the name
                // A, separator, B, and only A's sections are kept. Case 3 of onContextItemSelected
                // splits the name on the same string to get back both names.
                if (rems.containsKey(codeAndLabel[0])) {
                    AnalyzerActivity.AnalyzerRemedy remedy = rems.get(codeAndLabel[0]);
                    if (remedy != null) {
                        remedy.setName(remedy.getName() + stringTable.get(4) + fields[0]);
                        rems.put(codeAndLabel[0], remedy);
                    }
                    continue;
                } else {
                    AnalyzerActivity.AnalyzerRemedy remedy = new AnalyzerActivity.AnalyzerRemedy(fields[0], codeAndLabel[0], codeAndLabel[1]);
                    HashMap<String, String> sections = new HashMap<>();
                    // Each section column can hold two variants split by the string at 180. For
                    // the language at 49 the first part is taken. For other languages the second
                    // part is taken, or the whole column when it has no separator, so an unsplit
                    // column shows the same text in every language.
                    if (langCode.equals(stringTable.get(49))) {
                        for (int e = 2; e < fields.length; e++) {
                            // Columns of three characters or fewer count as empty, and no section
                            // key is stored for them.
                            if (fields[e].length() > 3) {
                                String[] parts = fields[e].split(stringTable.get(180));
                                sections.put(sectionNames[e - 2], parts[0]);
                            }
                        }
                    } else {
                        for (int e = 2; e < fields.length; e++) {
                            if (fields[e].length() > 3) {
                                String[] parts = fields[e].split(stringTable.get(180));
                                if (parts.length > 1) {
                                    sections.put(sectionNames[e - 2], parts[1]);
                                } else {
                                    sections.put(sectionNames[e - 2], fields[e]);
                                }
                            }
                        }
                    }
                    remedy.setSections(sections);
                    rems.put(codeAndLabel[0], remedy);
                }
            }
        }
        return rems;
    }

    /**
     * Builds the autocomplete word list. Each remedy contributes the words of its code key and of
     * either its code (language 49) or its label. A HashSet removes repeats, such as the code
     * added twice under language 49, so the array order is unspecified.
     */
    public static String[] collectSearchTerms(HashMap<String, AnalyzerActivity.AnalyzerRemedy> remedies, String langCode) {
        Set<String> names = new HashSet<>();
        for (String word : remedies.keySet()) {
            names.addAll(BookViewerActivity.splitWords(word));
            AnalyzerActivity.AnalyzerRemedy remedy = remedies.get(word);
            if (remedy != null) {
                names.addAll(BookViewerActivity.splitWords(langCode.equals(stringTable.get(49)) ? remedy.getCode() : remedy.getLabel()));
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * True when the search bar container is hidden. loadData reads it from prefs, and the
     * show/hide menu item flips it.
     */
    boolean collapsed;
    /**
     * Keyed by remedy code. This is the same code found in the second field of every display line.
     */
    HashMap<String, AnalyzerActivity.AnalyzerRemedy> remedies;
    WordStockAdapter adapter;
    MultiAutoCompleteTextView searchField;
    TextView counterView;
    ImageButton clearButton;
    ListView listView;
    RelativeLayout container;
    /**
     * One line per remedy, made of name, code and label joined by the string at 57, and sorted
     * once in loadData.
     */
    List<String> allLines;
    /**
     * The rows currently shown. refreshList refills this one list in place, and each new
     * WordStockAdapter receives it.
     */
    List<String> filteredLines;
    /**
     * Index into filteredLines of the last tapped row. onContextItemSelected uses it to find the
     * remedy.
     */
    int selectedPosition = 0;
    private AdView adView;
    private ArrayList<String> history;
    /**
     * Set in loadData and passed on to ReverseMMViewerActivity under key 38.
     */
    String source;
    /**
     * Maps remedy code to the set of option strings chosen for it. shortages uses the same shape,
     * and both are loaded in loadData and saved in onPause.
     */
    HashMap<String, Set<String>> inventory;
    HashMap<String, Set<String>> shortages;
    /**
     * relatedMap and descriptions stay null until first use. They are then loaded once on the UI
     * thread and reused.
     */
    HashMap<String, List<String>> relatedMap;
    HashMap<String, String> descriptions;

    private void addToInventory(final AnalyzerActivity.AnalyzerRemedy remedy, final String[] choices, final AlertDialog alertDialog, AdapterView<?> adapterView, View view, int which, long l) {
        // Creates the set on first use for a code and puts it into the map only when a new option
        // is added, so a code never gains an empty set here.
        Set<String> picked = inventory.get(remedy.getCode());
        if (picked == null)
            picked = new HashSet<>();

        // Adding an option that is already present shows a notice (493) and changes nothing. The
        // dialog closes either way.
        if (picked.contains(choices[which]))
            Toast.makeText(activity, stringTable.get(493), Toast.LENGTH_SHORT).show();
        else {
            picked.add(choices[which]);
            inventory.put(remedy.getCode(), picked);
            Toast.makeText(activity, stringTable.get(495), Toast.LENGTH_SHORT).show();
            // Refreshes the list so the row's inventory marker, drawn by WordStockAdapter from the
            // same map, shows at once.
            refreshList();
        }

        alertDialog.dismiss();
    }

    private void addToShortages(final AnalyzerActivity.AnalyzerRemedy remedy, final String[] choices, final AlertDialog alertDialog, AdapterView<?> adapterView, View view, int which, long l) {
        // Mirror of addToInventory for the shortages map, with its own notices, 494 for a repeat
        // and 496 for an add.
        Set<String> picked = shortages.get(remedy.getCode());
        if (picked == null)
            picked = new HashSet<>();

        if (picked.contains(choices[which]))
            Toast.makeText(activity, stringTable.get(494), Toast.LENGTH_SHORT).show();
        else {
            picked.add(choices[which]);
            shortages.put(remedy.getCode(), picked);
            Toast.makeText(activity, stringTable.get(496), Toast.LENGTH_SHORT).show();
            refreshList();
        }

        alertDialog.dismiss();
    }

    /**
     * Runs after the options menu is laid out, because the item views do not exist while
     * onCreateOptionsMenu is still running. Each long-click listener shows the item's title as a
     * toast, and any item whose view is not found is skipped.
     */
    private void attachMenuLongClicks() {
        View v = findViewById(R.id.action_show_inventory_list);
        if (v != null)
            v.setOnLongClickListener(this::onInventoryLongClick);
        v = findViewById(R.id.action_show_hide);
        if (v != null)
            v.setOnLongClickListener(this::onToggleLongClick);
        v = findViewById(R.id.action_show_shortage_list);
        if (v != null)
            v.setOnLongClickListener(this::onShortagesLongClick);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ids 0 to 9 are the ones given in onCreateContextMenu, so the two methods must be
        // changed together. true is returned for every item, including when no remedy matches the
        // code.
        int itemId = item.getItemId();
        // The row is taken from selectedPosition, set by onItemClick, not from menuInfo. The line
        // format is name, code, label joined by the field separator, so fields[1] is the code used as
        // the key into remedies.
        String line = filteredLines.get(selectedPosition);
        String[] fields = line.split(stringTable.get(57));
        AnalyzerActivity.AnalyzerRemedy remedy = remedies.get(fields[1]);
        if (remedy != null) {
            switch (itemId) {
                case 0:
                    showProperties(langCode, remedy);
                    break;
                case 1:
                    // Language 49 shows the grouped related sections, and other languages show the
                    // HTML description for the same code.
                    if (langCode.equals(stringTable.get(49)))
                        showSections(langCode, remedy);
                    else
                        showDescription(langCode, remedy);
                    break;
                case 2: {
                    Intent intent = new Intent(activity, SearchBookChaptersActivity.class);
                    // Passes the name with every occurrence of the string at 181 replaced by the
                    // string at 366.
                    intent.putExtra(stringTable.get(77), remedy.getName().replace(stringTable.get(181), stringTable.get(366)));
                    startWithAd(activity, intent);
                }
                break;
                case 3: {
                    // Splitting the name on the string at 4 gives back every name merged under
                    // this code by loadRemedies, so the viewer gets all of them.
                    ArrayList<String> vals = new ArrayList<>(Arrays.asList(remedy.getName().split(stringTable.get(4))));
                    Intent intent = new Intent(activity, ReverseMMViewerActivity.class);
                    intent.putExtra(stringTable.get(40), langCode.equals(stringTable.get(49)) ? remedy.getCode() : remedy.getLabel());
                    intent.putStringArrayListExtra(stringTable.get(77), vals);
                    intent.putExtra(stringTable.get(38), source);
                    intent.putExtra(stringTable.get(41), 0);
                    startWithAd(activity, intent);
                    break;
                }
                case 4:
                    showAddToInventoryDialog(remedy);
                    break;
                case 5:
                    showAddToShortagesDialog(remedy);
                    break;
                case 6:
                    showRemoveFromInventoryDialog(remedy);
                    break;
                case 7:
                    showRemoveFromShortagesDialog(remedy);
                    break;
                case 8:
                // Both cases go to showStockDetails, which uses itemId to choose between inventory
                // (8) and shortages (9).
                case 9:
                    showStockDetails(remedy, itemId, langCode);
                    break;
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The default locale and resource configuration are set to langCode before any view is
        // built, so texts resolved afterwards follow the chosen language.
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        // buildLayout assigns adView, so it must run before the ad calls below, which would
        // otherwise act on a null field.
        RelativeLayout relativeLayout = buildLayout(activity, stringTable);
        contentFrame.addView(relativeLayout);

        AdRequest ad = new AdRequest.Builder().build();
        adView.setAdUnitId(stringTable.get(639));
        adView.loadAd(ad);
        // The banner is built with visibility GONE and only shown once an ad has loaded, so a
        // failed load takes no space.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(android.view.View.VISIBLE);
                super.onAdLoaded();
            }
        });
        // Loading runs off the UI thread. Views are touched only from the title update and
        // setupViews, which loadData posts with runOnUiThread.
        Thread thread = new Thread(this::loadData);
        thread.start();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Each item's id equals its order, and both match the cases in onContextItemSelected.
        menu.add(0, 0, 0, stringTable.get(346));
        menu.add(0, 1, 1, stringTable.get(347));
        menu.add(0, 2, 2, stringTable.get(264));
        menu.add(0, 3, 3, stringTable.get(301));
        menu.add(0, 4, 4, stringTable.get(481));
        menu.add(0, 5, 5, stringTable.get(482));
        menu.add(0, 6, 6, stringTable.get(483));
        menu.add(0, 7, 7, stringTable.get(484));
        menu.add(0, 8, 8, stringTable.get(485));
        menu.add(0, 9, 9, stringTable.get(486));

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, R.id.action_show_hide, Menu.NONE, stringTable.get(276));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The icon reflects the current collapsed flag, and onOptionsItemSelected swaps it on each
        // toggle.
        item.setIcon(collapsed ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
        item = menu.add(Menu.NONE, R.id.action_show_inventory_list, 1, stringTable.get(505));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setIcon(R.drawable.ic_playlist_add_check_black_24dp);
        item = menu.add(Menu.NONE, R.id.action_show_shortage_list, 2, stringTable.get(506));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setIcon(R.drawable.ic_local_grocery_store_black_24dp);
        // The Handler post defers the long-click wiring until the menu views have been created.
        new Handler().post(this::attachMenuLongClicks);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_show_hide: {
                // Only the in-memory flag changes here. animateBarVisibility shows or hides the
                // search bar container to match.
                collapsed = !collapsed;
                item.setIcon(collapsed ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
                animateBarVisibility(activity, container, collapsed);
                return true;
            }
            case R.id.action_show_inventory_list: {
                // The second argument chooses the titles (507 or 508) and empty notices (509 or
                // 510) in showListDialog. 0 is for inventory and 1 for shortages.
                showListDialog(inventory, 0);
                return true;
            }
            case R.id.action_show_shortage_list: {
                showListDialog(shortages, 1);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both maps and the current search term are saved on every pause once the background load has
     * set them, so changes made in dialogs persist without an explicit save.
     */
    @Override
    protected void onPause() {
        if (inventory != null)
            saveSetMap(prefs, MainActivity.getKey(stringTable.get(350)), inventory);
        if (shortages != null)
            saveSetMap(prefs, MainActivity.getKey(stringTable.get(351)), shortages);
        if (searchField != null) {
            String term = searchField.getText().toString();
            // The current search term is added to the history on every pause, using the history
            // list loaded in onResume.
            RepViewerListActivity.saveSearchHistory(term, history, activity);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each resume, so onClearClick and onPause work with the stored history.
        history = RepViewerListActivity.loadSearchHistory(activity);
    }

    /**
     * Builds the view tree in code. The banner sits at the top, the search bar container
     * (R.id.container, GONE at first) sits below it, and the list sits below the container.
     * setupViews finds these views by the ids set here, so the ids must match.
     */
    protected RelativeLayout buildLayout(Context context, ArrayList<String> stringTable) {
        float density = context.getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams relativeParams;
        RelativeLayout relativeLayout = new RelativeLayout(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Converts dp to pixels, rounding to nearest. For example, 10 dp at density 2.0 gives
        // 20.5, which truncates to 20 px.
        int m = (int) (10 * density + 0.5f);
        relativeLayout.setPadding(m, m, m, m);
        relativeLayout.setLayoutParams(lp);
        adView = new AdView(context);
        relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adView.setId(R.id.mAdView);
        adView.setAdSize(AdSize.BANNER);
        adView.setVisibility(android.view.View.GONE);
        relativeLayout.addView(adView);
        adView.setLayoutParams(relativeParams);
        // Search bar container holding the search field, clear button, search button and counter
        RelativeLayout searchBar = new RelativeLayout(context);
        relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.BELOW, R.id.mAdView);
        searchBar.setId(R.id.container);
        searchBar.setVisibility(View.GONE);
        relativeLayout.addView(searchBar);
        searchBar.setLayoutParams(relativeParams);
        MultiAutoCompleteTextView textView = new AppCompatMultiAutoCompleteTextView(context);
        relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textView.setId(R.id.et_search);
        textView.setEms(10);
        textView.setHint(stringTable.get(63));
        textView.setRawInputType(InputType.TYPE_CLASS_TEXT);
        textView.setMaxLines(1);
        // 15 dp top and bottom padding. The 40 dp right padding keeps the text clear of the button
        // aligned to the parent end in left-to-right layouts.
        int v = (int) (15 * density + 0.5f);
        int n = (int) (40 * density + 0.5f);
        textView.setPadding(m, v, n, v);
        searchBar.addView(textView);
        textView.setLayoutParams(relativeParams);
        // This button starts with the history icon. The TextWatcher in setupViews switches it to
        // the clear icon whenever the field has text, and onClearClick acts by the same test.
        ImageButton cancel = new AppCompatImageButton(context);
        relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        cancel.setId(R.id.ib_clear);
        relativeParams.addRule(RelativeLayout.ALIGN_TOP, R.id.et_search);
        relativeParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.et_search);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        cancel.setBackgroundColor(Color.TRANSPARENT);
        cancel.setContentDescription(stringTable.get(64));
        cancel.setPadding(m, m, m, m);
        cancel.setImageResource(R.drawable.ic_history_black_24dp);
        searchBar.addView(cancel);
        cancel.setLayoutParams(relativeParams);
        // The search button is added but kept GONE. The counter is placed relative to its id.
        Button button = new androidx.appcompat.widget.AppCompatButton(context);
        relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        relativeParams.addRule(RelativeLayout.BELOW, R.id.et_search);
        button.setText(stringTable.get(65));
        button.setId(R.id.btn_search);
        button.setVisibility(android.view.View.GONE);
        searchBar.addView(button);
        button.setLayoutParams(relativeParams);
        TextView textView1 = new AppCompatTextView(context);
        relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        relativeParams.addRule(RelativeLayout.BELOW, R.id.btn_search);
        textView1.setId(R.id.tv_counter);
        searchBar.addView(textView1);
        textView1.setLayoutParams(relativeParams);
        // Fast scroll, with the scrollbar on the left.
        ListView listView = new ListView(context);
        relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        listView.setId(R.id.symtoms);
        listView.setFastScrollEnabled(true);
        listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        relativeParams.addRule(RelativeLayout.BELOW, R.id.container);
        relativeLayout.addView(listView);
        listView.setLayoutParams(relativeParams);
        return relativeLayout;
    }

    private void loadData() {
        // Runs on the background thread, so the title is set from the extra under key 40 through
        // runOnUiThread.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            runOnUiThread(() -> setTitle(bundle.getString(stringTable.get(40))));
        }
        source = stringTable.get(201);
        // remedies must be filled before the loop below builds allLines from its values.
        remedies = loadRemedies(activity, langCode);
        inventory = loadSetMap(prefs, MainActivity.getKey(stringTable.get(350)));
        shortages = loadSetMap(prefs, MainActivity.getKey(stringTable.get(351)));
        allLines = new ArrayList<>();
        for (AnalyzerActivity.AnalyzerRemedy remedy : remedies.values()) {
            // The name comes first in each line, so sorting orders rows by name.
            // onContextItemSelected reads the second field back as the code.
            allLines.add(remedy.getName() + stringTable.get(57) + remedy.getCode() + stringTable.get(57) + remedy.getLabel());
        }
        Collections.sort(allLines);
        // Starts empty. setupViews fills it through refreshList.
        filteredLines = new ArrayList<>();
        collapsed = prefs.getBoolean(MainActivity.getKey(stringTable.get(86)), false);
        // Posted last, so every field setupViews and refreshList read is already assigned.
        runOnUiThread(this::setupViews);
    }

    private boolean onInventoryLongClick(View view) {
        Toast.makeText(activity, stringTable.get(505), Toast.LENGTH_SHORT).show();
        return true;
    }

    private void onClearClick(View view) {
        // With text present, the term is saved to history and the field is reset to the string at
        // 366, which refreshList treats as no filter. The TextWatcher then refreshes the list.
        // With an empty field, the history dialog is shown instead.
        String filter = searchField.getText().toString();
        if (filter.length() > 0) {
            RepViewerListActivity.saveSearchHistory(filter, history, activity);
            searchField.setText(stringTable.get(366));
        } else {
            RepViewerListActivity.showSearchHistoryDialog(activity, searchField, history);
        }
    }

    private void onItemClick(AdapterView<?> adapterView, View view, int which, long l) {
        // The position must be stored before the menu opens, because onContextItemSelected reads
        // it and not the menu info. Long clicks on the list are consumed in setupViews, so this
        // tap is the only way to open the menu.
        selectedPosition = which;
        activity.openContextMenu(listView);
    }

    private boolean onShortagesLongClick(View view) {
        Toast.makeText(activity, stringTable.get(506), Toast.LENGTH_SHORT).show();
        return true;
    }

    private boolean onToggleLongClick(View view) {
        Toast.makeText(activity, stringTable.get(276), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Requires setupViews to have run, since it uses searchField, counterView and listView. It
     * runs on every text change and after each map edit.
     */
    private void refreshList() {
        String term = searchField.getText().toString().trim();
        filteredLines.clear();
        if (!term.equals(stringTable.get(366))) {
            // A line matches only when it contains every search word
            String[] words = term.split(stringTable.get(368));
            for (int e = 0; e < allLines.size(); e++) {
                boolean add = true;
                for (String s : words) {
                    if (!allLines.get(e).contains(s)) {
                        add = false;
                        break;
                    }
                }
                if (add)
                    filteredLines.add(allLines.get(e));
            }
        } else {
            filteredLines.addAll(allLines);
        }
        Collections.sort(filteredLines);
        // The count of matching rows goes into the format string at 246.
        counterView.setText(String.format(stringTable.get(246), filteredLines.size()));
        // The first visible position is read before the adapter is replaced, so restoreScroll can
        // return the user near the same row.
        int which = listView.getFirstVisiblePosition();
        adapter = new WordStockAdapter(activity, filteredLines, inventory, shortages, stringTable, langCode);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Registered on every refresh. onItemClick opens this menu on each tap.
        registerForContextMenu(listView);
        restoreScroll(which);
    }

    /**
     * picked is the live set from inventory, so removal edits the stored set. When it becomes empty,
     * the code is removed and the list is refreshed so the row drops its marker.
     */
    private void removeFromInventory(final Set<String> picked, final ArrayList<String> vals, final AnalyzerActivity.AnalyzerRemedy remedy, final AlertDialog alertDialog, AdapterView<?> adapterView, View view, int which, long l) {
        // vals is the dialog's snapshot of the set, so which indexes the row the user tapped.
        picked.remove(vals.get(which));
        if (picked.size() == 0) {
            inventory.remove(remedy.getCode());
            refreshList();
        } else {
            // picked is already the stored set, so this put leaves the map pointing at the same
            // object.
            inventory.put(remedy.getCode(), picked);
        }

        Toast.makeText(activity, stringTable.get(501), Toast.LENGTH_SHORT).show();
        alertDialog.dismiss();
    }

    private void removeFromShortages(final Set<String> picked, final ArrayList<String> vals, final AnalyzerActivity.AnalyzerRemedy remedy, final AlertDialog alertDialog, AdapterView<?> adapterView, View view, int which, long l) {
        // Mirror of removeFromInventory for shortages. An emptied set removes the code and
        // refreshes the list.
        picked.remove(vals.get(which));
        if (picked.size() == 0) {
            shortages.remove(remedy.getCode());
            refreshList();
        } else {
            shortages.put(remedy.getCode(), picked);
        }

        Toast.makeText(activity, stringTable.get(502), Toast.LENGTH_SHORT).show();
        alertDialog.dismiss();
    }

    private void restoreScroll(int which) {
        // The first child's top, minus the list's top padding, gives the pixel offset of the first
        // visible row. With no child, the row is placed at offset 0.
        View v = listView.getChildAt(0);
        int top;
        if (v != null)
            top = v.getTop() - listView.getPaddingTop();
        else
            top = 0;
        listView.setSelectionFromTop(which, top);
    }

    // Stores the map encrypted under the given preference key
    private static void saveSetMap(SharedPreferences sp, String key, HashMap<String, Set<String>> map) {
        // Each code is written, then the string at 180, then each value followed by the string at
        // 4, then the entry terminator at 0. For example, code X with values a and b gives X,
        // sep180, a, sep4, b, sep4, terminator, with values in HashSet order.
        SharedPreferences.Editor ed = sp.edit();

        StringBuilder val = new StringBuilder();
        for (String name : map.keySet()) {
            Set<String> values = map.get(name);
            // Null sets are skipped. An empty set writes only its code and separator, which
            // loadSetMap drops on reload.
            if (values != null) {
                val.append(name).append(stringTable.get(180));
                for (String value : values) {
                    val.append(value).append(stringTable.get(4));
                }
                val.append(stringTable.get(0));
            }
        }
        // The whole serialized text is encrypted with AesCipher and stored under key. apply writes
        // asynchronously.
        ed.putString(key, AesCipher.encrypt(LMA.getPass(), val.toString().toCharArray()).getData());
        ed.apply();
    }

    private static HashMap<String, Set<String>> loadSetMap(SharedPreferences sp, String key) {
        HashMap<String, Set<String>> data = new HashMap<>();
        String val = sp.getString(key, null);
        // A missing value, or one of three characters or fewer, gives an empty map. So does a
        // decrypt whose data is null.
        if ((val != null) && (val.length() > 3)) {
            val = AesCipher.decrypt(LMA.getPass(), val).getData();
            if (val != null) {
                String[] entries = val.split(stringTable.get(0));
                for (String entry : entries) {
                    // An entry with nothing after the code separator splits into one part and is
                    // skipped. If a code repeats, the later entry replaces the earlier.
                    String[] parts = entry.split(stringTable.get(180));
                    if (parts.length > 1) {
                        // String.split drops trailing empty strings, so the separator after the
                        // last value adds no empty value.
                        Set<String> values = new HashSet<>(Arrays.asList(parts[1].split(stringTable.get(4))));
                        data.put(parts[0], values);
                    }
                }
            }
        }
        return data;
    }

    /**
     * Runs on the UI thread once loadData has filled the data. The views must be looked up before
     * refreshList, which uses them.
     */
    private void setupViews() {
        container = findViewById(R.id.container);
        searchField = findViewById(R.id.et_search);
        clearButton = findViewById(R.id.ib_clear);
        listView = findViewById(R.id.symtoms);
        counterView = findViewById(R.id.tv_counter);
        progressBar.setVisibility(android.view.View.GONE);
        // The container is shown here so the list can fill, and then set to match collapsed at the
        // end.
        container.setVisibility(android.view.View.VISIBLE);
        refreshList();
        // The suggestion words come from all remedies, not from the filtered rows.
        String[] searchTerms = collectSearchTerms(remedies, langCode);
        RepViewerListActivity.setSearchSuggestions(searchField, searchTerms, activity);
        clearButton.setOnClickListener(this::onClearClick);
        searchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each change swaps the button icon between clear and history and refilters. This
            // includes the change made by setText in onClearClick.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchField.getText().toString().length() > 0)
                    clearButton.setImageResource(R.drawable.ic_clear_black_24dp);
                else
                    clearButton.setImageResource(R.drawable.ic_history_black_24dp);
                refreshList();
            }
        });
        listView.setOnItemClickListener(this::onItemClick);
        // Returning true consumes long clicks, so they open no menu.
        listView.setOnItemLongClickListener((adapterView, view, i, l) -> true);
        if (collapsed)
            container.setVisibility(View.GONE);
        else
            container.setVisibility(View.VISIBLE);
    }

    private void showAddToInventoryDialog(AnalyzerActivity.AnalyzerRemedy remedy) {
        // The options come from the string at 348 split on the string at 4. The same list is
        // offered for shortages.
        final String[] choices = stringTable.get(348).split(stringTable.get(4));
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
        alertDialogBuilder.setTitle(stringTable.get(349));
        ListView listView = new ListView(activity);
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, choices));
        alertDialogBuilder.setView(listView);
        alertDialogBuilder.setNegativeButton(stringTable.get(363), null);
        // The dialog is created before the row listener is set, so the lambda can pass it on to be
        // dismissed.
        final AlertDialog ad = alertDialogBuilder.create();
        listView.setOnItemClickListener((adapterView, view, which, l) -> {
            addToInventory(remedy, choices, ad, adapterView, view, which, l);
        });

        AnalyzerActivity.styleDialog(activity, ad);
        ad.show();
    }

    private void showAddToShortagesDialog(AnalyzerActivity.AnalyzerRemedy remedy) {
        // Mirror of showAddToInventoryDialog. The chosen option goes to addToShortages.
        final String[] choices = stringTable.get(348).split(stringTable.get(4));
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
        alertDialogBuilder.setTitle(stringTable.get(349));
        ListView listView = new ListView(activity);
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, choices));
        alertDialogBuilder.setView(listView);
        alertDialogBuilder.setNegativeButton(stringTable.get(363), null);
        final AlertDialog ad = alertDialogBuilder.create();
        listView.setOnItemClickListener((adapterView, view, which, l) -> {
            addToShortages(remedy, choices, ad, adapterView, view, which, l);
        });

        AnalyzerActivity.styleDialog(activity, ad);
        ad.show();
    }

    private void showDescription(String langCode, final AnalyzerActivity.AnalyzerRemedy remedy) {
        // Loaded on first use from AnalyzerActivity and kept for later calls. The lookup is by
        // remedy code.
        if (descriptions == null)
            descriptions = AnalyzerActivity.loadDescriptions(activity, langCode);
        String info = descriptions.get(remedy.getCode());
        if (info != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
            // The description text is rendered as HTML. The title is the code for language 49 and
            // the label otherwise, as in every detail dialog here.
            alertDialogBuilder.setMessage(Html.fromHtml(info));
            alertDialogBuilder.setPositiveButton(stringTable.get(94), null);
            alertDialogBuilder.setTitle(langCode.equals(stringTable.get(49)) ? remedy.getCode() : remedy.getLabel());
            Dialog dialog = alertDialogBuilder.create();
            AnalyzerActivity.styleDialog(activity, dialog);
            dialog.show();
        } else {
            Toast.makeText(activity, stringTable.get(504), Toast.LENGTH_SHORT).show();
        }
    }

    private void showListDialog(HashMap<String, Set<String>> list, int index) {
        StringBuilder message = new StringBuilder();
        // Each code becomes a block of the string at 243, the code, the string at 369, each value
        // followed by the string at 4, and the string at 228. The block is then rendered as HTML.
        for (String code : list.keySet()) {
            message.append(stringTable.get(243)).append(code).append(stringTable.get(369));
            Set<String> props = list.get(code);
            if (props != null) {
                for (String prop : props) {
                    message.append(prop).append(stringTable.get(4));
                }
                message.append(stringTable.get(228));
            }
        }

        String info = message.toString();
        // A message of three characters or fewer counts as empty, and a toast is shown in place of
        // the dialog.
        if (info.length() > 3) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
            alertDialogBuilder.setMessage(Html.fromHtml(info));
            alertDialogBuilder.setPositiveButton(stringTable.get(94), null);
            alertDialogBuilder.setTitle(stringTable.get((index == 0) ? 507 : 508));
            Dialog dialog = alertDialogBuilder.create();
            AnalyzerActivity.styleDialog(activity, dialog);
            dialog.show();
        } else
            Toast.makeText(activity, stringTable.get((index == 0) ? 509 : 510), Toast.LENGTH_SHORT).show();
    }

    private void showRemoveFromInventoryDialog(AnalyzerActivity.AnalyzerRemedy remedy) {
        // A missing set shows notice 497 and an empty set shows 499. Only a non-empty set opens
        // the dialog.
        final Set<String> data = inventory.get(remedy.getCode());
        if (data == null)
            Toast.makeText(activity, stringTable.get(497), Toast.LENGTH_SHORT).show();
        else if (data.size() == 0)
            Toast.makeText(activity, stringTable.get(499), Toast.LENGTH_SHORT).show();
        else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
            alertDialogBuilder.setTitle(stringTable.get(349));
            ListView listView = new ListView(activity);
            // Copies the set to a list so dialog rows have fixed positions. The live set data is
            // passed on, so a removal edits the stored map.
            final ArrayList<String> vals = new ArrayList<>(data);
            listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, vals));
            alertDialogBuilder.setView(listView);
            alertDialogBuilder.setNegativeButton(stringTable.get(363), null);
            final AlertDialog ad = alertDialogBuilder.create();
            listView.setOnItemClickListener((adapterView, view, which, l) -> removeFromInventory(data, vals, remedy, ad, adapterView, view, which, l));

            AnalyzerActivity.styleDialog(activity, ad);
            ad.show();
        }
    }

    private void showRemoveFromShortagesDialog(AnalyzerActivity.AnalyzerRemedy remedy) {
        // Mirror of showRemoveFromInventoryDialog for shortages, with notices 498 and 500.
        final Set<String> data = shortages.get(remedy.getCode());
        if (data == null)
            Toast.makeText(activity, stringTable.get(498), Toast.LENGTH_SHORT).show();
        else if (data.size() == 0)
            Toast.makeText(activity, stringTable.get(500), Toast.LENGTH_SHORT).show();
        else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
            alertDialogBuilder.setTitle(stringTable.get(349));
            ListView listView = new ListView(activity);
            final ArrayList<String> vals = new ArrayList<>(data);
            listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, vals));
            alertDialogBuilder.setView(listView);
            alertDialogBuilder.setNegativeButton(stringTable.get(363), null);
            final AlertDialog ad = alertDialogBuilder.create();
            listView.setOnItemClickListener((adapterView, view, which, l) -> removeFromShortages(data, vals, remedy, ad, adapterView, view, which, l));

            AnalyzerActivity.styleDialog(activity, ad);
            ad.show();
        }
    }

    private void showProperties(String langCode, final AnalyzerActivity.AnalyzerRemedy remedy) {
        StringBuilder message = new StringBuilder();
        HashMap<String, String> sections = remedy.getSections();
        // Walks the section names from the string at 332 in order, so the dialog follows the
        // asset's column order and not the HashMap order. Names with no stored value are skipped.
        String[] propertyKeys = stringTable.get(332).split(stringTable.get(0));
        for (String key : propertyKeys) {
            if (sections.containsKey(key)) {
                String val = sections.get(key);
                if (val != null) {
                    message.append(stringTable.get(243)).append(key).append(stringTable.get(369)).append(val).append(stringTable.get(228));
                }
            }
        }

        String info = message.toString();
        // A message of ten characters or fewer counts as empty and shows notice 503.
        if (info.length() > 10) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
            alertDialogBuilder.setMessage(Html.fromHtml(info));
            alertDialogBuilder.setPositiveButton(stringTable.get(94), null);
            alertDialogBuilder.setTitle(langCode.equals(stringTable.get(49)) ? remedy.getCode() : remedy.getLabel());
            Dialog dialog = alertDialogBuilder.create();
            AnalyzerActivity.styleDialog(activity, dialog);
            dialog.show();
        } else
            Toast.makeText(activity, stringTable.get(503), Toast.LENGTH_SHORT).show();
    }

    private void showSections(String langCode, final AnalyzerActivity.AnalyzerRemedy remedy) {
        // Loaded once from AnalyzerActivity on first use. A code with no entry shows notice 504.
        if (relatedMap == null)
            relatedMap = AnalyzerActivity.loadRelatedMap(activity, langCode);
        List<String> related = relatedMap.get(remedy.getCode());
        if (related != null) {
            // Group lines into headers and the child lines that follow each header
            ArrayList<String> headers = new ArrayList<>();
            HashMap<String, List<String>> childrenByHeader = new HashMap<>();
            String lastKey = null;
            ArrayList<String> children = new ArrayList<>();
            for (String line : related) {
                // A line starting with the string at 370 is a child, and its first two characters
                // are dropped. Any other line is a header, and its first character is dropped. For
                // example, H1, c1, c2, H2, c3 gives headers H1 and H2, where H1 has c1 and c2 and
                // H2 has c3.
                if (line.startsWith(stringTable.get(370)))
                    children.add(line.substring(2));
                else {
                    // A header is stored only when the next header starts, so the last one is
                    // stored after the loop. Child lines before the first header are discarded
                    // when that header resets the list.
                    if (lastKey != null) {
                        childrenByHeader.put(lastKey, children);
                        headers.add(lastKey);
                    }
                    lastKey = line.substring(1);
                    children = new ArrayList<>();
                }
            }
            childrenByHeader.put(lastKey, children);
            headers.add(lastKey);

            Resources r = getResources();
            float density = r.getDisplayMetrics().density;
            ExpandableListView elv = new ExpandableListView(activity);
            elv.setBackgroundColor(getResources().getColor(R.color.colorBack));
            elv.setChildDivider(getResources().getDrawable(android.R.color.transparent));
            elv.setDividerHeight(0);
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Margins of 5 dp on the sides and 10 dp at top and bottom, rounded as in buildLayout.
            int m = (int) (5 * density + 0.5f);
            int n = (int) (10 * density + 0.5f);
            layoutParams.setMargins(m, n, m, n);
            elv.setLayoutParams(layoutParams);
            elv.setAdapter(new ExpandableAdapter(this, headers, childrenByHeader));

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
            alertDialogBuilder.setView(elv);
            alertDialogBuilder.setPositiveButton(stringTable.get(94), null);
            alertDialogBuilder.setTitle(langCode.equals(stringTable.get(49)) ? remedy.getCode() : remedy.getLabel());
            Dialog dialog = alertDialogBuilder.create();
            AnalyzerActivity.styleDialog(activity, dialog);
            dialog.show();
        } else {
            Toast.makeText(activity, stringTable.get(504), Toast.LENGTH_SHORT).show();
        }
    }

    private void showStockDetails(AnalyzerActivity.AnalyzerRemedy remedy, int itemId, String langCode) {
        // Only 8 and 9 are passed in. Each case returns early with a toast when the set is missing
        // or empty, so info is set before the dialog is built.
        String info = null;
        switch (itemId) {
            case 8: {
                Set<String> picked = inventory.get(remedy.getCode());
                if (picked == null) {
                    Toast.makeText(activity, stringTable.get(487), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (picked.size() == 0) {
                    Toast.makeText(activity, stringTable.get(489), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The prefix at 491 (or 492 for shortages) is followed by each value and the
                // string at 4.
                StringBuilder message = new StringBuilder(stringTable.get(491));
                for (String s : picked) {
                    message.append(s).append(stringTable.get(4));
                }
                // Drop the trailing separator
                info = message.toString().substring(0, message.length() - 2);
            }
            break;
            case 9: {
                Set<String> picked = shortages.get(remedy.getCode());
                if (picked == null) {
                    Toast.makeText(activity, stringTable.get(488), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (picked.size() == 0) {
                    Toast.makeText(activity, stringTable.get(490), Toast.LENGTH_SHORT).show();
                    return;
                }
                StringBuilder message = new StringBuilder(stringTable.get(492));
                for (String s : picked) {
                    message.append(s).append(stringTable.get(4));
                }
                info = message.toString().substring(0, message.length() - 2);
            }
            break;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
        alertDialogBuilder.setTitle(langCode.equals(stringTable.get(49)) ? remedy.getCode() : remedy.getLabel());
        // Plain text, unlike the HTML messages in the other detail dialogs.
        alertDialogBuilder.setMessage(info);
        alertDialogBuilder.setPositiveButton(stringTable.get(94), null);
        Dialog dialog = alertDialogBuilder.create();
        AnalyzerActivity.styleDialog(activity, dialog);
        dialog.show();
    }
}
