/*
 * Searches a zipped list of abbreviation and meaning pairs as the user types. onCreate builds the
 * view tree in code and starts a thread that launches a second loader thread and then posts
 * bindViews. bindViews wires the search field and applies the saved hidden state of the search
 * bar. Each text change runs filterResults over the map and installs a new list adapter. The
 * action-bar item flips the search bar's visibility with an animation.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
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

public class MedicalAbbreviationActivity extends BaseActivity {

    /**
     * Abbreviation to meaning; entries are added on the UI thread by loadAbbreviationMap's putAll,
     * and filterResults reads them on the same thread.
     */
    private HashMap<String, String> abbreviations;
    EditText searchField;
    TextView counterView;
    ImageButton clearButton;
    ListView resultList;
    RelativeLayout container;
    /**
     * Whether the search container is hidden; read from preferences in bindViews and flipped by
     * the action item, whose icon follows it.
     */
    boolean searchHidden;

    private AdView adView;

    /**
     * Matches the trimmed text as a case-insensitive substring of each key, so "bp" matches both
     * "BP" and "sBP", and an empty filter lists nothing. Results come in HashMap order, not
     * sorted. In each meaning, entry 199 is replaced by entry 367 before the pair is formatted
     * with entry 92.
     */
    private void filterResults() {

        ArrayList<String> meanings = new ArrayList<>();

        // toLowerCase() uses the default locale, which onCreate sets from langCode.
        String filterText = searchField.getText().toString().trim().toLowerCase();

        if (filterText.length() > 0) {
            for (String skey : abbreviations.keySet()) {
                if (skey.toLowerCase().contains(filterText)) {
                    String value = abbreviations.get(skey);
                    if (value != null)
                        meanings.add(String.format(stringTable.get(92), skey, value.replace(stringTable.get(199), stringTable.get(367))));
                }
            }
        }

        // The counter formats the match count with entry 61 and the label entry 60; with no
        // matches it shows entry 366.
        if (meanings.size() > 0) {
            counterView.setText(String.format(stringTable.get(61), stringTable.get(60), meanings.size()));
        } else
            counterView.setText(stringTable.get(366));

        ArrayAdapter<String> arrayAdapter = new WordMeaningAdapter(activity, meanings, stringTable);
        resultList.setAdapter(arrayAdapter);
        arrayAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the layout in code: the banner at the top, the search container below it, the demo
     * text below the container and the list below that. RelativeLayout rules refer to ids assigned
     * in this method, so each anchor view must keep its id.
     */
    private RelativeLayout buildLayout(Context ctx) {

        float density = ctx.getResources().getDisplayMetrics().density;

        RelativeLayout relativeLayout = new RelativeLayout(ctx); // Creating root_Layout as RelativeLayout
        ViewGroup.LayoutParams relativeLayoutLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Converts dp to pixels, rounding to the nearest: at density 2.75, 10 dp gives (int) (27.5
        // + 0.5) = 28 px, and 15 dp gives (int) 41.75 = 41 px.
        int dp10 = (int) (10 * density + 0.5f);
        relativeLayout.setPaddingRelative(dp10, dp10, dp10, dp10);
        relativeLayout.setLayoutParams(relativeLayoutLP); //end of root_Layout

        adView = new AdView(ctx);
        RelativeLayout.LayoutParams adViewLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        adView.setId(R.id.mAdView);
        adView.setAdSize(AdSize.BANNER);

        adView.setVisibility(View.GONE);
        relativeLayout.addView(adView); // adView adding
        adView.setLayoutParams(adViewLP); // end of adView

        RelativeLayout relativeLayout2 = new RelativeLayout(ctx); // Creating search_Layout as RelativeLayout
        RelativeLayout.LayoutParams relativeLayoutLP2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        relativeLayoutLP2.addRule(RelativeLayout.BELOW, R.id.mAdView);
        relativeLayout2.setId(R.id.container);
        // Starts GONE; bindViews sets its visibility from the saved preference.
        relativeLayout2.setVisibility(View.GONE);
        relativeLayout.addView(relativeLayout2);
        relativeLayout2.setLayoutParams(relativeLayoutLP2); //end of search_Layout

        EditText etSearch = new AppCompatEditText(ctx); // creating etSearch
        RelativeLayout.LayoutParams etSearchLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        etSearch.setId(R.id.et_search);
        etSearch.setEms(10);
        etSearch.setHint(stringTable.get(63));
        etSearch.setRawInputType(InputType.TYPE_CLASS_TEXT);
        etSearch.setMaxLines(1);

        int dp15 = (int) (15 * density + 0.5f);
        int dp40 = (int) (40 * density + 0.5f);
        // The 40 dp end padding keeps typed text clear of ibClear, which sits at the parent's end,
        // aligned to the top and bottom of the field.
        etSearch.setPadding(dp10, dp15, dp40, dp15);

        relativeLayout2.addView(etSearch);
        etSearch.setLayoutParams(etSearchLP); //end of etSearch

        ImageButton ibClear = new AppCompatImageButton(ctx); // creating imageButton ibClear
        RelativeLayout.LayoutParams ibClearLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ibClear.setId(R.id.ib_clear);
        ibClearLP.addRule(RelativeLayout.ALIGN_TOP, R.id.et_search);
        ibClearLP.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.et_search);
        ibClearLP.addRule(RelativeLayout.ALIGN_PARENT_END);
        ibClear.setBackgroundColor(Color.TRANSPARENT);

        ibClear.setContentDescription(stringTable.get(64));
        ibClear.setPadding(dp10, dp10, dp10, dp10);
        ibClear.setImageResource(R.drawable.ic_clear_black_24dp);
        // INVISIBLE keeps the button's space; onTextChanged shows it once there is text.
        ibClear.setVisibility(View.INVISIBLE);

        relativeLayout2.addView(ibClear);
        ibClear.setLayoutParams(ibClearLP); // end of ibClear

        Button btnSearch = new AppCompatButton(ctx); // creating Button btnSearch
        RelativeLayout.LayoutParams btnSearchLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        btnSearchLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        btnSearchLP.addRule(RelativeLayout.BELOW, R.id.et_search);

        btnSearch.setText(stringTable.get(65));
        btnSearch.setId(R.id.btn_search);
        btnSearch.setVisibility(View.GONE);

        relativeLayout2.addView(btnSearch);
        btnSearch.setLayoutParams(btnSearchLP); // end of btnSearch

        TextView tvCounter = new AppCompatTextView(ctx); //creating tvCounter TextView
        RelativeLayout.LayoutParams tvCounterLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvCounterLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tvCounterLP.addRule(RelativeLayout.BELOW, R.id.btn_search);
        tvCounter.setId(R.id.tv_counter);

        relativeLayout2.addView(tvCounter);
        tvCounter.setLayoutParams(tvCounterLP); // end of tvCounter

        //demo text
        TextView tvDemoText = new AppCompatTextView(ctx); //creating tvDemoText TextView
        RelativeLayout.LayoutParams tvDemoTextLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        tvDemoText.setText(stringTable.get(653));
        tvDemoTextLP.addRule(RelativeLayout.BELOW, R.id.container);
        tvDemoText.setId(R.id.tvDemoText);
        tvDemoText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        relativeLayout.addView(tvDemoText);
        tvDemoText.setLayoutParams(tvDemoTextLP); // end of tvDemoText

        ListView lv = new ListView(ctx); // creating list view lv
        RelativeLayout.LayoutParams lvLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        lv.setId(R.id.list);
        lv.setFastScrollEnabled(true);
        lv.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        lvLP.addRule(RelativeLayout.BELOW, R.id.tvDemoText);

        relativeLayout.addView(lv);
        lv.setLayoutParams(lvLP); // end of list view
        return relativeLayout;
    }

    /**
     * Setting the text fires the TextWatcher, which hides this button and refilters the list.
     */
    private void onClearClick(View v) {
        searchField.setText(stringTable.get(366));
    }

    /**
     * Runs on the UI thread after loadAbbreviations and finds the views from buildLayout by id, so
     * that tree must already be attached. The title comes from the extra under entry 40 when
     * extras exist.
     */
    private void bindViews() {
        // Make View objects.
        container = findViewById(R.id.container);
        clearButton = findViewById(R.id.ib_clear);
        searchField = findViewById(R.id.et_search);
        counterView = findViewById(R.id.tv_counter);
        resultList = findViewById(R.id.list);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            setTitle(extras.getString(stringTable.get(40)));
        }
        clearButton.setOnClickListener(this::onClearClick);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // The clear button is shown exactly when the field holds text.
                if (searchField.getText().toString().length() > 0)
                    clearButton.setVisibility(View.VISIBLE);
                else
                    clearButton.setVisibility(View.INVISIBLE);
                filterResults();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // A missing preference means false, so the search bar is shown.
        searchHidden = prefs.getBoolean(MainActivity.getKey(stringTable.get(86)), false);
        if (searchHidden) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }

        progressBar.setVisibility(View.GONE);
    }

    /**
     * A long press shows entry 276, the same text as the menu item's title, as a toast; returning
     * true consumes the press.
     */
    private boolean onToggleLongClick(View v) {
        Toast.makeText(activity, stringTable.get(276), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Runs on the worker thread. The returned map is filled later on the UI thread, so bindViews
     * may run while it is still empty; text typed before the entries arrive finds nothing until
     * the text changes again.
     */
    private void loadAbbreviations() {
        // load abbreviations
        abbreviations = loadAbbreviationMap(activity, stringTable);
        runOnUiThread(this::bindViews);
    }

    /**
     * The item's view exists only after the menu is laid out, so this runs from a posted message,
     * and the null check covers a lookup that finds no view.
     */
    private void attachToggleListener() {
        // enabling long click for toggle button
        View ibToggle = findViewById(R.id.action_show_hide);
        if (ibToggle != null) {
            ibToggle.setOnLongClickListener(this::onToggleLongClick);
        }
    }

    /**
     * Returns at once with an empty map. The started thread reads the entries into its own map and
     * adds them to the returned one on the UI thread when done. Lines with fewer than two columns
     * are skipped, and for duplicate keys the last value wins.
     */
    HashMap<String, String> loadAbbreviationMap(Activity activity, ArrayList<String> stringTable) {
        HashMap<String, String> abbreviations = new HashMap<>();
        new Thread(() -> {
            HashMap<String, String> loaded = new HashMap<>();
            // The asset named by entry 445 is read whole into memory before unzipping.
            byte[] data = AssetLoader.readBytes(activity, stringTable.get(445), stringTable);
            if (data != null) {
                ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(data));
                try {
                    ZipEntry entry;
                    BufferedReader reader;
                    // For every zip entry
                    while ((entry = zipStream.getNextEntry()) != null)
                        if (!entry.isDirectory()) {
                            // Only entries that are not directories are read; each one's text is
                            // decoded as UTF-8.
                            reader = new BufferedReader(new InputStreamReader(zipStream, StandardCharsets.UTF_8));
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // split without a limit drops trailing empty strings, so a line
                                // with an empty second column has length 1 and is skipped; columns
                                // past the second are ignored.
                                String[] columns = line.split(stringTable.get(57));
                                if (columns.length > 1)
                                    loaded.put(columns[0], columns[1]);
                            }
                            zipStream.closeEntry();
                        }
                    zipStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Merging on the UI thread keeps every write to the shared map on the thread where
            // filterResults reads it.
            activity.runOnUiThread(() -> abbreviations.putAll(loaded));
        }).start();
        return abbreviations;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default locale and the resources' configuration follow langCode before the views are
        // built.
        Locale locale = new Locale(langCode);

        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;

        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());

        contentFrame.addView(buildLayout(activity));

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

        // Loading runs off the UI thread; progressBar stays visible until bindViews hides it.
        new Thread(() -> loadAbbreviations()).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Added in code under R.id.action_show_hide, the id that onOptionsItemSelected and
        // attachToggleListener look for; the icon reflects searchHidden at the time the menu is
        // created.
        MenuItem hideShow = menu.add(Menu.NONE, R.id.action_show_hide, Menu.NONE, stringTable.get(276));
        hideShow.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        hideShow.setIcon(searchHidden ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
        // Posting defers the view lookup until after the menu's views exist.
        new Handler().post(this::attachToggleListener);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle presses on the action bar items.
        int itemId = item.getItemId();
        if (itemId == R.id.action_show_hide) {
            // Flips the flag, then sets the icon and animates the container from the new value.
            searchHidden = !searchHidden;
            item.setIcon(searchHidden ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
            BaseActivity.animateBarVisibility(activity, container, searchHidden);
            return true;
        } else if (itemId == android.R.id.home) {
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
}
