/*
 * Shows a searchable grid of books for one tag taken from the launching intent, with a banner ad
 * above it. onCreate applies the locale and builds the whole layout in code, then starts a worker
 * thread that reads the book list from an asset and passes it to initViews on the UI thread.
 * initViews wires the listeners and runs filterBooks, which runs again on every text change and
 * keeps only books whose name or author contains each typed keyword. Search history is loaded in
 * onResume and saved in onPause or when the field is cleared. The menu item toggles the search
 * container.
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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.BookGridAdapter;
import app.garrevio.mirrorlite.storage.AssetLoader;
import app.garrevio.mirrorlite.model.Book;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class BookIndexActivity extends BaseActivity {

    private AdView adView;
    MultiAutoCompleteTextView searchField;
    RelativeLayout resultContainer;
    GridView bookGrid;
    TextView counterText;
    ImageButton clearButton;
    /**
     * Every book whose first field matches the intent tag. It is assigned on the worker thread and
     * read on the UI thread only after initViews has been posted.
     */
    ArrayList<Book> allBooks;
    /**
     * The list the grid adapter shows. It is either a new subset or the same object as allBooks,
     * and onBookClicked indexes it by grid position.
     */
    ArrayList<Book> filteredBooks;
    /**
     * Null until the first onResume; the clear button and onPause both pass it to the shared
     * history helpers.
     */
    private ArrayList<String> recentSearches;
    /**
     * True when the search container is collapsed. It sets the menu icon and is reloaded from
     * preferences in initViews.
     */
    boolean hidden;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before buildLayout so that views created below pick up the
        // configured language.
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        contentFrame.addView(buildLayout(activity,stringTable));
        AdRequest adRequest = new AdRequest.Builder().build();

        // adView is created inside buildLayout, so this must come after the addView call above or
        // it would be null.
        adView.setAdUnitId(stringTable.get(639));
        adView.loadAd(adRequest);

        // The banner is built GONE and becomes visible only once an ad has actually loaded, so no
        // empty strip is shown on failure.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        // Load the book list off the UI thread
        new Thread(() -> loadBooks()).start();
    }

    /**
     * Runs on a worker thread. allBooks is assigned here, and views are only touched through
     * runOnUiThread: the title at once, the rest once the list is ready.
     */
    private void loadBooks() {
        Bundle args = getIntent().getExtras();
        String tag = null;
        if (args != null) {
            tag = args.getString(stringTable.get(39));
            runOnUiThread(() -> setTitle(args.getString(stringTable.get(40))));
        }

        // When no extras were passed, tag stays null, and readBooksFor then returns an empty list
        // because equalsIgnoreCase(null) is false.
        allBooks = readBooksFor(tag);
        String[] wordList= collectSearchTerms(allBooks);
        runOnUiThread(() -> initViews(wordList));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The icon reflects hidden at the moment the menu is built.
        MenuItem item = menu.add(Menu.NONE, R.id.action_show_hide, Menu.NONE, stringTable.get(276));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(hidden ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
        // The menu item view exists only after the menu is laid out, so attach the long-click hint later
        new Handler().post(() -> attachLongClickHandler());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_show_hide) {
            // Flips the state, updates the icon to match, and animates the container rather than
            // just setting its visibility.
            hidden = !hidden;
            item.setIcon(hidden ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
            animateBarVisibility(activity, resultContainer, hidden);
            return true;
        }
        else if(id == android.R.id.home ) {  onBackPressed();return true;}
        return super.onOptionsItemSelected(item);
    }

    private void attachLongClickHandler(){
        // Looks up the view the toolbar created for the menu item; it is null if the item is shown
        // in the overflow instead.
        View item=findViewById(R.id.action_show_hide);
        if(item!=null) {
            item.setOnLongClickListener(view -> onShowHideLongClick(view));
        }
    }

    private boolean onShowHideLongClick(View v) {
        Toast.makeText(activity, stringTable.get(276), Toast.LENGTH_SHORT).show();
        return true;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The views are set up only after the background load has finished
        if (searchField != null) {
            RepViewerListActivity.saveSearchHistory(searchField.getText().toString(), recentSearches, activity);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Reloaded on each resume so history saved by other screens through the same helper is
        // seen here.
        recentSearches = RepViewerListActivity.loadSearchHistory(activity);
    }

    private void filterBooks() {
        // The search text is trimmed and lowercased, and matching below lowercases book fields, so
        // the match ignores case.
        String key = searchField.getText().toString().trim().toLowerCase();
        // When the key equals this string-table entry, no filtering happens and the grid shows the
        // full list itself.
        if(!key.equals(stringTable.get(366))) {
            // The key is split on a string-table separator as a regex. Each part must match, for
            // example keys war and peace keep a book named War and Peace but drop War Stories
            // unless its author contains peace.
            String[] keys=key.split(stringTable.get(62));
            filteredBooks = new ArrayList<>();

            for (int i = 0; i < allBooks.size(); i++) {
                boolean matched=true;

                for(String keyWord: keys){
                    if (!(allBooks.get(i).getBookName().toLowerCase().contains(keyWord) ||
                            allBooks.get(i).getAuthor().toLowerCase().contains(keyWord)) )  matched=false;

                }
                if(matched) filteredBooks.add(allBooks.get(i));
            }
        }else filteredBooks = allBooks;
        // The counter uses a format entry filled with a label entry and the number of matching
        // books.
        counterText.setText(String.format((stringTable.get(61)), stringTable.get(60), filteredBooks.size()));
        ArrayAdapter<Book> arrayAdapter =
                new BookGridAdapter(activity, filteredBooks);
        // A new adapter is set on each call, so the grid always reflects the freshly built
        // filteredBooks.
        bookGrid.setAdapter(arrayAdapter);
        arrayAdapter.notifyDataSetChanged();
    }




    private ArrayList<Book> readBooksFor(String lang ){
        ArrayList<Book> list=new ArrayList<>();
        // The asset path is the concatenation of two string-table entries; a null result leaves
        // the list empty.
        ArrayList<String> lines = AssetLoader.readLines(activity
                , stringTable.get(197)+
                stringTable.get(48), stringTable);
        if (lines != null) {
            int row = 0;
            for (String line : lines) {
                // Skip comment lines
                if(!(line.startsWith(stringTable.get(263)))){
                    // Each data line must split into at least five fields, since indexes 0 to 4
                    // are read without a length check.
                    String[] fields = line.split(stringTable.get(57));
                    // Row counts only the lines kept, so the matching books get positions 0, 1, 2
                    // and so on regardless of skipped lines.
                    if (fields[0].equalsIgnoreCase(lang))
                        list.add(new Book(fields[0],fields[1],fields[2],fields[3],fields[4],row++));
                }
            }
        }
        return  list;
    }

    public static String[] collectSearchTerms(ArrayList<Book> books) {
        // A HashSet removes duplicate words across all books, so the returned array has no fixed
        // order.
        Set<String> set = new HashSet<>();
        for (Book book : books) {
            if (book.getBookName() != null) {
                set.addAll(BookViewerActivity.splitWords(book.getBookName()));
            }
            if (book.getAuthor() != null) {
                set.addAll(BookViewerActivity.splitWords(book.getAuthor()));
            }
        }
        // Null names or authors are skipped above, so a book lacking both adds no terms.
        return set.toArray(new String[0]);
    }


    private void onClearClicked(View view) {
        String value = searchField.getText().toString();
        // One button serves two roles: with text it saves that text to history and resets the
        // field, with no text it opens the history dialog.
        if (value.length() > 0)  {
            RepViewerListActivity.saveSearchHistory(value, recentSearches, activity);
            searchField.setText(stringTable.get(366));
        } else {
            RepViewerListActivity.showSearchHistoryDialog(activity, searchField, recentSearches);
        }
    }


    private void onBookClicked(AdapterView av, View v, int position, long id) {
        // Valid because filteredBooks is the same list the current adapter was built from, so grid
        // positions line up with it.
        final Book book = filteredBooks.get(position);
        Intent i = new Intent(activity, BookChapterActivity.class);
        i.putExtra(stringTable.get(58), book);
        // The notice is only informational; the chapter screen is started in either case.
        if(book.isExists().equals("0"))  Toast.makeText(activity,stringTable.get(660),Toast.LENGTH_LONG).show();
        startWithAd(activity,i);
    }

    private void initViews(String[] wordList) {
        resultContainer = findViewById(R.id.container);
        bookGrid = findViewById(R.id.mainGrid);
        searchField = findViewById(R.id.et_search);
        clearButton = findViewById(R.id.ib_clear);
        counterText = findViewById(R.id.tv_counter);
        clearButton.setOnClickListener(this::onClearClicked);
        bookGrid.setOnItemClickListener(this::onBookClicked);
        // Called once before the text listener is added, so the grid and counter are filled with
        // the full list on first display.
        filterBooks();
        // Suggest words from book names and authors
        RepViewerListActivity.setSearchSuggestions(searchField,wordList,activity);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                int resource;
                // The button shows a clear icon while there is text and a history icon when empty,
                // matching the two branches of onClearClicked.
                if (searchField.getText().toString().length() > 0) {
                    resource = R.drawable.ic_clear_black_24dp;
                } else {
                    resource = R.drawable.ic_history_black_24dp;
                }
                clearButton.setImageResource(resource);
                filterBooks();
            }

            @Override
            public void afterTextChanged(Editable ac) {

            }
        });

        // The container is built GONE, so this saved preference decides whether it appears at all
        // when loading ends.
        hidden = prefs.getBoolean(MainActivity.getKey(stringTable.get(86)), false);
        if (hidden) {
            resultContainer.setVisibility(View.GONE);
        } else {
            resultContainer.setVisibility(View.VISIBLE);
        }
        // Hidden last, after the grid and search views are ready.
        progressBar.setVisibility(View.GONE);
    }

    // Main layout builder from passed parameters
    RelativeLayout buildLayout(Context activity, ArrayList<String> stringTable){

        float dp= activity.getResources().getDisplayMetrics().density;
        // Ten density-independent pixels rounded to the nearest pixel: density 2.0 gives 20.5,
        // stored as 20; density 1.5 gives 15.5, stored as 15.
        int padding=(int) ((10*dp)+(0.5f));
        RelativeLayout mainLayout = new RelativeLayout(activity);
            ViewGroup.LayoutParams mainParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mainLayout.setPaddingRelative(padding, padding, padding, padding);
            mainLayout.setLayoutParams(mainParams);
            // AdView
            adView = new AdView(activity);
                RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                adView.setId(R.id.mAdView);
                adView.setAdSize(AdSize.BANNER);
                // Stays GONE until the ad listener set in onCreate reports a loaded ad.
                adView.setVisibility(View.GONE);
                mainLayout.addView(adView);
                adView.setLayoutParams(adParams);
            // Parent Container
            RelativeLayout cont = new RelativeLayout(activity);
                RelativeLayout.LayoutParams contParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                contParams.addRule(RelativeLayout.BELOW, R.id.mAdView);
                cont.setId(R.id.container);
                // Starts GONE; initViews makes it visible or leaves it hidden based on the saved
                // preference.
                cont.setVisibility(View.GONE);
                mainLayout.addView(cont);
                cont.setLayoutParams(contParams);

                // Auto complete text view
                MultiAutoCompleteTextView autoComplete = new AppCompatMultiAutoCompleteTextView(activity);
                RelativeLayout.LayoutParams autoCompleteParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                autoComplete.setId(R.id.et_search);
                autoComplete.setEms(10);
                autoComplete.setHint(stringTable.get(63));
                autoComplete.setRawInputType(InputType.TYPE_CLASS_TEXT);
                autoComplete.setMaxLines(1);
                // The end padding of 40dp leaves room for the clear button, which is aligned to
                // the parent end and the field's top and bottom so it sits inside the field.
                autoComplete.setPadding(padding,Math.round(15*dp),Math.round(40*dp),Math.round(15*dp));
                cont.addView(autoComplete);
                autoComplete.setLayoutParams(autoCompleteParams);

                // Image button clear for auto complete
                ImageButton imageButton= new AppCompatImageButton(activity);
                RelativeLayout.LayoutParams imageButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                imageButton.setId(R.id.ib_clear);
                imageButtonParams.addRule(RelativeLayout.ALIGN_TOP, R.id.et_search);
                imageButtonParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.et_search);
                imageButtonParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                imageButton.setBackgroundColor(Color.TRANSPARENT);
                imageButton.setContentDescription(stringTable.get(64));
                imageButton.setPadding(padding,padding,padding,padding);
                imageButton.setImageResource(R.drawable.ic_history_black_24dp);
                cont.addView(imageButton);
                imageButton.setLayoutParams(imageButtonParams);

                // Search button
                Button button = new AppCompatButton(activity);
                RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                buttonParams.addRule(RelativeLayout.BELOW, R.id.et_search);
                button.setText(stringTable.get(65));
                button.setId(R.id.btn_search);
                // The button is never made visible in the shown code, but the counter below still
                // anchors to its id.
                button.setVisibility(View.GONE);
                cont.addView(button);
                button.setLayoutParams(buttonParams);
                // Record counter
                TextView textView = new AppCompatTextView(activity);
                RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                textViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                textViewParams.addRule(RelativeLayout.BELOW, R.id.btn_search);
                textView.setId(R.id.tv_counter);
                cont.addView(textView);
                textView.setLayoutParams(textViewParams);

            // Search grid
            GridView grid = new GridView(activity);
                RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                grid.setId(R.id.mainGrid);
                grid.setGravity(android.view.Gravity.CENTER);
                grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                grid.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

                gridParams.setMargins(0, padding, 0, 0);
                gridParams.addRule(RelativeLayout.BELOW, R.id.container);
                grid.setHorizontalSpacing(padding);
                // Two columns in portrait and three in any other orientation, decided once when
                // the layout is built.
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    grid.setNumColumns(2);
                }else {
                    grid.setNumColumns(3);
                }
                grid.setVerticalSpacing(padding);
                mainLayout.addView(grid);
                grid.setLayoutParams(gridParams);
  return mainLayout;
  };
}
