/*
 * Shows a searchable list of entries for one category, read from a zipped asset and matched
 * against a remedy index. onCreate builds the view tree in code, starts the banner ad, and runs
 * loadSymptoms on a new thread. That thread fills symptomMap, nameToSymptom and allNames, then
 * posts initViews to the UI thread. Each edit of the search field reruns filterSymptoms, which
 * replaces shownNames and the list adapter together. Tapping a row collects the names of all index
 * entries that share the row's code and opens ReverseMMViewerActivity. Search history is read in
 * onResume and saved in onPause and by the clear button.
 */
package app.garrevio.mirrorlite.activity;

import android.app.Activity;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.activity.AnalyzerActivity.AnalyzerRemedy;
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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ReverseMMRemsActivity extends BaseActivity {
    private AdView adView;
    /**
     * Taken from the launching intent in loadSymptoms. It names the asset folder and file, and is
     * passed on to the viewer.
     */
    String category;
    RelativeLayout container;
    MultiAutoCompleteTextView searchField;
    ImageButton clearButton;
    TextView counterView;
    ListView symptomList;
    /**
     * Read from prefs in initViews and flipped by the menu item. onCreateOptionsMenu uses it to
     * pick the icon.
     */
    boolean listHidden;
    /**
     * Null until the first onResume. onResume reloads it each time the activity comes back.
     */
    private ArrayList<String> history;

    /**
     * Splits each string with BookViewerActivity.splitWords and merges the pieces into a HashSet,
     * so each word appears once and the array order is not defined. An empty list gives an empty
     * array.
     */
    public static String[] collectWords(List<String> list) {
        Set<String> set = new HashSet<>();
        for (String s : list) {
            set.addAll(BookViewerActivity.splitWords(s));
        }
        return set.toArray(new String[0]);
    }

    /**
     * With text in the field, it saves that text to history and then replaces it with table entry
     * 366. filterSymptoms treats that value as no query, and the TextWatcher refilters because the
     * text changed. With an empty field, it opens the history dialog instead.
     */
    private void onClearClicked(View view) {
        String query = this.searchField.getText().toString();
        if (query.length() > 0) {
            RepViewerListActivity.saveSearchHistory(query, this.history, this.activity);
            this.searchField.setText(stringTable.get(366));
            return;
        }
        RepViewerListActivity.showSearchHistoryDialog(this.activity, this.searchField, this.history);
    }

    private void onSymptomClicked(AdapterView adapterView, View view, int position, long id) {
        // The position indexes shownNames. The two stay in step because filterSymptoms replaces the
        // adapter every time it reassigns shownNames.
        AnalyzerRemedy remedy = this.nameToSymptom.get(this.shownNames.get(position));
        // Display names come from the same entries that filled nameToSymptom, so a lookup normally
        // hits. A miss does nothing.
        if (remedy != null) {
            String code = remedy.getCode();
            ArrayList<String> names = new ArrayList<>();
            // Walks every value of the full index on each tap, keeping the entries whose code
            // equals the tapped one. Each kept name is lowercased and has table entry 181 replaced
            // by entry 366.
            for (AnalyzerRemedy entry : this.symptomMap.values()) {
                if (entry.getCode().equals(code)) {
                    names.add(entry.getName().toLowerCase().replace(stringTable.get(181), stringTable.get(366)));
                }
            }
            // The viewer gets the collected names, the category, the tapped display name and a 0
            // under four table keys. startWithAd launches it.
            Intent intent = new Intent(this, ReverseMMViewerActivity.class);
            intent.putStringArrayListExtra(stringTable.get(77), names);
            intent.putExtra(stringTable.get(38), this.category);
            intent.putExtra(stringTable.get(40), this.shownNames.get(position));
            intent.putExtra(stringTable.get(41), 0);
            BaseActivity.startWithAd(this.activity, intent);
        }
    }

    /**
     * Shows the menu item's own title text. Returning true consumes the long-click.
     */
    private boolean onShowHideLongClick(View view) {
        Toast.makeText(this.activity, stringTable.get(276), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * shownNames is what the list shows. allNames holds every loaded display name in load order,
     * and repeats are kept.
     */
    List<String> shownNames;
    List<String> allNames;
    /**
     * symptomMap is the full index from loadRemedyIndex. nameToSymptom maps each display name to
     * its entry and keeps one entry per name.
     */
    HashMap<String, AnalyzerRemedy> symptomMap;
    HashMap<String, AnalyzerRemedy> nameToSymptom;

    /**
     * Runs on the background thread started in onCreate. Every view change goes through
     * runOnUiThread.
     */
    private void loadSymptoms() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.category = extras.getString(stringTable.get(38));
            runOnUiThread(() -> setTitle(extras.getString(stringTable.get(40))));
        }
        symptomMap = AnalyzerActivity.loadRemedyIndex(activity, langCode);
        shownNames = new ArrayList<>();
        nameToSymptom = loadSymptomsFromZip(activity, category, langCode, symptomMap);
        // shownNames now refers to the same list object as allNames. filterSymptoms assigns new
        // lists and never edits one in place, so allNames stays whole.
        shownNames = allNames;
        // The word list is built here, off the UI thread, before initViews is posted.
        final String[] words = collectWords(shownNames);
        runOnUiThread(() -> initViews(words));
    }

    /**
     * The item's view exists only after the menu has been laid out. If it is still missing, no
     * listener is attached.
     */
    private void setupShowHideLongClick() {
        View showHideView = findViewById(R.id.action_show_hide);
        if (showHideView != null) {
            showHideView.setOnLongClickListener(view -> onShowHideLongClick(view));
        }
    }

    /**
     * After trimming, a query equal to table entry 366 shows every name. Any other query is split
     * on entry 368, and a name stays only if it contains every token, with case kept. For example,
     * tokens "ab" and "cd" keep "abxcd" and drop "abx".
     */
    private void filterSymptoms() {
        String query = searchField.getText().toString().trim();
        if (!query.equals(stringTable.get(366))) {
            String[] tokens = query.split(stringTable.get(368));
            shownNames = new ArrayList<>();
            for (int i = 0; i < allNames.size(); i++) {
                boolean matches = true;
                for (String token : tokens) {
                    // One missing token leaves matches false for good. The remaining tokens are
                    // still checked.
                    if (!allNames.get(i).contains(token)) {
                        matches = false;
                    }
                }
                if (matches) {
                    shownNames.add(allNames.get(i));
                }
            }
        } else {
            shownNames = allNames;
        }
        // Updates the counter and swaps in a fresh adapter over shownNames. This keeps list
        // positions aligned with shownNames for onSymptomClicked.
        counterView.setText(String.format(stringTable.get(246), shownNames.size()));
        symptomList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, shownNames));
    }

    /**
     * Runs once, on the UI thread, after loading. It finds the views by the ids set in
     * buildLayout, hides the progress bar, and fills the list and counter through a first
     * filterSymptoms call.
     */
    private void initViews(String[] words) {
        container = findViewById(R.id.container);
        searchField = findViewById(R.id.et_search);
        clearButton = findViewById(R.id.ib_clear);
        symptomList = findViewById(R.id.symtoms);
        counterView = findViewById(R.id.tv_counter);
        progressBar.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
        filterSymptoms();
        RepViewerListActivity.setSearchSuggestions(searchField, words, activity);
        clearButton.setOnClickListener(view -> onClearClicked(view));
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (searchField.getText().toString().length() > 0) {
                    clearButton.setImageResource(R.drawable.ic_clear_black_24dp);
                } else {
                    clearButton.setImageResource(R.drawable.ic_history_black_24dp);
                }
                filterSymptoms();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        symptomList.setOnItemClickListener((adapterView, view, position, id) -> onSymptomClicked(adapterView, view, position, id));
        // The stored flag can hide the container again right after it was shown above.
        listHidden = prefs.getBoolean(MainActivity.getKey(stringTable.get(86)), false);
        if (listHidden) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps display name to entry for every line, in every zip file, that is a key of remedyIndex;
     * lines with no match are dropped. allNames is reset and refilled in file and line order. A
     * repeated name is added to allNames each time, but the map keeps only its last entry. A
     * missing asset yields an empty map and an empty allNames. lang must not be null.
     */
    HashMap<String, AnalyzerRemedy> loadSymptomsFromZip(Activity activity, String category, String lang, HashMap<String, AnalyzerRemedy> remedyIndex) {
        allNames = new ArrayList();
        HashMap<String, AnalyzerRemedy> byName = new HashMap<>();
        // Builds the asset path from the category, used twice, plus two table entries. A null
        // result leaves both collections empty.
        byte[] data = AssetLoader.readBytes(activity, category + File.separator + category + stringTable.get(520) + stringTable.get(48), stringTable);
        if (data != null) {
            ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(data));
            try {
                // Each file entry lists one lookup key per line; the language decides which field becomes the shown name
                for (ZipEntry nextEntry = zipInputStream.getNextEntry(); nextEntry != null; nextEntry = zipInputStream.getNextEntry()) {
                    if (!nextEntry.isDirectory()) {
                        // Reading until null stops at the end of the current entry, and
                        // getNextEntry then moves to the next one. The reader is not closed, so
                        // the zip stream stays open for later entries.
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(zipInputStream, StandardCharsets.UTF_8));
                        // For the language equal to table entry 49, the entry's code is the
                        // display name. For every other language, its label is.
                        if (lang.equals(stringTable.get(49))) {
                            for (String readLine = bufferedReader.readLine(); readLine != null; readLine = bufferedReader.readLine()) {
                                AnalyzerRemedy analyzerRemedy = remedyIndex.get(readLine);
                                if (analyzerRemedy != null) {
                                    allNames.add(analyzerRemedy.getCode());
                                    byName.put(analyzerRemedy.getCode(), analyzerRemedy);
                                }
                            }
                        } else {
                            for (String readLine = bufferedReader.readLine(); readLine != null; readLine = bufferedReader.readLine()) {
                                AnalyzerRemedy analyzerRemedy = remedyIndex.get(readLine);
                                if (analyzerRemedy != null) {
                                    allNames.add(analyzerRemedy.getLabel());
                                    byName.put(analyzerRemedy.getLabel(), analyzerRemedy);
                                }
                            }
                        }
                    }
                }
                // Reached only without an error. An IOException midway is printed, and the names
                // read so far are kept and returned.
                zipInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return byName;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Sets the default locale and the resource configuration to langCode before any view is
        // built.
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
        // buildLayout creates adView, so it must run before the ad calls below.
        RelativeLayout buildLayout = buildLayout(activity, stringTable);
        contentFrame.addView(buildLayout);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdUnitId(stringTable.get(639));
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The banner starts GONE and is shown only once an ad has loaded.
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        // The search container stays hidden and the progress bar stays up until this thread posts
        // initViews.
        new Thread(() -> loadSymptoms()).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, R.id.action_show_hide, Menu.NONE, stringTable.get(276));
        // Always showing the item keeps it in the bar, so it has a view to take the long-click.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(listHidden ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
        // Posting defers the lookup until after the menu has been turned into views.
        new Handler().post(() -> setupShowHideLongClick());
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_show_hide) {
            // The flag is flipped, the icon updated, and the container animated. It is not written
            // to prefs here, and initViews reads only the stored value.
            listHidden = !listHidden;
            menuItem.setIcon(listHidden ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
            BaseActivity.animateBarVisibility(activity, container, listHidden);
            return true;
        }
        else if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The views are set up only after the background load has finished
        if (searchField != null) {
            RepViewerListActivity.saveSearchHistory(searchField.getText().toString(), history, activity);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loaded here so that onClearClicked and onPause work on the current stored list.
        history = RepViewerListActivity.loadSearchHistory(activity);
    }

    /**
     * The id given to each view here is the one initViews later finds it by. arrayList supplies
     * the hint, description and button text. Sizes are in dp, rounded: at density 2.625, 10dp
     * gives 26.25 plus 0.5, which truncates to 26 px.
     */
    protected RelativeLayout buildLayout(Context context, ArrayList<String> arrayList) {
        float density = context.getResources().getDisplayMetrics().density;
        RelativeLayout relativeLayout = new RelativeLayout(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int dp10 = (int) ((density * 10.0f) + 0.5f);
        relativeLayout.setPadding(dp10, dp10, dp10, dp10);
        relativeLayout.setLayoutParams(layoutParams);
        adView = new AdView(context);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adView.setId(R.id.mAdView);
        adView.setAdSize(AdSize.BANNER);
        adView.setVisibility(View.GONE);
        relativeLayout.addView(adView);
        adView.setLayoutParams(layoutParams2);
        RelativeLayout searchContainer = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // While the ad is GONE, the container takes the ad's own position at the top.
        layoutParams3.addRule(RelativeLayout.BELOW, R.id.mAdView);
        searchContainer.setId(R.id.container);
        // Hidden until initViews makes it visible, so the empty search area never shows while
        // loading.
        searchContainer.setVisibility(View.GONE);
        relativeLayout.addView(searchContainer);
        searchContainer.setLayoutParams(layoutParams3);
        AppCompatMultiAutoCompleteTextView searchEdit = new AppCompatMultiAutoCompleteTextView(context);
        RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchEdit.setId(R.id.et_search);
        searchEdit.setEms(10);
        searchEdit.setHint(arrayList.get(63));
        searchEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);
        searchEdit.setMaxLines(1);
        int dp15 = (int) ((15.0f * density) + 0.5f);
        // The 40dp end padding keeps typed text from running under the clear button.
        searchEdit.setPadding(dp10, dp15, (int) ((density * 40.0f) + 0.5f), dp15);
        searchContainer.addView(searchEdit);
        searchEdit.setLayoutParams(layoutParams4);
        AppCompatImageButton clearImageButton = new AppCompatImageButton(context);
        RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clearImageButton.setId(R.id.ib_clear);
        // The button's top and bottom align with the field's, and ALIGN_PARENT_END puts the
        // button over the field's end.
        layoutParams5.addRule(RelativeLayout.ALIGN_TOP, R.id.et_search);
        layoutParams5.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.et_search);
        layoutParams5.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        clearImageButton.setBackgroundColor(Color.TRANSPARENT);
        clearImageButton.setContentDescription(arrayList.get(64));
        clearImageButton.setPadding(dp10, dp10, dp10, dp10);
        clearImageButton.setImageResource(R.drawable.ic_history_black_24dp);
        searchContainer.addView(clearImageButton);
        clearImageButton.setLayoutParams(layoutParams5);
        AppCompatButton searchButton = new AppCompatButton(context);
        RelativeLayout.LayoutParams layoutParams6 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams6.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams6.addRule(RelativeLayout.BELOW, R.id.et_search);
        searchButton.setText(arrayList.get(65));
        searchButton.setId(R.id.btn_search);
        // The button stays GONE, so the counter placed below it sits directly under the search
        // field.
        searchButton.setVisibility(View.GONE);
        searchContainer.addView(searchButton);
        searchButton.setLayoutParams(layoutParams6);
        AppCompatTextView counterText = new AppCompatTextView(context);
        RelativeLayout.LayoutParams layoutParams7 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams7.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams7.addRule(RelativeLayout.BELOW, R.id.btn_search);
        counterText.setId(R.id.tv_counter);
        searchContainer.addView(counterText);
        counterText.setLayoutParams(layoutParams7);
        ListView listView = new ListView(context);
        RelativeLayout.LayoutParams layoutParams8 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listView.setId(R.id.symtoms);
        listView.setFastScrollEnabled(true);
        // The scrollbar sits on the left, so fast-scroll is there too.
        listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        layoutParams8.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        // The list is a sibling of the container, not its child. When the container is GONE, the
        // list moves up to the container's anchor under the ad.
        layoutParams8.addRule(RelativeLayout.BELOW, R.id.container);
        relativeLayout.addView(listView);
        listView.setLayoutParams(layoutParams8);
        return relativeLayout;
    }
}
