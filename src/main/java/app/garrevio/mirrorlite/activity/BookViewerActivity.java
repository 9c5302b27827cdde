package app.garrevio.mirrorlite.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.IndexExpandableAdapter;
import app.garrevio.mirrorlite.adapter.WordMeaningAdapter;
import app.garrevio.mirrorlite.model.Book;
import app.garrevio.mirrorlite.model.Bookmark;
import app.garrevio.mirrorlite.model.Chapter;
import app.garrevio.mirrorlite.model.SearchItem;
import app.garrevio.mirrorlite.storage.AssetLoader;
import app.garrevio.mirrorlite.storage.PatientDatabase;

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
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Shows one chapter of a book. Started from the chapter list (extra 58, a Book, with the chapter
 * in BookChapterActivity.currentChapter), from chapter search (extra 198, a SearchItem) or from a
 * bookmark (extra 284, a Bookmark, whose line number is the group shown first).
 */
public class BookViewerActivity extends BaseActivity implements IndexExpandableAdapter.OnWordClickListener {

    ExpandableListView listView;
    List<String> groupNames;
    String bookName, fileName, chapterName, bookLang;
    int chapterNumber, lineNumber;
    byte[] bookData;
    private AdView adView;

    /**
     * Splits at every character of stringTable.get(534), the set IndexExpandableAdapter splits
     * tappable words at. Empty pieces are dropped and case is kept; null gives an empty list.
     */
    public static ArrayList<String> splitWords(String text) {
        ArrayList<String> words = new ArrayList<>();
        if (text == null)
            return words;
        String delimiters = stringTable.get(534);
        int start = 0;
        for (int end = 0; end <= text.length(); end++) {
            if (end == text.length() || delimiters.contains(String.valueOf(text.charAt(end)))) {
                if (end > start)
                    words.add(text.substring(start, end));
                start = end + 1;
            }
        }
        return words;
    }

    /**
     * Fills the book and chapter fields from whichever of the three extras is present. Returns
     * false when none is, or when the chapter list's static chapter is gone.
     */
    private boolean readExtras(Bundle extras) {
        if (extras == null)
            return false;
        Bookmark bookmark = extras.getParcelable(stringTable.get(284));
        SearchItem item = extras.getParcelable(stringTable.get(198));
        Book book = extras.getParcelable(stringTable.get(58));
        if (bookmark != null) {
            bookName = bookmark.getBookName();
            fileName = bookmark.getFileName();
            chapterNumber = bookmark.getChapter();
            chapterName = bookmark.getChapterName();
            bookLang = bookmark.getBookLang();
            lineNumber = bookmark.getLineNumber();
        } else if (item != null) {
            bookName = item.getBookName();
            fileName = item.getFileName();
            chapterNumber = item.getBookChapterNumber();
            chapterName = item.getChapterName();
            bookLang = item.getLang();
        } else if (book != null && BookChapterActivity.currentChapter != null) {
            Chapter chapter = BookChapterActivity.currentChapter;
            bookName = book.getBookName();
            fileName = book.getFileName();
            chapterNumber = chapter.getIndexNumber();
            chapterName = chapter.getTitle();
            bookLang = chapter.getLang();
        } else
            return false;
        // The chapter list keeps the archive it read; it is reused only when it is this book's.
        Book listBook = BookChapterActivity.currentBook;
        if (listBook != null && fileName.equals(listBook.getFileName()))
            bookData = BookChapterActivity.chapterData;
        return true;
    }

    /**
     * Runs on a worker thread. The chapter is the archive entry named by the chapter number, as
     * RepViewerListActivity.readChapterLine finds its entries. Each line of the entry is split on
     * stringTable.get(57): the first piece is a group, the rest are its children. Blank lines are
     * skipped, and a line whose group text repeats adds its children to the first such group.
     */
    private void loadChapter() {
        byte[] bytes = bookData != null ? bookData : AssetLoader.readBytes(activity,
                fileName + stringTable.get(48), stringTable);
        List<String> groups = new ArrayList<>();
        HashMap<String, List<String>> children = new HashMap<>();
        if (bytes != null) {
            ZipInputStream inputStream = new ZipInputStream(new ByteArrayInputStream(bytes));
            try {
                ZipEntry zipEntry;
                while ((zipEntry = inputStream.getNextEntry()) != null) {
                    if (!zipEntry.isDirectory()
                            && zipEntry.getName().equals(String.valueOf(chapterNumber))) {
                        BufferedReader bufferedReader = new BufferedReader
                                (new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            String[] parts = line.split(stringTable.get(57));
                            if (line.trim().length() == 0 || parts.length == 0)
                                continue;
                            List<String> items = children.get(parts[0]);
                            if (items == null) {
                                items = new ArrayList<>();
                                children.put(parts[0], items);
                                groups.add(parts[0]);
                            }
                            for (int i = 1; i < parts.length; i++)
                                items.add(parts[i]);
                        }
                        break;
                    }
                }
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Loaded once per process and shared with DictionaryActivity.
        if (dictInBook && MainActivity.dictionaries == null)
            MainActivity.dictionaries = MainActivity.loadDictionaries(activity, stringTable);
        runOnUiThread(() -> showChapter(groups, children));
    }

    /**
     * Every group starts expanded. With the dictionary-in-book setting off the adapter gets no
     * index, so no word is tappable.
     */
    private void showChapter(List<String> groups, HashMap<String, List<String>> children) {
        IndexExpandableAdapter adapter = new IndexExpandableAdapter(listView, groups, children,
                this, dictInBook ? MainActivity.dictionaries : null, true, stringTable);
        listView.setAdapter(adapter);
        for (int i = 0; i < groups.size(); i++)
            listView.expandGroup(i);
        if (lineNumber > 0 && lineNumber < groups.size())
            listView.setSelectedGroup(lineNumber);
        groupNames = groups;
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The bookmark's line number is the first visible group. The row is written off the UI thread.
     */
    private void saveBookmark() {
        if (groupNames == null)
            return;
        long packed = listView.getExpandableListPosition(listView.getFirstVisiblePosition());
        int group = Math.max(0, ExpandableListView.getPackedPositionGroup(packed));
        Bookmark bookmark = new Bookmark(bookName, fileName, chapterNumber, group, chapterName,
                bookLang);
        new Thread(() -> new PatientDatabase(activity).saveBookmark(bookmark, stringTable)).start();
    }

    /**
     * Shows the tapped word's dictionary entry the way DictionaryActivity lists one. Words with no
     * entry show nothing.
     */
    @Override
    public void onWordClick(int position, int column, String word) {
        if (!dictInBook || MainActivity.dictionaries == null)
            return;
        String key = word.toLowerCase();
        if (key.length() < 2)
            return;
        HashMap<String, String> dictionary = MainActivity.dictionaries.get(key.substring(0, 2));
        String value = dictionary == null ? null : dictionary.get(key);
        if (value == null)
            return;
        ArrayList<String> entry = new ArrayList<>();
        String[] keyAndMeaning = new String[] {key, value.replace(stringTable.get(199), stringTable.get(367))};
        entry.add(String.format(stringTable.get(92), (Object[]) keyAndMeaning));
        new AlertDialog.Builder(activity)
                .setAdapter(new WordMeaningAdapter(activity, entry, stringTable), null)
                .show();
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
        // buildLayout creates adView and the list, so it must run before both are used.
        contentFrame.addView(buildLayout(activity));
        adView.setAdUnitId(stringTable.get(639));
        adView.loadAd(new AdRequest.Builder().build());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        listView = findViewById(R.id.list);
        if (readExtras(getIntent().getExtras())) {
            setTitle(bookName);
            new Thread(this::loadChapter).start();
        } else
            progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, R.id.action_confirm, Menu.NONE, stringTable.get(281));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_bookmark_black_24dp);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_confirm) {
            saveBookmark();
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stacks the ad and the chapter list below it. The adapter draws its own arrows, so the
     * list's group indicator is removed.
     */
    RelativeLayout buildLayout(Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        RelativeLayout root = new RelativeLayout(context);
        int padding = (int) (10 * scale + 0.5f);
        root.setPaddingRelative(padding, padding, padding, padding);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        adView = new AdView(context);
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adView.setId(R.id.mAdView);
        adView.setAdSize(AdSize.BANNER);
        adView.setVisibility(View.GONE);
        root.addView(adView);
        adView.setLayoutParams(adParams);

        ExpandableListView list = new ExpandableListView(context);
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listParams.addRule(RelativeLayout.BELOW, R.id.mAdView);
        list.setId(R.id.list);
        list.setGroupIndicator(null);
        list.setFastScrollEnabled(true);
        root.addView(list);
        list.setLayoutParams(listParams);

        return root;
    }
}
