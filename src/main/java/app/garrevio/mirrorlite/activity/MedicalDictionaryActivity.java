/*
 * Shows a searchable medical dictionary screen whose layout is built entirely in code, with a
 * banner ad above it. onCreate builds the views and starts a background thread that calls
 * loadDictionary, which reads term–meaning lines from a zip asset and buckets them by their first
 * two characters into the shared dictionary map. bindViews then runs on the UI thread, wires the
 * search box and clear button, and restores the search bar's show/hide state. Each edit of the
 * search box reruns updateSuggestions over the matching bucket, and the search history is reloaded
 * in onResume and saved in onPause or when the box is cleared.
 */
package app.garrevio.mirrorlite.activity;

import android.app.Activity;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import app.garrevio.mirrorlite.adapter.WordMeaningAdapter;
import app.garrevio.mirrorlite.storage.AssetLoader;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MedicalDictionaryActivity extends BaseActivity {

    /**
     * Two-level index: the outer key is the first two characters of a term and the inner map goes
     * from the full term to its meaning, so a search scans one bucket rather than every entry.
     */
    private HashMap<String, HashMap<String, String>> dictionary;
    /**
     * Loaded in onResume and handed to the save and dialog helpers, so it is only set once the
     * activity has resumed.
     */
    private ArrayList<String> searchHistory;
    /**
     * True when the search container is collapsed; read from preferences in bindViews and flipped
     * by the show/hide menu item.
     */
    boolean searchHidden;
    /**
     * Created in createLayout and kept hidden until an ad finishes loading.
     */
    private AdView adView;
    RelativeLayout container;
    /**
     * Shows a clear icon while the search box has text and a history icon while it is empty;
     * onClearClicked acts on the same condition.
     */
    ImageButton clearButton;
    /**
     * Auto complete text view for search text
     */
    MultiAutoCompleteTextView searchBox;

    /**
     * Text view for showing count of search result
     */
    TextView counterView;

    /**
     * List view for showing search result
     */
    ListView resultList;

    /**
     * Searches dictionary keys that start with the search text
     * and contain each of its parts
     */
    private void updateSuggestions() {

        // Rebuilt on every call, so the list always shows only the results for the current text.
        final ArrayList<String> result = new ArrayList<>();
        //get current key
        String key = searchBox.getText().toString()
                .trim().toLowerCase();

        // One character cannot select a bucket, since buckets are keyed on two characters; for
        // shorter input the result stays empty and the counter shows the empty-state text.
        if (key.length() > 1) {

            String[] keyParts = key.split(stringTable.get(368));
            String firstKey = key.substring(0, 2);
            // Null both when no term begins with these two characters and when the background load
            // has not yet copied its entries into the map.
            HashMap<String, String> map = dictionary.get(firstKey);
            boolean matchAll = true;

            if (map != null) {

                for (String mapKey : map.keySet()) {
                    // Example: typing " Heart" becomes "heart" after trim and lowercase, the
                    // bucket "he" is picked, and only terms in it that begin with "heart" go on to
                    // the part check.
                    if (mapKey.startsWith(key)) {
                        for (String part : keyParts) {
                            if (!mapKey.contains(part)) {
                                matchAll = false;
                                break;
                            }
                        }
                        // Each line is formatted from the term and its meaning, with one marker in
                        // the meaning replaced first.
                        if (matchAll) {
                            String meaning = map.get(mapKey);
                            if (meaning != null) {
                                result.add(String.format(stringTable.get(92), mapKey, meaning.replace(stringTable.get(199), stringTable.get(367))));
                            }

                        }
                        // Reset after each candidate so that one failed part check does not
                        // exclude the terms that follow it.
                        matchAll = true;
                    }
                }

            }

        }


        // With results the counter is formatted from a label and the count; with none it gets a
        // fixed text instead.
        if (result.size() > 0)
            counterView.setText(String.format(stringTable.get(61), stringTable.get(60), result.size()));
        else
            counterView.setText(stringTable.get(366));

        // A fresh adapter is set on each keystroke rather than updating the old one in place.
        ArrayAdapter<String> adapter = new WordMeaningAdapter(activity, result, stringTable);
        resultList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }


    /**
     * Load dictionary data from zipped text data in background thread
     */
    static HashMap<String, HashMap<String, String>> loadDictionary(final Activity activity, final ArrayList<String> stringTable) {

        // This map is returned before the thread below fills it, so callers get an empty map that
        // is filled on the UI thread once every entry has been read.
        final HashMap<String, HashMap<String, String>> dictionary = new HashMap<>();

        // Reading and unzipping run off the UI thread; entries go into a local map first so
        // nothing touches the returned map until the final hand-off.
        new Thread(()->{
        HashMap<String, String> currentMap;
        HashMap<String, HashMap<String, String>> loaded = new HashMap<>();

        // When the asset cannot be read this is null, no entries are parsed, and an empty map is
        // still posted to the UI thread.
        byte[] zipData = AssetLoader.readBytes(activity, stringTable.get(446), stringTable);

        if (zipData != null) {
            ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(zipData));
            try {
                ZipEntry entry;
                // Every non-directory entry in the archive is parsed the same way, so several text
                // files add to the same buckets.
                while ((entry = zipStream.getNextEntry()) != null) {
                    if (!entry.isDirectory()) {
                        // The reader wraps the zip stream itself, so it sees only the current
                        // entry's bytes and is not closed here, keeping the stream open for the
                        // next entry.
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(zipStream, StandardCharsets.UTF_8));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Lines of two characters or fewer are skipped as too short to hold a
                            // term and a meaning.
                            if (line.length() <= 2) {
                                continue;
                            }
                            // Each kept line is split on a separator; the first column is the term
                            // and the second its meaning.
                            String[] columns = line.split(stringTable.get(57));
                            // A term needs at least two characters to be given a bucket key.
                            if (columns[0].length() > 1) {
                                // entries are grouped by the first two characters of the key
                                String firstKey = columns[0].substring(0, 2);
                                currentMap = loaded.get(firstKey);
                                if (currentMap == null) {
                                    currentMap = new HashMap<>();
                                    loaded.put(firstKey, currentMap);
                                }
                                // When a term appears more than once, the later line overwrites
                                // the earlier meaning.
                                currentMap.put(columns[0], columns[1].replace(stringTable.get(266), stringTable.get(367)));
                            }
                        }
                        // Closes only the current entry so that getNextEntry can move on to the
                        // next one.
                        zipStream.closeEntry();
                    }
                }
                zipStream.close();
            } catch (IOException e) {
                // A read error stops parsing, but entries read so far still reach the returned map
                // below.
                e.printStackTrace();
            }
        }
        // The hand-off runs on the UI thread, the same thread that reads the map in
        // updateSuggestions.
        activity.runOnUiThread(() -> dictionary.putAll(loaded));
        }).start();
        return dictionary;
    }

    /**
     * Builds the screen layout in code
     */
    private RelativeLayout createLayout(Context activity) {
        // Converts dp to pixels; for example at density 2.0, 10 dp gives (int) 20.5 = 20 px, and
        // at 1.5 gives (int) 15.5 = 15 px.
        float dpValue = activity.getResources().getDisplayMetrics().density;
        RelativeLayout relParamLayout = new RelativeLayout(activity);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int margin = (int) ((10 * dpValue) + 0.5f);
        relParamLayout.setPaddingRelative(margin, margin, margin, margin);
        relParamLayout.setLayoutParams(layoutParams);

        // Assigned to the field here so onCreate can set its unit id, request an ad and show it
        // once loaded.
        adView = new AdView(activity);
        RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adView.setId(R.id.mAdView);
        adView.setAdSize(AdSize.BANNER);
        adView.setVisibility(View.GONE);
        relParamLayout.addView(adView);
        adView.setLayoutParams(rParams);

        RelativeLayout relLayout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams rParams1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The search container is placed below the ad, so it moves up while the ad is GONE and
        // down once it appears.
        rParams1.addRule(RelativeLayout.BELOW, R.id.mAdView);
        relLayout.setId(R.id.container);
        // It is hidden until bindViews decides from the saved show/hide preference.
        relLayout.setVisibility(View.GONE);
        relParamLayout.addView(relLayout);
        relLayout.setLayoutParams(rParams1);

        MultiAutoCompleteTextView editText = new AppCompatMultiAutoCompleteTextView(activity);
        RelativeLayout.LayoutParams layoutParamsEdt = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editText.setId(R.id.et_search);
        editText.setEms(10);
        editText.setHint(stringTable.get(63));
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        editText.setMaxLines(1);
        // The wider end padding keeps typed text clear of the clear/history button, which is
        // aligned over the end of this field.
        editText.setPadding(margin, (int) ((15 * dpValue) + 0.5f), (int) ((40 * dpValue) + 0.5f), (int) ((15 * dpValue) + 0.5f));

        relLayout.addView(editText);
        editText.setLayoutParams(layoutParamsEdt);

        ImageButton imageBtn = new AppCompatImageButton(activity);
        RelativeLayout.LayoutParams layoutParamsImgBtn = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageBtn.setId(R.id.ib_clear);
        // Aligned to the top, bottom and end of the search box, so the button sits inside the
        // field's end padding.
        layoutParamsImgBtn.addRule(RelativeLayout.ALIGN_TOP, R.id.et_search);
        layoutParamsImgBtn.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.et_search);
        layoutParamsImgBtn.addRule(RelativeLayout.ALIGN_PARENT_END);
        imageBtn.setBackgroundColor(Color.TRANSPARENT);
        imageBtn.setContentDescription(stringTable.get(64));
        imageBtn.setPadding(margin, margin, margin, margin);
        imageBtn.setImageResource(R.drawable.ic_history_black_24dp);
        relLayout.addView(imageBtn);
        imageBtn.setLayoutParams(layoutParamsImgBtn);

        Button button = new AppCompatButton(activity);
        RelativeLayout.LayoutParams layoutParamsBtn = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsBtn.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParamsBtn.addRule(RelativeLayout.BELOW, R.id.et_search);
        button.setText(stringTable.get(65));
        button.setId(R.id.btn_search);
        // The search button stays hidden, as results update from the text watcher.
        button.setVisibility(View.GONE);
        relLayout.addView(button);
        button.setLayoutParams(layoutParamsBtn);

        TextView textView = new AppCompatTextView(activity);
        RelativeLayout.LayoutParams layoutParamsText = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsText.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Anchored below the hidden search button, which places the counter right under the search
        // box.
        layoutParamsText.addRule(RelativeLayout.BELOW, R.id.btn_search);
        textView.setId(R.id.tv_counter);

        relLayout.addView(textView);
        textView.setLayoutParams(layoutParamsText);

        TextView demotextView = new AppCompatTextView(activity);
        RelativeLayout.LayoutParams demolayoutParamsText = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        demotextView.setText(stringTable.get(654));
        // Anchored below the whole container, so it moves up when the search bar is collapsed.
        demolayoutParamsText.addRule(RelativeLayout.BELOW, R.id.container);
        demotextView.setId(R.id.tvDemoText);

        demotextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        relParamLayout.addView(demotextView);
        demotextView.setLayoutParams(demolayoutParamsText);

        ListView listView = new ListView(activity);
        RelativeLayout.LayoutParams layoutParamsListView = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        listView.setId(R.id.list);
        listView.setFastScrollEnabled(true);
        listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        // The result list hangs below the demo text, which in turn follows the container.
        layoutParamsListView.addRule(RelativeLayout.BELOW, R.id.tvDemoText);

        relParamLayout.addView(listView);
        listView.setLayoutParams(layoutParamsListView);
        return relParamLayout;
    }


    /**
     * Clears the search box or shows the search history
     */
    private void onClearClicked(View view) {
        // The same empty test drives the button icon in the text watcher, so the icon matches the
        // action taken here.
        String query = searchBox.getText().toString();
        if (query.length() > 0) {
            // The text is saved to history before the box is cleared, so nothing typed is lost.
            RepViewerListActivity.saveSearchHistory(query, searchHistory, activity);
            searchBox.setText(stringTable.get(366));
        } else
            RepViewerListActivity.showSearchHistoryDialog(activity, searchBox, searchHistory);
    }

    /* setting up UI components */
    private void bindViews() {

        // These ids are the ones given in createLayout; bindViews must run after that layout has
        // been added to the content frame.
        container = findViewById(R.id.container);
        clearButton = findViewById(R.id.ib_clear);
        searchBox = findViewById(R.id.et_search);
        counterView = findViewById(R.id.tv_counter);
        resultList = findViewById(R.id.list);

        Bundle extras = getIntent().getExtras();
        // The screen title comes from an intent extra when one is given; without extras the title
        // is left as is.
        if (extras != null)
            setTitle(extras.getString(stringTable.get(40)));

        clearButton.setOnClickListener(this::onClearClicked);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // Switches the icon between clear and history as the box goes from empty to having
                // text and back.
                if (searchBox.getText().toString().length() > 0) {
                    clearButton.setImageResource(R.drawable.ic_clear_black_24dp);
                } else {
                    clearButton.setImageResource(R.drawable.ic_history_black_24dp);
                }

                // Suggestions are refreshed on every change, including when onClearClicked empties
                // the box.
                updateSuggestions();
            }
        });

        // Defaults to shown when no preference has been saved.
        searchHidden = prefs.getBoolean(MainActivity.getKey(stringTable.get(86)), false);

        if (searchHidden) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }

        // The progress bar is dropped once the views are bound, after the load call has returned.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * show toast on long press of menu item
     */
    private boolean onShowHideLongClick(View v) {
        Toast.makeText(activity, stringTable.get(276), Toast.LENGTH_SHORT).show();
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The app's language is applied to the default locale and to the resources before any
        // views are built.
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());

        RelativeLayout relLayout = createLayout(activity);
        // The whole built layout goes into the content frame supplied by the base activity.
        contentFrame.addView(relLayout);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdUnitId(stringTable.get(639));
        adView.loadAd(adRequest);

        // The listener reveals the banner only after an ad has loaded; until then it stays GONE
        // and takes no space.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        /* Load dictionary in the background thread */
        new Thread(this::loadDictionaryInBackground).start();
    }

    /**
     * load dictionary in background thread
     */
    private void loadDictionaryInBackground() {

        /* Load dictionary content */
        dictionary = loadDictionary(activity, stringTable);
        /* setup UI in the main thread */
        runOnUiThread(() -> bindViews());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The item's icon reflects the current searchHidden state when the menu is built.
        MenuItem item = menu.add(Menu.NONE, R.id.action_show_hide,
                Menu.NONE, stringTable.get(276));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(searchHidden ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
        // Posted rather than called directly so the lookup runs on a later pass of the main
        // looper, after this method has returned; if no view with that id is found then, no
        // listener is attached.
        new Handler().post(() -> {
            attachLongClickListener();
        });
        return true;
    }


    /**
     * Attach long click listener to menu item "action_show_hide"
     */
    private void attachLongClickListener() {
        View targetView = findViewById(R.id.action_show_hide);
        if (targetView != null) {
            targetView.setOnLongClickListener(v -> {
                // A long press shows the item's label as a toast.
                return onShowHideLongClick(v);
            });
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_show_hide) {
            // The new state is kept in the field and used for the icon and the animation.
            searchHidden = !searchHidden;
            item.setIcon(searchHidden ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
            animateBarVisibility(activity, container, searchHidden);
            return true;
        } else if (id == android.R.id.home) {
            // The toolbar's up arrow behaves the same as the back button.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // The current search text is saved to history each time the screen leaves the foreground,
        // once bindViews has run after the background load.
        if (searchBox != null) {
            RepViewerListActivity.saveSearchHistory(searchBox.getText().toString(), searchHistory, activity);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so this list is in place before onClearClicked or onPause hand
        // it to the save helper.
        searchHistory = RepViewerListActivity.loadSearchHistory(activity);
    }


}
