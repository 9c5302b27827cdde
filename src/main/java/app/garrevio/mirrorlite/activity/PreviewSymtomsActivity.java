/*
 * Shows the user's stored selection of rubrics as a multi-choice list, with a keyword filter, a
 * remedy popup on long press and a button that opens the analyzer. The whole screen is built in
 * code by buildLayout, which must run in onCreate before any view lookup or ad call, because those
 * views and the AdView field exist only once it has run. Each onResume reloads the stored rubrics
 * on a background thread and posts onRubricsLoaded to the UI thread. That method binds the list
 * through filterRubrics. Checks are tracked in checkedRubrics by English symptom text. Deleting
 * checked rubrics re-encrypts the stored selection, and onPause writes the list and search history
 * back.
 */
package app.garrevio.mirrorlite.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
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
import app.garrevio.mirrorlite.adapter.RubricSymptomAdapter;
import app.garrevio.mirrorlite.storage.AesCipher;
import app.garrevio.mirrorlite.model.Rubric;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * All selected rubric list will be shown in this activity with longpress option to see remedies. User
 * can check rubrics and remove them. It also has search option to filter the rubrics.
 */

public class PreviewSymtomsActivity extends BaseActivity {

    /**
     * These views are looked up in onCreate by the ids that buildLayout assigns, so the ids in
     * both places must stay in step.
     */
    ListView listView;
    MultiAutoCompleteTextView searchText;
    ImageButton clearButton;
    FloatingActionButton fab;
    TextView counterView;
    RelativeLayout container;

    String sourceTitle;
    int bookIndex;
    /**
     * A new adapter is built on every filter pass and every deletion, so this field always refers
     * to whichever adapter is currently bound.
     */
    ArrayAdapter<Rubric> adapter;
    /**
     * Keyed by English symptom text rather than list position, so checks survive refiltering; two
     * rubrics with the same English text share one entry.
     */
    HashMap<String, Rubric> checkedRubrics;
    ArrayList<Rubric> allRubrics;
    /**
     * Either the very same list object as allRubrics when no filter applies, or a new list holding
     * the matching rubrics in their original order.
     */
    ArrayList<Rubric> filteredRubrics;

    private AdView adView;
    /**
     * Remedy index handed to buildRemedyText when the remedy popup is built.
     */
    HashMap<String, AnalyzerActivity.AnalyzerRemedy> analysisMap;
    /**
     * Read from preferences in onRubricsLoaded and flipped in memory by the show/hide menu item;
     * it picks the menu icon and whether the search bar is shown.
     */
    boolean hidden;


    /**
     * The default locale and resource configuration are switched to langCode before the layout is
     * built, so resources loaded afterwards use that language.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // App will change between English/Non-English
        Locale myLocale = new Locale(langCode);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());

        //This will build the dynamic layout
        RelativeLayout layout = buildLayout(activity);
        // buildLayout assigns the adView field, so this call must stay ahead of the ad setup
        // below.
        contentFrame.addView(layout);

        setTitle(stringTable.get(142));
        // The banner starts GONE in buildLayout and is shown only from onAdLoaded, so a failed
        // load leaves no empty space.
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.setAdUnitId(stringTable.get(639));
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {


                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();

            }
        });

        counterView = findViewById(R.id.tv_counter);
        searchText = findViewById(R.id.et_search);
        clearButton = findViewById(R.id.ib_clear);
        fab = findViewById(R.id.fab);
        container = findViewById(R.id.container);
        listView = findViewById(R.id.previewSymtomslv);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Show the analyzer for selected rubrics
        fab.setOnClickListener(this::openAnalyzer);

        // Show clear button or back to search history depending upon the search text
        clearButton.setOnClickListener(this::clearSearch);

        // Every edit refilters the list and swaps the trailing button between a clear icon when
        // there is text and a history icon when there is none.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (searchText.getText().toString().length() > 0) {
                    clearButton.setImageResource(R.drawable.ic_clear_black_24dp);

                } else {
                    clearButton.setImageResource(R.drawable.ic_history_black_24dp);

                }
                filterRubrics();

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // A tap toggles a rubric's check, and a long press opens its remedies; the long-press
        // handler returns true, which consumes the press so no tap follows.
        listView.setOnItemClickListener((parent, view, position, id) -> onItemToggled(parent, view, position, id));
        listView.setOnItemLongClickListener((parent, view, position, id) -> showRemedyDialog(parent, view, position, id));

    }

    /**
     * Passes sourceTitle and bookIndex under the same table keys that loadRubrics reads them from.
     */
    private void openAnalyzer(View v) {
        Intent intent = new Intent(activity, AnalyzerActivity.class);
        intent.putExtra(stringTable.get(38), sourceTitle);
        intent.putExtra(stringTable.get(41), bookIndex);
        BaseActivity.startWithAd(activity, intent);
    }

    /**
     * With text present, it saves the text to history and then resets the box to the table entry
     * that filterRubrics treats as "show all"; that setText fires the watcher, which refilters.
     * With no text, it opens the history picker instead.
     */
    private void clearSearch(View v) {
        String searchString = searchText.getText().toString();
        if (searchString.length() > 0) {
            RepViewerListActivity.saveSearchHistory(searchString, searchHistory, activity);
            searchText.setText(stringTable.get(366));
        } else {
            RepViewerListActivity.showSearchHistoryDialog(activity, searchText, searchHistory);
        }
    }

    /**
     * The position indexes filteredRubrics because that is what the adapter shows. The counter
     * gets the total and the checked count, for example format(12, 3) for 12 rubrics with 3
     * checked.
     */
    private void onItemToggled(AdapterView<?> parent, View view, int position, long id) {
        Rubric rubric = filteredRubrics.get(position);
        if (listView.isItemChecked(position)) {
            checkedRubrics.put(rubric.getSymptomEn(), rubric);
        } else {
            checkedRubrics.remove(rubric.getSymptomEn());
        }
        counterView.setText(String.format(stringTable.get(242), allRubrics.size(), checkedRubrics.size()));
    }

    /**
     * The title uses the English symptom when langCode matches table entry 49, the same test
     * filterRubrics uses for its English branch, and the other-language text otherwise.
     */
    private boolean showRemedyDialog(AdapterView<?> parent, View view, int position, long id) {
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(langCode.equals(stringTable.get(49)) ? filteredRubrics.get(position).getSymptomEn() : filteredRubrics.get(position).getSymptomBn());

        String remedies = filteredRubrics.get(position).getRemedies();

        // From Android N onward the flags overload of Html.fromHtml is used, with 0 meaning legacy
        // mode; older devices use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            alertDialogBuilder.setMessage(Html.fromHtml(RepViewerListActivity.buildRemedyText(remedies, analysisMap, stringTable, langCode, dualLang), 0));
        } else {
            alertDialogBuilder.setMessage(Html.fromHtml(RepViewerListActivity.buildRemedyText(remedies, analysisMap, stringTable, langCode, dualLang)));
        }


        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
        // The empty handler still gives the dialog a button that dismisses it.
        alertDialogBuilder.setPositiveButton(stringTable.get(94), (dialog, which) -> {

        });
        alertDialogBuilder.show();
        // Returning true marks the long press as handled.
        return true;
    }

    /**
     * Action views for menu items exist only after the toolbar has laid out the menu, which is why
     * this is posted from onCreateOptionsMenu. When a lookup finds nothing, that item gets no
     * long-press tooltip.
     */
    private void bindMenuLongClicks() {

        View btnShowHide = findViewById(R.id.action_show_hide);

        if (btnShowHide != null) {
            btnShowHide.setOnLongClickListener(v -> {
                return showHideTooltip(v);
            });
        }

        View btnClear = findViewById(R.id.action_clear);
        if (btnClear != null) {
            btnClear.setOnLongClickListener(v -> {
                return clearTooltip(v);
            });
        }
    }

    /**
     * Runs on the thread started in onResume. It replaces allRubrics and checkedRubrics with fresh
     * instances, so checks made before a pause are not restored. UI work is deferred to
     * onRubricsLoaded through runOnUiThread.
     */
    private void loadRubrics() {
        Bundle extras = getIntent().getExtras();
        // Without extras, sourceTitle, bookIndex and analysisMap keep whatever values they already
        // had.
        if (extras != null) {
            sourceTitle = extras.getString(stringTable.get(38), stringTable.get(201));
            bookIndex = extras.getInt(stringTable.get(41), 0);
            analysisMap = AnalyzerActivity.loadRemedyIndex(activity, langCode);
        }
        searchHistory = RepViewerListActivity.loadSearchHistory(activity);


        allRubrics = new ArrayList<>();
        checkedRubrics = new HashMap<>();

        // Fetch all selected rubrics
        allRubrics.addAll(RepViewerListActivity.loadSelectedRubrics(prefs, stringTable, activity).values());

        // Symptom strings collected here feed the search box's autocomplete suggestions.
        String[] symptoms = RepViewerBookActivity.collectSymptoms(allRubrics);

        runOnUiThread(() -> {
            onRubricsLoaded(symptoms);
        });


    }

    /**
     * If the trimmed text equals table entry 366, every rubric is shown. Otherwise the text is
     * split on table entry 368, which String.split treats as a regular expression, and a rubric is
     * kept only if it contains every keyword as a case-sensitive substring. For example, "head
     * pain" keeps "headache with pain" but drops "headache".
     */
    private void filterRubrics() {
        String searchString = searchText.getText().toString();
        searchString = searchString.trim();
        if (searchString.equals(stringTable.get(366)))
            filteredRubrics = allRubrics;
        else {
            String[] keywords = searchString.split(stringTable.get(368));
            filteredRubrics = new ArrayList<>();
            // In dual-language mode, each keyword may match either the English or the
            // other-language text independently, so one keyword can match English and another the
            // translation.
            if (dualLang) {
                for (int i = 0; i < allRubrics.size(); i++) {
                    boolean hasAllKeywords = true;
                    for (String keyword : keywords) {

                        if (!allRubrics.get(i).getSymptomEn().contains(keyword) && !allRubrics.get(i).getSymptomBn().contains(keyword)) {
                            hasAllKeywords = false;
                            break;
                        }
                    }
                    if (hasAllKeywords)
                        filteredRubrics.add(allRubrics.get(i));
                }
            } else if (langCode.equals(stringTable.get(49))) {
                //english
                for (int i = 0; i < allRubrics.size(); i++) {
                    boolean hasAllKeywords = true;
                    for (String keyword : keywords) {

                        if (!allRubrics.get(i).getSymptomEn().contains(keyword)) {
                            hasAllKeywords = false;
                            break;
                        }
                    }
                    if (hasAllKeywords)
                        filteredRubrics.add(allRubrics.get(i));
                }
            } else {
                //non English
                for (int i = 0; i < allRubrics.size(); i++) {
                    boolean hasAllKeywords = true;
                    for (String keyword : keywords) {

                        if (!allRubrics.get(i).getSymptomBn().contains(keyword)) {
                            hasAllKeywords = false;
                            break;
                        }
                    }
                    if (hasAllKeywords)
                        filteredRubrics.add(allRubrics.get(i));
                }
            }
        }


        // Setting a new adapter on a multi-choice ListView clears its check states, so checks are
        // re-applied from checkedRubrics at the new positions. For example, a rubric checked at
        // row 5 of the full list becomes row 1 after filtering.
        adapter = new RubricSymptomAdapter(filteredRubrics, activity, stringTable, langCode, dualLang);
        listView.setAdapter(adapter);
        // mark checked rubrics
        for (int index = 0; index < filteredRubrics.size(); index++) {
            String symptomEn = filteredRubrics.get(index).getSymptomEn();
            if (checkedRubrics.containsKey(symptomEn)) {
                listView.setItemChecked(index, true);
            }
        }
        adapter.notifyDataSetChanged();
        counterView.setText(String.format(stringTable.get(242), allRubrics.size(), checkedRubrics.size()));
    }

    /**
     * Only the positive button deletes anything; the null negative listener just dismisses the
     * dialog.
     */
    private void showClearConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(stringTable.get(31))
                .setMessage(stringTable.get(158))
                .setPositiveButton(stringTable.get(33), (dialog, which) -> removeCheckedRubrics(dialog, which))
                .setNegativeButton(stringTable.get(34), null);
        builder.show();
    }

    /**
     * Drops the rubrics at the checked positions of the shown (possibly filtered) list from the
     * full list, then rewrites the stored selection and rebinds the list.
     */
    private void removeCheckedRubrics(DialogInterface dialog, int which) {
        // The checked positions refer to rows of filteredRubrics. Removal happens on a copy, so
        // when filteredRubrics is the same object as allRubrics, the indexes stay valid during the
        // loop. remove(Object) drops the first element equal to the rubric.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        ArrayList<Rubric> remaining = new ArrayList<Rubric>(allRubrics);
        for (int index = 0; index < adapter.getCount(); index++) {
            if (checked.get(index)) {
                remaining.remove(filteredRubrics.get(index));
            }
        }
        allRubrics = remaining;
        // the list now shows all remaining rubrics
        filteredRubrics = allRubrics;
        // Each rubric is written as English text, separator entry 57, other-language text,
        // separator entry 57, remedies and then entry 0. The final character of the whole string
        // is cut off before it is encrypted with AesCipher under LMA.getPass().
        SharedPreferences.Editor editor = prefs.edit();
        String key = MainActivity.getKey(stringTable.get(28));
        StringBuilder builder = new StringBuilder();
        for (Rubric r : allRubrics) {
            builder.append(r.getSymptomEn()).append(stringTable.get(57))
                    .append(r.getSymptomBn()).append(stringTable.get(57))
                    .append(r.getRemedies()).append(stringTable.get(0));
        }
        // When nothing was appended, the stored key is removed rather than written, so an empty
        // selection leaves no entry.
        if (builder.length() > 1) {
            String value = builder.toString();
            String encrypted = AesCipher.encrypt(LMA.getPass(), value.substring(0, value.length() - 1).toCharArray()).getData();
            editor.putString(key, encrypted);
        } else {
            editor.remove(key);
        }
        // apply writes the preferences asynchronously, so this method does not wait for disk.
        editor.apply();

        // The adapter is rebuilt over the shortened list, and with it the ListView's check states
        // are cleared.
        adapter = new RubricSymptomAdapter(allRubrics, activity, stringTable, langCode, dualLang);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returning true consumes the long press, so only the toast appears.
     */
    private boolean showHideTooltip(View btnShowHide) {

        Toast.makeText(activity, stringTable.get(276), Toast.LENGTH_SHORT).show();

        return true;
    }

    private boolean clearTooltip(View btnClear) {
        Toast.makeText(activity, stringTable.get(64), Toast.LENGTH_SHORT).show();

        return true;
    }

    /**
     * Runs on the UI thread after loadRubrics. The stored hidden flag decides whether the search
     * bar container is shown, then the list is bound through filterRubrics. The progress bar is
     * hidden last, once the data is in place.
     */
    private void onRubricsLoaded(final String[] symptoms) {
        hidden = prefs.getBoolean(MainActivity.getKey(stringTable.get(86)), false);
        if (hidden) {

            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }
        filterRubrics();
        RepViewerListActivity.setSearchSuggestions(searchText, symptoms, activity);

        progressBar.setVisibility(View.GONE);
    }

    /**
     * The show/hide icon reflects the current hidden flag. Long-press tooltips are attached on a
     * later message, once the item views exist.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem showHideItem = menu.add(0, R.id.action_show_hide, 0, stringTable.get(276));
        showHideItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        showHideItem.setIcon(hidden ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
        MenuItem clearItem = menu.add(0, R.id.action_clear, 1, stringTable.get(64));
        clearItem.setIcon(R.drawable.ic_delete_black_24dp);
        clearItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        new Handler().post(() -> bindMenuLongClicks());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_show_hide) {
            // The flag changes only in memory here; onRubricsLoaded reads it again from
            // preferences on the next resume.
            hidden = !hidden;
            item.setIcon(hidden ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
            animateBarVisibility(activity, container, hidden);
            return true;
        } else if (id == R.id.action_clear) {
            // This branch does not return, so the item also falls through to super after the
            // dialog is shown.
            showClearConfirm();
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the current search text to history. It rebuilds a map keyed by English symptom, so
     * duplicates collapse to the last rubric with that text, and saves it as the selection.
     */
    @Override
    protected void onPause() {
        super.onPause();
        RepViewerListActivity.saveSearchHistory(searchText.getText().toString(), searchHistory, activity);
        if (allRubrics != null) {
            HashMap<String, Rubric> storedRubrics = new HashMap<>();
            for (Rubric r : allRubrics) {
                storedRubrics.put(r.getSymptomEn(), r);
            }
            RepViewerListActivity.saveSelectedRubrics(prefs, storedRubrics, activity);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new thread is started on every resume, so the list is reloaded each time the screen
        // comes back.
        new Thread(() -> loadRubrics()).start();
    }

    private ArrayList<String> searchHistory;

    /**
     * Builds a RelativeLayout with the ad banner at the top and a search bar container below it.
     * The container holds the search field, an overlaid clear/history button, a hidden search
     * button and the counter. The list sits below the container and the floating button at the
     * bottom end. Sizes in dp become pixels as dp times density plus 0.5, truncated; for example,
     * 10dp at density 2.75 gives 28 pixels.
     */
    public RelativeLayout buildLayout(Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;

        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        adView = new AdView(context);
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adView.setId(R.id.mAdView);
        adView.setAdSize(AdSize.BANNER);
        adView.setVisibility(View.GONE);
        layout.addView(adView);
        adView.setLayoutParams(adParams);
        //adView  ends here

        RelativeLayout container = new RelativeLayout(context);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        containerParams.addRule(RelativeLayout.BELOW, R.id.mAdView);
        container.setId(R.id.container);
        // The container starts hidden and is shown by onRubricsLoaded unless the stored hidden
        // flag is set.
        container.setVisibility(View.GONE);
        layout.addView(container);
        container.setLayoutParams(containerParams);


        //Authocomplete
        MultiAutoCompleteTextView searchText = new AppCompatMultiAutoCompleteTextView(context);
        RelativeLayout.LayoutParams searchTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        searchText.setId(R.id.et_search);
        searchText.setEms(10);
        searchText.setHint(stringTable.get(63));
        searchText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        searchText.setMaxLines(1);
        int pad10 = (int) (10 * scale + 0.5f);
        int pad15 = (int) (15 * scale + 0.5f);
        int pad40 = (int) (40 * scale + 0.5f);
        // The larger right padding keeps typed text clear of the button that sits over the field's
        // end.
        searchText.setPadding(pad10, pad15, pad40, pad15);
        container.addView(searchText);
        searchText.setLayoutParams(searchTextParams);

        //Button
        ImageButton clearButton = new AppCompatImageButton(context);
        RelativeLayout.LayoutParams clearButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        clearButton.setId(R.id.ib_clear);
        // Aligning top and bottom with the search field makes the button span the field's height
        // at its end edge.
        clearButtonParams.addRule(RelativeLayout.ALIGN_TOP, R.id.et_search);
        clearButtonParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.et_search);
        clearButtonParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        clearButton.setBackgroundColor(Color.TRANSPARENT);
        clearButton.setContentDescription(stringTable.get(64));
        clearButton.setPadding(pad10, pad10, pad10, pad10);
        clearButton.setImageResource(R.drawable.ic_history_black_24dp);
        container.addView(clearButton);
        clearButton.setLayoutParams(clearButtonParams);

        //Search Button
        Button searchBtn = new AppCompatButton(context);
        RelativeLayout.LayoutParams searchBtnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        searchBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        searchBtnParams.addRule(RelativeLayout.BELOW, R.id.et_search);
        searchBtn.setText(stringTable.get(65));
        searchBtn.setId(R.id.btn_search);
        // The button is never shown, but it still anchors the counter, which is placed below its
        // id.
        searchBtn.setVisibility(View.GONE);
        container.addView(searchBtn);
        searchBtn.setLayoutParams(searchBtnParams);

        //Counter
        TextView counter = new AppCompatTextView(context);
        RelativeLayout.LayoutParams counterParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        counterParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        counterParams.addRule(RelativeLayout.BELOW, R.id.btn_search);
        counter.setId(R.id.tv_counter);
        container.addView(counter);
        counter.setLayoutParams(counterParams);

        //ListRubrics
        ListView listRubrics = new ListView(context);
        RelativeLayout.LayoutParams listRubricsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        listRubrics.setDivider(new ColorDrawable(context.getResources().getColor(R.color.colorPrimary)));
        listRubrics.setId(R.id.previewSymtomslv);
        listRubrics.setFastScrollEnabled(true);
        // The list is placed below the whole search bar container, so hiding the container lets
        // the list move up.
        listRubricsParams.addRule(RelativeLayout.BELOW, R.id.container);
        listRubricsParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        listRubricsParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        listRubrics.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // A divider two dp tall, rounded to pixels the same way as the paddings above.
        listRubrics.setDividerHeight((int) (2 * context.getResources().getDisplayMetrics().density + 0.5f));
        layout.addView(listRubrics);
        listRubrics.setLayoutParams(listRubricsParams);

        //Fab
        FloatingActionButton fab = new FloatingActionButton(context);
        RelativeLayout.LayoutParams fabParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        fab.setId(R.id.fab);
        // Pinned to the bottom end with 16dp margins so it floats over the lower corner of the
        // list.
        fabParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        fabParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        int pixelSize16 = (int) (16 * scale + 0.5f);
        fabParams.setMargins(pixelSize16, pixelSize16, pixelSize16, pixelSize16);
        fab.setImageResource(R.drawable.ic_check_black_24dp);
        layout.addView(fab);
        fab.setLayoutParams(fabParams);

        return layout;
    }
}
