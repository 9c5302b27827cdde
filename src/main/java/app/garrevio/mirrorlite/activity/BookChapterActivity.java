/*
 * Lists the chapters of one book and filters them as the user types. onCreate localizes, builds
 * the layout, requests a banner ad and starts loadChapters on a worker thread. That thread reads
 * the book from the intent, loads its bytes into the static chapterData, parses chapter rows from
 * a contents asset and collects title words for autocomplete; bindViews then wires the views on
 * the UI thread and starts the first filter. Each filter runs on its own thread, and the
 * filterRuns counter drops results from any filter a newer one has superseded. Tapping a chapter
 * stores it in the static currentChapter before BookViewerActivity starts; search history is
 * reloaded in onResume and saved in onPause and on clear.
 */
package app.garrevio.mirrorlite.activity;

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
import app.garrevio.mirrorlite.adapter.ContentAdapter;
import app.garrevio.mirrorlite.storage.AssetLoader;
import app.garrevio.mirrorlite.model.Book;
import app.garrevio.mirrorlite.model.Chapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class BookChapterActivity extends BaseActivity {

    /**
     * Static, so it outlives this instance; it is set just before BookViewerActivity starts and,
     * unlike the fields below, onDestroy does not clear it.
     */
    protected static Chapter currentChapter;

    /**
     * Bytes of the current book's file, filled on the loader thread and set back to null in
     * onDestroy.
     */
    static byte[] chapterData;
    static Book currentBook;
    /**
     * chapters is the full parsed list; filteredChapters is what the list shows and may be the
     * very same list object when the query is the show-all value.
     */
    ArrayList<Chapter> chapters, filteredChapters;
    ListView listView;
    RelativeLayout container;
    TextView counterView;
    MultiAutoCompleteTextView searchInput;
    ImageButton clearButton;
    Button searchButton;
    private ArrayList<String> searchHistory;
    private com.google.android.gms.ads.AdView adView;
    /**
     * Read from prefs in bindViews and flipped by the menu item; it drives both the search bar's
     * visibility and the menu icon.
     */
    boolean searchHidden;
    /**
     * Written in startFilter and read in the block filterChapters posts, both on the UI thread, so
     * comparing it with a captured run number needs no locking.
     */
    int filterRuns;

    private boolean onLongClickToast(View v) {
        // Returning true consumes the long press so no click follows it.
        Toast.makeText(activity, stringTable.get(276), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * A new adapter is built on every call; the counter text is String.format of the pattern at
     * index 61 with the string at index 60 and the match count.
     */
    private void updateList() {
        counterView.setText(String.format(
                stringTable.get(61), stringTable.get(60), filteredChapters.size()));
        ArrayAdapter<Chapter> adapter = new ContentAdapter(filteredChapters, activity, stringTable);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void loadChapters() {
        // Runs on a worker thread, so the title and every view change go through runOnUiThread.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            currentBook = bundle.getParcelable(stringTable.get(58));
            String bookName = currentBook.getBookName();
            runOnUiThread(() -> setTitle(bookName));
            // The asset name is the book's file name plus the suffix at index 48.
            chapterData = AssetLoader.readBytes(activity,
                    currentBook.getFileName() + stringTable.get(48), stringTable);
        }
        // chapters is assigned before bindViews is posted, so the UI-thread code that reads it
        // sees the loaded list.
        chapters = readChapters();
        String[] allWords = collectWords(chapters);

        runOnUiThread(() -> bindViews(allWords));
    }

    private void attachLongClickListener() {
        // The menu item's view exists only after the action bar lays out the menu, which is why
        // this runs from a posted Handler task; if the view is still missing, no listener is
        // attached.
        View showHideView = findViewById(R.id.action_show_hide);
        if (showHideView != null) {
            showHideView.setOnLongClickListener(this::onLongClickToast);
        }
    }

    /**
     * Runs on a worker thread. Every piece of the split query must occur in the lower-cased title,
     * so the pieces combine with AND. Both sides are lowered with the default locale, which
     * onCreate set to langCode. A query equal to stringTable.get(366) shows every chapter by
     * sharing the chapters list itself. The result is published on the UI thread, and only if no
     * newer filter has started since.
     */
    private void filterChapters(int run) {
        String query = searchInput.getText().toString().trim().toLowerCase();
        ArrayList<Chapter> found;
        // The show-all comparison is made against the trimmed, lower-cased query.
        if (query.equals(stringTable.get(366)))
            found = chapters;
        else {
            // String.split treats the separator as a regular expression.
            String[] splitQuery = query.split(stringTable.get(368));
            found = new ArrayList<>();
            for (int i = 0; i < chapters.size(); i++) {
                boolean condition = true;
                // Example: the pieces "sea" and "war" keep a title "War at Sea", because both
                // occur once it is lowered, but they drop "Sea Song"; after the first miss, &&
                // skips the remaining contains calls.
                for (String piece : splitQuery)
                    condition = condition
                            && chapters.get(i).getTitle().toLowerCase().contains(piece);
                if (condition)
                    found.add(chapters.get(i));
            }
        }
        runOnUiThread(() -> {
            // A filter started later has raised filterRuns, so this older result is discarded
            // instead of overwriting the newer one.
            if (run != filterRuns)
                return;
            filteredChapters = found;
            updateList();
        });
    }

    private ArrayList<Chapter> readChapters() {
        ArrayList<Chapter> temp = new ArrayList<>();
        // Each line of the contents asset describes one book; if the asset cannot be read, the
        // result is an empty list.
        ArrayList<String> contentData = AssetLoader.readLines(activity,
                stringTable.get(191) + stringTable.get(48), stringTable);
        if (contentData != null)
            for (String s : contentData) {
                // Requiring the separator right after the file name keeps a book named "ab" from
                // matching lines of a book named "abc".
                if (!s.startsWith(currentBook.getFileName() + stringTable.get(57)))
                    continue;
                String[] contentLine = s.split(stringTable.get(57));
                // Fields from index 5 on each become one Chapter, numbered from 0, while fields 3
                // and 4 are shared by all of them: a line with 8 fields yields chapters 0, 1 and
                // 2. parseBoolean gives true only for "true", ignoring case.
                for (int i = 5; i < contentLine.length; i++) {
                    Chapter chapter = new Chapter(contentLine[i],
                            Boolean.parseBoolean(contentLine[3]), contentLine[4], i - 5);
                    temp.add(chapter);
                }
            }
        return temp;
    }

    /**
     * Runs on the UI thread. Each call starts its own thread, numbered so that only the newest
     * one's result is shown.
     */
    private void startFilter() {
        // The pre-increment gives every thread its own number; the first call, from bindViews,
        // gets 1.
        int run = ++filterRuns;
        new Thread(() -> filterChapters(run)).start();
    }

    public static String[] collectWords(ArrayList<Chapter> chapters) {
        // The set removes words repeated across titles, so the returned array has no duplicates,
        // in no set order; chapters with a null title add nothing.
        Set<String> allWords = new HashSet<>();
        for (Chapter chapter : chapters) {
            if (chapter.getTitle() != null)
                allWords.addAll(BookViewerActivity.splitWords(chapter.getTitle()));
        }
        return allWords.toArray(new String[0]);
    }

    private void onClearClicked(View view) {
        // The button has two roles, matching the icon set in onTextChanged: with text it saves the
        // query to history and resets the input, which fires onTextChanged and refilters when
        // there are fewer than 10000 chapters; with empty input it opens the history dialog.
        String query = searchInput.getText().toString();
        if (query.length() > 0) {
            RepViewerListActivity.saveSearchHistory(query, searchHistory, activity);
            searchInput.setText(stringTable.get(366));
        } else
            RepViewerListActivity.showSearchHistoryDialog(activity, searchInput, searchHistory);
    }

    private void onSearchClicked(View view) {
        startFilter();
    }

    private void onChapterClicked(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes filteredChapters, the same list the current adapter was built from.
        // The viewer opens only when isExists() equals the string at index 644; otherwise a toast
        // is shown.
        if (currentBook.isExists().equals(stringTable.get(644))) {
            Intent intent = new Intent(this, BookViewerActivity.class);
            currentChapter = filteredChapters.get(i);
            intent.putExtra(stringTable.get(58), currentBook);
            startWithAd(activity, intent);
        } else {
            showToast(activity, stringTable);
        }
    }

    private void bindViews(String[] allWords) {
        container = findViewById(R.id.container);
        listView = findViewById(R.id.lv_search);
        searchInput = findViewById(R.id.et_search);
        clearButton = findViewById(R.id.ib_clear);
        counterView = findViewById(R.id.tv_counter);
        searchButton = findViewById(R.id.btn_search);
        // For 10000 or more chapters, filtering on each keystroke is turned off (see
        // onTextChanged) and this button, hidden by buildLayout, becomes the way to search.
        if (chapters.size() >= 10000)
            searchButton.setVisibility(View.VISIBLE);
        // The first filter runs with the current text and fills the list and counter.
        startFilter();
        RepViewerListActivity.setSearchSuggestions(searchInput, allWords, activity);
        clearButton.setOnClickListener(this::onClearClicked);
        searchButton.setOnClickListener(this::onSearchClicked);
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (searchInput.getText().toString().length() > 0)
                    clearButton.setImageResource(R.drawable.ic_clear_black_24dp);
                else
                    clearButton.setImageResource(R.drawable.ic_history_black_24dp);
                if (chapters.size() < 10000)
                    startFilter();
            }
        });
        listView.setOnItemClickListener(this::onChapterClicked);
        searchHidden =
                prefs.getBoolean(MainActivity.getKey(stringTable.get(86)), false);
        // The saved preference decides whether the search bar starts shown; buildLayout leaves it
        // GONE until this point.
        if (searchHidden)
            container.setVisibility(View.GONE);
        else
            container.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Locale myLocale = new Locale(langCode);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        activity.getResources().updateConfiguration(config,
                activity.getResources().getDisplayMetrics());
        // buildLayout also assigns the adView field, so it must run before the ad calls below.
        contentFrame.addView(buildLayout(activity, stringTable));
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdUnitId(stringTable.get(639));
        adView.loadAd(adRequest);
        // The banner starts GONE and is shown only once an ad has loaded.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        // Loading and parsing the asset files runs off the UI thread; the views stay unbound until
        // bindViews runs.
        new Thread(this::loadChapters).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, R.id.action_show_hide, Menu.NONE, stringTable.get(276));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The icon shows the current searchHidden value and is swapped again on each toggle.
        item.setIcon(searchHidden ?
                R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
        new Handler().post(this::attachLongClickListener);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Drops the static book data when the screen goes away so it is not held afterwards.
        chapterData = null;
        currentBook = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_show_hide:
                // The new state is animated onto the container and reflected in the icon.
                searchHidden = !searchHidden;
                item.setIcon(searchHidden ?
                        R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
                animateBarVisibility(activity, container, searchHidden);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The views are bound only after the background load has finished
        if (searchInput != null) {
            RepViewerListActivity.saveSearchHistory(
                    searchInput.getText().toString(), searchHistory, activity);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // History is reloaded on every resume, before any click handler can use it.
        searchHistory = RepViewerListActivity.loadSearchHistory(activity);
    }

    /**
     * Builds the ad banner, the search bar (input, clear button, search button, counter) and the
     * list, assigning the adView field as it goes.
     */
    RelativeLayout buildLayout(Context context, ArrayList<String> stringTable) {

        float scale = context.getResources().getDisplayMetrics().density;
        RelativeLayout rl_content_chapter, rl_search_input;
        ListView lv_search;
        AppCompatMultiAutoCompleteTextView et_content;
        AppCompatImageButton ib_clear;
        AppCompatButton btn_search;
        AppCompatTextView tv_counter;

        rl_content_chapter = new RelativeLayout(context);
        ViewGroup.LayoutParams layoutParams2 = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        int padding10 = (int) (10 * scale + 0.5f);
        rl_content_chapter.setPaddingRelative(padding10, padding10, padding10, padding10);
        rl_content_chapter.setLayoutParams(layoutParams2);

        adView = new com.google.android.gms.ads.AdView(context);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        adView.setId(R.id.mAdView);
        adView.setAdSize(AdSize.BANNER);
        adView.setVisibility(View.GONE);
        rl_content_chapter.addView(adView);
        adView.setLayoutParams(layoutParams3);

        rl_search_input = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The search bar sits under the ad, which takes no space while it is GONE.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.mAdView);
        rl_search_input.setId(R.id.container);
        rl_search_input.setVisibility(View.GONE);
        rl_content_chapter.addView(rl_search_input);
        rl_search_input.setLayoutParams(layoutParams);

        et_content = new AppCompatMultiAutoCompleteTextView(context);
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        et_content.setId(R.id.et_search);
        et_content.setEms(10);
        et_content.setHint(stringTable.get(63));
        et_content.setRawInputType(InputType.TYPE_CLASS_TEXT);
        et_content.setMaxLines(1);
        int padding15 = (int) (15 * scale + 0.5f);
        int padding40 = (int) (40 * scale + 0.5f);
        // The 40dp end padding leaves room for the clear button, which overlays the input's end
        // edge.
        et_content.setPadding(padding10, padding15, padding40, padding15);
        rl_search_input.addView(et_content);
        et_content.setLayoutParams(layoutParams1);

        ib_clear = new AppCompatImageButton(context);
        RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ib_clear.setId(R.id.ib_clear);
        // Aligning top and bottom with the input makes the button as tall as the input.
        layoutParams5.addRule(RelativeLayout.ALIGN_TOP, R.id.et_search);
        layoutParams5.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.et_search);
        layoutParams5.addRule(RelativeLayout.ALIGN_PARENT_END);
        ib_clear.setBackgroundColor(Color.TRANSPARENT);
        ib_clear.setContentDescription(stringTable.get(64));
        ib_clear.setPadding(padding10, padding10, padding10, padding10);
        ib_clear.setImageResource(R.drawable.ic_history_black_24dp);
        rl_search_input.addView(ib_clear);
        ib_clear.setLayoutParams(layoutParams5);

        btn_search = new AppCompatButton(context);
        RelativeLayout.LayoutParams layoutParams6 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams6.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams6.addRule(RelativeLayout.BELOW, R.id.et_search);
        btn_search.setText(stringTable.get(65));
        btn_search.setId(R.id.btn_search);
        btn_search.setVisibility(View.GONE);
        rl_search_input.addView(btn_search);
        btn_search.setLayoutParams(layoutParams6);

        tv_counter = new AppCompatTextView(context);
        RelativeLayout.LayoutParams layoutParams7 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams7.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams7.addRule(RelativeLayout.BELOW, R.id.btn_search);
        tv_counter.setId(R.id.tv_counter);
        rl_search_input.addView(tv_counter);
        tv_counter.setLayoutParams(layoutParams7);

        lv_search = new ListView(context);
        RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lv_search.setId(R.id.lv_search);
        lv_search.setFastScrollEnabled(true);
        lv_search.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        layoutParams4.addRule(RelativeLayout.BELOW, R.id.container);
        layoutParams4.addRule(RelativeLayout.ALIGN_PARENT_START);
        // 0 * scale + 0.5 truncates to 0, so the list has no top margin at any density.
        int margin = (int) (0 * scale + 0.5f);
        layoutParams4.topMargin = margin;
        rl_content_chapter.addView(lv_search);
        lv_search.setLayoutParams(layoutParams4);

        return rl_content_chapter;
    }

}
