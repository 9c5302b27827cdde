/*
 * Shows the saved bookmarks from PatientDatabase in a list with a collapsible search card. Tapping
 * a bookmark opens it in BookViewerActivity, and the user can delete one bookmark or all of them.
 * onCreate builds the views in code, starts the banner ad and loads the bookmarks on a worker
 * thread; loadBookmarks then calls initViews on the UI thread. Every search or deletion goes
 * through refreshBookmarks, which numbers a filter pass in filterRuns and runs it on its own
 * thread. Only the newest pass publishes its result into filteredBookmarks and rebuilds the
 * adapter in updateList, so list positions always index filteredBookmarks rather than bookmarks.
 */
package app.garrevio.mirrorlite.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.BookmarkAdapter;
import app.garrevio.mirrorlite.model.Bookmark;
import app.garrevio.mirrorlite.storage.DownloadWriter;
import app.garrevio.mirrorlite.storage.PatientDatabase;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class BookmarkViewerActivity extends BaseActivity {

    /**
     * Full set read from the database. Deletions shrink it in place and each filter pass reads it.
     */
    ArrayList<Bookmark> bookmarks;
    /**
     * Subset currently on screen, assigned only in the UI-thread block of filterBookmarks. It can
     * be the very same list object as bookmarks when the query needs no filtering.
     */
    ArrayList<Bookmark> filteredBookmarks;
    ListView listView;
    EditText searchInput;
    ImageButton clearButton;
    Button searchButton;
    TextView counterText;
    RelativeLayout container;
    /**
     * Read from prefs in initViews and flipped by the show/hide menu item. It chooses both the
     * card visibility and the arrow icon.
     */
    boolean searchHidden;
    /**
     * Captured on each context item selection; its position is read by the delete dialog's confirm
     * button later on.
     */
    AdapterView.AdapterContextMenuInfo contextMenuInfo;
    private AdView adView;
    /**
     * Pass counter, incremented in refreshBookmarks and compared in the posted result block so
     * that an older, slower pass cannot overwrite a newer one.
     */
    int filterRuns;

    private boolean onClearLongClick(View view) {
        // Returning true consumes the long press, so the menu item's click does not also fire.
        Toast.makeText(activity, stringTable.get(286), Toast.LENGTH_SHORT).show();
        return true;
    }

    private void updateList() {
        // The counter is built from format entry 61, label 60 and the shown size; with 3 of 10
        // bookmarks matching, the number passed is 3.
        counterText.setText(String.format(stringTable.get(61),
                stringTable.get(60), filteredBookmarks.size()));
        // A fresh adapter is created on every refresh instead of updating the old one, and the
        // list is re-registered for its context menu each time.
        ArrayAdapter<Bookmark> adapter = new BookmarkAdapter(filteredBookmarks, activity, stringTable);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        registerForContextMenu(listView);
    }

    /**
     * which is a position in filteredBookmarks, not in bookmarks; dialog and id are not used. The
     * database row is deleted by the bookmark's getPosition value, the object is removed from the
     * full list, and a new filter pass updates the list and counter.
     */
    private void deleteBookmark(int which, DialogInterface dialog, int id) {
        // The Patients folder under the app directory goes to DownloadWriter.saveToDownloads
        // before any row is deleted.
        File patientsDir = new File(MainActivity.getAppDirectory(activity, stringTable), "Patients");
        DownloadWriter.saveToDownloads(activity, patientsDir);
        Bookmark bookmark = filteredBookmarks.get(which);
        PatientDatabase database = new PatientDatabase(activity);
        database.deleteBookmark(bookmark.getPosition());
        bookmarks.remove(bookmark);
        refreshBookmarks();
        Toast.makeText(activity, stringTable.get(289), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the worker thread started in onCreate. initViews must wait for it because initViews
     * reads bookmarks.size() to choose the search mode.
     */
    private void loadBookmarks() {
        PatientDatabase database = new PatientDatabase(activity);
        bookmarks = database.getBookmarks();
        //Initialise user controls on the UI thread
        runOnUiThread(this::initViews);
    }

    /**
     * Posted from onCreateOptionsMenu so that the action views exist when looked up. findViewById
     * can return null when an item is not shown as a view, for instance when it sits in the
     * overflow, which the null checks cover.
     */
    private void bindLongClickListeners() {
        View showHideView = findViewById(R.id.action_show_hide);
        if (showHideView != null) {
            showHideView.setOnLongClickListener(this::onShowHideLongClick);
        }
        View clearView = findViewById(R.id.action_clear);
        if (clearView != null) {
            clearView.setOnLongClickListener(this::onClearLongClick);
        }
    }

    /**
     * Deletes the rows one at a time by each bookmark's getPosition. It then empties the full list
     * and refilters, so the list shows empty with a count of 0.
     */
    private void clearAllBookmarks(DialogInterface dialog, int id) {
        File patientsDir = new File(MainActivity.getAppDirectory(activity, stringTable), "Patients");
        DownloadWriter.saveToDownloads(activity, patientsDir);
        PatientDatabase database = new PatientDatabase(activity);
        for (Bookmark bookmark : bookmarks) {
            database.deleteBookmark(bookmark.getPosition());
        }
        bookmarks.clear();
        refreshBookmarks();
        Toast.makeText(activity, stringTable.get(292), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on a worker thread. Every keyword must occur in the book name or the chapter name. For
     * example, keywords "abc" and "xyz" match book "ABC Notes" with chapter "Xyz", but not a
     * bookmark holding only "abc". The result is published on the UI thread, and only if no newer
     * filter has started since.
     */
    private void filterBookmarks(int run) {
        // Trimmed and lowercased so matching ignores case; "  ABC " becomes "abc", matching the
        // lowercased names below.
        String query = searchInput.getText().toString().trim().toLowerCase();
        ArrayList<Bookmark> found;
        // When the query equals table entry 366, no keyword test runs and every bookmark is shown.
        if (!query.equals(stringTable.get(366))) {
            // String.split treats entry 368 as a regular expression, so the keywords are whatever
            // pieces lie between matches of it.
            String[] keywords = query.split(stringTable.get(368));
            found = new ArrayList<>();
            for (int i = 0; i < bookmarks.size(); i++) {
                //Search all keywords as and, if present in the Strings array list
                //will be shown.
                boolean isPresent = true;
                // A single missing keyword sets isPresent to false, and no later keyword can set
                // it back.
                for (String s : keywords) {
                    if (!bookmarks.get(i).getBookName().toLowerCase().contains(s)
                            && !bookmarks.get(i).getChapterName().toLowerCase().contains(s)) {
                        //If any search keyword is not present in the Strings, information won't be shown
                        isPresent = false;
                    }
                }
                //Add if search matches
                if (isPresent) {
                    found.add(bookmarks.get(i));
                }
            }
        } else {
            // The full list itself is published here without copying, so later removals from
            // bookmarks also change filteredBookmarks.
            found = bookmarks;
        }
        //Can not update list from another thread
        runOnUiThread(() -> {
            // With passes 4 and 5 started and pass 4 finishing last, run 4 differs from filterRuns
            // 5 and that stale result is dropped.
            if (run != filterRuns)
                return;
            filteredBookmarks = found;
            updateList();
        });
    }

    private void refreshBookmarks() {
        //Initialise search list in another thread, numbered so only the newest one is shown
        int run = ++filterRuns;
        Thread thread = new Thread(() -> filterBookmarks(run));
        thread.start();
    }

    private void onClearSearchClick(View v) {
        //Clear the search box content
        searchInput.setText(stringTable.get(366));
        refreshBookmarks();
    }

    private void onSearchClick(View v) {
        refreshBookmarks();
    }

    private void onListItemClick(AdapterView parent, View v, int position, long id) {
        //Navigate to the Reader layout
        Intent bmIntent = new Intent(this, BookViewerActivity.class);
        // position comes from the adapter over filteredBookmarks, and the whole Bookmark object
        // travels as an extra under key 284.
        bmIntent.putExtra(stringTable.get(284), filteredBookmarks.get(position));
        startWithAd(activity, bmIntent);


    }

    /**
     * Finds by id the views that createLayout made; onCreate adds that layout to contentFrame
     * before starting the loading thread, so these lookups succeed.
     */
    private void initViews() {
        container = findViewById(R.id.container);
        listView = findViewById(R.id.lv_search);
        searchInput = findViewById(R.id.et_search);
        clearButton = findViewById(R.id.ib_clear);
        counterText = findViewById(R.id.tv_counter);
        searchButton = findViewById(R.id.btn_search);
        //Set the activity title
        setTitle(stringTable.get(281));

        //If number of searchable items is to0 many, searching on every key stroke might slow down the app
        //So search on click event only
        if (bookmarks.size() >= 10000) {
            searchButton.setVisibility(View.VISIBLE);
        }
        // The first pass fills the list and counter before any typing.
        refreshBookmarks();
        clearButton.setOnClickListener(this::onClearSearchClick);
        searchButton.setOnClickListener(this::onSearchClick);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //Update clear button visibility as per search content
                if (searchInput.getText().toString().length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
                //Search on every key stroke if number of searchable items is reasonable,
                //If the number is too big, search on Click event
                if (bookmarks.size() < 10000) {
                    refreshBookmarks();
                } else {
                    // For large lists a keystroke only shows the button; the list keeps its last
                    // result until the button is pressed.
                    searchButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        listView.setOnItemClickListener((parent, view, position, id) -> onListItemClick(parent, view, position, id));
        // createLayout builds the card GONE, so
        // this decides its first visibility.
        searchHidden = prefs.getBoolean(MainActivity.getKey(stringTable.get(86)), false);
        //Initialise card visibility
        if (searchHidden) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }
        // progressBar belongs to BaseActivity; hiding it marks the end of the load that began in
        // onCreate.
        progressBar.setVisibility(View.GONE);
    }

    private boolean onShowHideLongClick(View view) {
        Toast.makeText(activity, stringTable.get(276), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Item ids are the indices of the split menu string from onCreateContextMenu. Only id 0 does
     * anything, by opening a delete confirmation; every other id returns true without acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Taken now, as a position in filteredBookmarks, and captured by the dialog's confirm
        // lambda for later use.
        int id = contextMenuInfo.position;
        if (itemId == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(stringTable.get(31));
            builder.setMessage(stringTable.get(290));
            builder.setPositiveButton(stringTable.get(33), (dialog, which) -> deleteBookmark(id, dialog, which));
            builder.setNegativeButton(stringTable.get(34), null);
            builder.show();

        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Set preferred language
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        // createLayout also assigns adView, so it must run before the ad calls below, which would
        // fail on a null adView otherwise.
        RelativeLayout relativeLayout = createLayout(activity, stringTable);
        contentFrame.addView(relativeLayout);
        AdRequest ad = new AdRequest.Builder().build();
        adView.setAdUnitId(stringTable.get(639));
        adView.loadAd(ad);
        // The banner is created GONE and becomes visible only after an ad has loaded.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        // The database read stays off the UI thread; initViews follows once it finishes.
        Thread thread = new Thread(this::loadBookmarks);
        thread.start();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.lv_search) {
            menu.setHeaderTitle(stringTable.get(66));
            // Entry 285 is split on entry 4, and each piece's index becomes its item id, which
            // onContextItemSelected tests against 0.
            String[] menuItems = stringTable.get(285).split(stringTable.get(4));
            for (int i = 0; i < menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.add(Menu.NONE, R.id.action_show_hide, Menu.NONE, stringTable.get(276));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The icon reflects whatever searchHidden holds when the menu is built.
        if (searchHidden) {
            menuItem.setIcon(R.drawable.ic_expand_less_black_24dp);
        } else {
            menuItem.setIcon(R.drawable.ic_expand_more_black_24dp);
        }
        // clear data options
        MenuItem clearItem = menu.add(Menu.NONE, R.id.action_clear, 1, stringTable.get(286));
        clearItem.setIcon(R.drawable.ic_delete_black_24dp);
        clearItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Posting defers the binding until after this call returns and the menu has been laid out.
        Handler handler = new Handler();
        handler.post(this::bindLongClickListeners);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_show_hide) {
            // Only the in-memory flag and icon change here; animateBarVisibility shows or hides
            // the card.
            searchHidden = !searchHidden;
            if (searchHidden) {
                item.setIcon(R.drawable.ic_expand_less_black_24dp);
            } else {
                item.setIcon(R.drawable.ic_expand_more_black_24dp);
            }
            animateBarVisibility(activity, container, searchHidden);
            return true;
        }
        if (id == R.id.action_clear) {
            // Clearing everything goes through a confirmation dialog; the confirm button runs
            // clearAllBookmarks.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(stringTable.get(31));
            builder.setMessage(stringTable.get(291));
            builder.setPositiveButton(stringTable.get(33), (dialog, which) -> clearAllBookmarks(dialog, which));
            builder.setNegativeButton(stringTable.get(34), null);
            builder.show();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds the tree: a root padded by 10dp on every side, a banner at the top, the search card
     * below it holding the text box, clear button, search button and counter, and the list below
     * the card. dp values become pixels as (int)(dp * density + 0.5f); at density 1.5, 10dp gives
     * 15px and 40dp gives 60px.
     */
    RelativeLayout createLayout(Context context, ArrayList<String> stringTable) {
        float scale = context.getResources().getDisplayMetrics().density;
        RelativeLayout relativeLayout_2 = new RelativeLayout(context);
        ViewGroup.LayoutParams relativeLayout_2LayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int marginSize = (int) (10 * scale + 0.5f);

        relativeLayout_2.setPaddingRelative(marginSize, marginSize, marginSize, marginSize);
        relativeLayout_2.setLayoutParams(relativeLayout_2LayoutParams);

        adView = new AdView(context);
        RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        adView.setId(R.id.mAdView);

        adView.setAdSize(AdSize.BANNER);
        adView.setVisibility(View.GONE);
        relativeLayout_2.addView(adView);
        adView.setLayoutParams(adViewLayoutParams);

        RelativeLayout relativeLayout_5 = new RelativeLayout(context);
        RelativeLayout.LayoutParams relativeLayout_5LayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        relativeLayout_5LayoutParams.addRule(RelativeLayout.BELOW, R.id.mAdView);

        relativeLayout_5.setId(R.id.container);
        // The card starts GONE; initViews decides whether it appears.
        relativeLayout_5.setVisibility(View.GONE);
        relativeLayout_2.addView(relativeLayout_5);
        relativeLayout_5.setLayoutParams(relativeLayout_5LayoutParams);

        AppCompatEditText appCompatEditText = new AppCompatEditText(context);
        RelativeLayout.LayoutParams appCompatEditTextLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        appCompatEditText.setId(R.id.et_search);

        appCompatEditText.setEms(10);
        appCompatEditText.setHint(stringTable.get(63));
        appCompatEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        appCompatEditText.setMaxLines(1);
        int marginSize2 = (int) (15 * scale + 0.5f), marginSize3 = (int) (40 * scale + 0.5f);
        // The 40dp end padding keeps typed text out from under the clear button, which is aligned
        // to the card's end over the box.
        appCompatEditText.setPadding(marginSize, marginSize2, marginSize3, marginSize2);
        relativeLayout_5.addView(appCompatEditText);
        appCompatEditText.setLayoutParams(appCompatEditTextLayoutParams);

        AppCompatImageButton appCompatImageButton = new AppCompatImageButton(context);
        RelativeLayout.LayoutParams appCompatImageButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        appCompatImageButton.setId(R.id.ib_clear);

        appCompatImageButtonLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.et_search);
        appCompatImageButtonLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.et_search);
        appCompatImageButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);

        appCompatImageButton.setBackgroundColor(Color.TRANSPARENT);
        appCompatImageButton.setContentDescription(stringTable.get(64));
        appCompatImageButton.setPadding(marginSize, marginSize, marginSize, marginSize);
        appCompatImageButton.setImageResource(R.drawable.ic_clear_black_24dp);
        // Hidden until text is entered; onTextChanged switches it between VISIBLE and GONE after
        // that.
        appCompatImageButton.setVisibility(View.INVISIBLE);
        relativeLayout_5.addView(appCompatImageButton);
        appCompatImageButton.setLayoutParams(appCompatImageButtonLayoutParams);

        // search button element
        AppCompatButton appCompatButton = new AppCompatButton(context);
        RelativeLayout.LayoutParams appCompatButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        appCompatButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        appCompatButtonLayoutParams.addRule(RelativeLayout.BELOW, R.id.et_search);

        appCompatButton.setText(stringTable.get(65));
        appCompatButton.setId(R.id.btn_search);
        // Stays GONE unless there are 10000 or more bookmarks; the counter is placed relative to
        // it.
        appCompatButton.setVisibility(View.GONE);
        relativeLayout_5.addView(appCompatButton);
        appCompatButton.setLayoutParams(appCompatButtonLayoutParams);

        // text view
        AppCompatTextView appCompatTextView = new AppCompatTextView(context);
        RelativeLayout.LayoutParams appCompatTextViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        appCompatTextViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        appCompatTextViewLayoutParams.addRule(RelativeLayout.BELOW, R.id.btn_search);

        appCompatTextView.setId(R.id.tv_counter);
        relativeLayout_5.addView(appCompatTextView);
        appCompatTextView.setLayoutParams(appCompatTextViewLayoutParams);

        ListView listView = new ListView(context);
        RelativeLayout.LayoutParams listViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listView.setId(R.id.lv_search);
        listView.setFastScrollEnabled(true);
        listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

        // The list is placed below the search card and below the banner, which the card itself
        // follows.
        listViewLayoutParams.addRule(RelativeLayout.BELOW, R.id.container);
        listViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);

        // 0dp works out as (int)(0 * scale + 0.5f), which is 0 at any density.
        listViewLayoutParams.topMargin = (int) (0 * scale + 0.5f);
        relativeLayout_2.addView(listView);
        listView.setLayoutParams(listViewLayoutParams);
        return relativeLayout_2;
    }
}
