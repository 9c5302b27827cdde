/*
 * Shows one patient's visits in a searchable list, lets the user load a visit into preferences,
 * and lets the user delete a visit from a long-press menu. onCreate builds the view tree in code,
 * starts a banner ad and loads visits on a background thread. loadVisits then hands over to
 * bindViews on the UI thread, which wires the search box and list. Each search edit runs
 * filterVisits on a fresh numbered thread, and only the newest run swaps filteredVisits and
 * rebuilds the adapter through updateList. Selection and deletion both read filteredVisits by list
 * position, so they rely on the adapter having been built from that list.
 */
package app.garrevio.mirrorlite.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatButton;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.PatientAdapter;
import app.garrevio.mirrorlite.storage.DownloadWriter;
import app.garrevio.mirrorlite.storage.PatientDatabase;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Members such as stringTable, prefs, activity, langCode, progressBar, contentFrame and
 * interstitialAd are not declared here and come from BaseActivity. The fields below are shared
 * between background filter threads and the UI thread.
 */
public class PatientViewerActivity extends BaseActivity {

    /**
     * Created in createLayout and loaded in onCreate, so createLayout must run before onCreate
     * touches it.
     */
    private AdView adView;

    /**
     * Full visit list for patientIndex as returned by PatientDatabase; it is reloaded after each
     * delete.
     */
    ArrayList<HashMap<String, String>> visits;
    /**
     * The list the adapter shows; only the newest filter run sets it, on the UI thread.
     */
    ArrayList<HashMap<String, String>> filteredVisits;
    ListView patientList;
    EditText searchInput;
    TextView counterView;
    ImageButton clearButton;
    AdapterView.AdapterContextMenuInfo contextMenuInfo;
    String patientIndex;
    /**
     * Number of the newest filter run; a finished run whose number no longer matches is discarded.
     */
    int filterRuns;

    /**
     * Runs on the thread started by onCreate, so the database read stays off the UI thread, while
     * the title change and view binding are posted back to it.
     */
    private void loadVisits(final Locale localeNew) {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The title is the extra stored under entry 171 followed by entry 636.
            runOnUiThread(() -> setTitle(extras.getString(stringTable.get(171)) + stringTable.get(636)));
            // The default patient index is the same entry that clearSearch writes into the search
            // field and that filterVisits compares the search term against.
            patientIndex = extras.getString(stringTable.get(209), stringTable.get(366));

            MainActivity.getAppDirectory(activity, stringTable);
            visits = new PatientDatabase(activity).getVisits(patientIndex, stringTable);
        }

        // This runs even when there are no extras, in which case visits keeps its previous
        // value.
        runOnUiThread(() -> bindViews(localeNew));
    }

    /**
     * Runs on a worker thread. It splits the trimmed, lower-cased term on entry 368 and keeps
     * visits whose lower-cased index contains every piece. For example, if the term splits into
     * two words, a visit whose index holds both words in any order matches, and one holding only
     * one of them does not.
     */
    private void filterVisits(int run) {
        String searchTerm = searchInput.getText().toString().trim().toLowerCase();

        // When the term equals this entry, the result is the same list object as visits, not
        // a copy.
        ArrayList<HashMap<String, String>> found;
        if (!searchTerm.equals(stringTable.get(366))) {
            String[] words = searchTerm.split(stringTable.get(368));
            found = new ArrayList<>();

            for (int i = 0; i < visits.size(); i++) {
                HashMap<String, String> visit = visits.get(i);
                String visitIndex = visit.get(stringTable.get(448));

                // A visit with no visit index is never shown for a filtering search term.
                if (visitIndex != null) {
                    visitIndex = visitIndex.toLowerCase();

                    // A visit matches only if its index contains every search word
                    boolean matches = true;
                    for (String word : words) {
                        if (!visitIndex.contains(word)) {
                            matches = false;
                            break;
                        }
                    }

                    if (matches) {
                        found.add(visit);
                    }
                }

            }
        } else {
            // Any later change to visits is also seen through filteredVisits until the next
            // filtering search replaces it.
            found = visits;
        }
        // filteredVisits is swapped on the UI thread, and only by the newest filter, so the
        // adapter's positions always index it.
        runOnUiThread(() -> {
            // For example, two keystrokes start runs 3 and 4. If run 3 finishes after run 4,
            // filterRuns is already 4, so run 3 returns without touching the list.
            if (run != filterRuns)
                return;
            filteredVisits = found;
            updateList();
        });
    }

    /**
     * Every keystroke starts a new, numbered thread, and only the newest one updates the list.
     */
    private void filterInBackground() {
        // The counter is raised before the thread starts, so the number the thread captures is the
        // newest one at that moment.
        int run = ++filterRuns;
        new Thread(() -> filterVisits(run)).start();
    }

    /**
     * Must run on the UI thread. It finds the views that createLayout gave these ids and runs a
     * first filter so the list fills before any typing.
     */
    private void bindViews(final Locale localeNew) {
        progressBar.setVisibility(View.GONE);
        patientList = findViewById(R.id.lv_patient);
        searchInput = findViewById(R.id.et_search);
        counterView = findViewById(R.id.tv_counter);
        clearButton = findViewById(R.id.ib_clear);

        filterInBackground();

        clearButton.setOnClickListener(this::clearSearch);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while the box holds text.
                if (searchInput.getText().toString().length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }

                // Every text change starts a run, including the one made by clearSearch.
                // clearSearch then starts a second run, and only the later run applies.
                filterInBackground();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // A tap does not load the visit directly; it first asks for confirmation.
        patientList.setOnItemClickListener((parent, view, position, id) ->
                confirmSelection(localeNew, parent, view, position, id));
    }

    /**
     * Only the positive button goes on to selectVisit; the negative button just closes the dialog.
     */
    private void confirmSelection(final Locale localeNew, AdapterView parent, View view, final int position, final long id) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
        alertDialogBuilder.setTitle(stringTable.get(31));
        alertDialogBuilder.setMessage(stringTable.get(302));
        alertDialogBuilder.setPositiveButton(stringTable.get(33), (dialog, which) -> selectVisit(position, localeNew, dialog, which));

        alertDialogBuilder.setNegativeButton(stringTable.get(34), null);
        alertDialogBuilder.show();
    }

    /**
     * Copies the chosen visit into preferences. It then stores, under entry 171, the value that
     * PatientActivity.loadPatientMap returns at entry 453. The copy must come first so that the
     * value read back belongs to the visit just chosen.
     */
    private void selectVisit(final int position, Locale localeNew, DialogInterface dialog, int which) {
        PatientDatabase patientDatabase = new PatientDatabase(activity);
        // position indexes filteredVisits because the adapter is built from that list, not from
        // visits.
        String visitIndex = filteredVisits.get(position).get(stringTable.get(448));

        patientDatabase.copyToPreferences(patientIndex, visitIndex, activity, stringTable);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(stringTable.get(171), PatientActivity.loadPatientMap(activity, prefs, localeNew).get(stringTable.get(453)));
        // apply writes the preference asynchronously; the in-memory value is visible at once.
        editor.apply();

        Toast.makeText(this.activity, stringTable.get(157), Toast.LENGTH_SHORT).show();

        // With an interstitial present, the result and finish happen only in the dismissed callback of the
        // listener below, which also runs when the ad fails to show. Without one, they happen
        // immediately.
        if (interstitialAd != null) {
            interstitialAd.show(activity);

            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    PatientViewerActivity.this.setResult(Activity.RESULT_OK, PatientViewerActivity.this.getIntent());
                    activity.finish();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError error) {
                    // The ad is dropped and the result is given as if it had been dismissed.
                    interstitialAd = null;
                    onAdDismissedFullScreenContent();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // The ad is cleared once it has shown, so the same instance is not shown
                    // again.
                    interstitialAd = null;
                }
            });
        } else {
            setResult(Activity.RESULT_OK, getIntent());
            activity.finish();
        }
    }

    /**
     * The counter is filled from the pattern at entry 61 with entry 60 and the match count. For
     * example, 12 matching visits puts 12 into the pattern.
     */
    private void updateList() {
        this.counterView.setText(String.format(stringTable.get(61), stringTable.get(60), filteredVisits.size()));
        // A new adapter is made on every filter pass, so positions always match the current
        // filteredVisits.
        ArrayAdapter<HashMap<String, String>> adapter = new PatientAdapter(filteredVisits, activity, stringTable, this.langCode);
        this.patientList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // This enables the long-press menu built in onCreateContextMenu; it runs again on each
        // pass.
        registerForContextMenu(this.patientList);
    }

    /**
     * Puts entry 366 into the box, the term that filterVisits treats as showing the full list.
     */
    private void clearSearch(View view) {
        this.searchInput.setText(stringTable.get(366));
        this.filterInBackground();
    }

    /**
     * First passes the Patients folder under the app directory to DownloadWriter.saveToDownloads.
     * It then deletes the visit at the filtered position by its index, reloads visits from the
     * database, and starts a filter run so the list is rebuilt under the current search text.
     */
    private void deleteVisit(final int position, DialogInterface dialog, int which) {
        File patientDirectory = new File(MainActivity.getAppDirectory(activity, stringTable), "Patients");
        DownloadWriter.saveToDownloads(activity, patientDirectory);

        // The position comes from the list, which shows the filtered visits
        HashMap<String, String> visit = filteredVisits.get(position);

        PatientDatabase patientDatabase = new PatientDatabase(activity);
        patientDatabase.deleteVisit(visit.get(stringTable.get(448)));
        visits = patientDatabase.getVisits(patientIndex, stringTable);

        this.filterInBackground();

        Toast.makeText(activity, stringTable.get(294), Toast.LENGTH_SHORT).show();
    }

    /**
     * Item ids are the indexes given in onCreateContextMenu. Id 0 shows an information dialog with
     * entry 293, and id 1 asks before deleting. Any other id does nothing but still returns true,
     * so the selection counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        // The position is captured as final so that the delete callback acts on the row that was
        // long-pressed.
        final int position = (contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;

        AlertDialog.Builder alertDialogBuilder;

        switch (index) {

            case 0:
                alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
                alertDialogBuilder.setTitle(item.getTitle());
                alertDialogBuilder.setMessage(stringTable.get(293));
                alertDialogBuilder.setPositiveButton(stringTable.get(94), null);
                alertDialogBuilder.show();
                break;

            case 1:
                alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
                alertDialogBuilder.setTitle(item.getTitle());
                alertDialogBuilder.setMessage(stringTable.get(288));
                alertDialogBuilder.setPositiveButton(stringTable.get(33), (dialog, which) -> deleteVisit(position, dialog, which));

                alertDialogBuilder.setNegativeButton(stringTable.get(34), null);
                alertDialogBuilder.show();
                break;

        }

        return true;
    }

    /**
     * The locale from langCode is made the default and applied to resources before the layout is
     * built, so resources load in that language. The banner uses the ad unit from entry 639 and
     * stays hidden until onAdLoaded shows it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Locale localeNew = new Locale(this.langCode);
        Locale.setDefault(localeNew);
        Configuration config = new Configuration();
        config.locale = localeNew;
        this.activity.getResources().updateConfiguration(config, this.activity.getResources().getDisplayMetrics());
        RelativeLayout layout = createLayout(this.activity, this.stringTable);

        this.contentFrame.addView(layout);

        AdRequest adRequest = new AdRequest.Builder().build();

        // The ads library needs the unit id set before loadAd is called.
        this.adView.setAdUnitId(stringTable.get(639));

        this.adView.loadAd(adRequest);
        this.adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        // Visits load off the UI thread; bindViews runs only after that load is done.
        new Thread(() -> loadVisits(localeNew)).start();
    }

    /**
     * Menu labels are entry 305 split on entry 4, and each item's id and order equal its index.
     * For example, three labels give ids 0, 1 and 2, and only 0 and 1 have actions.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        if (view.getId() == R.id.lv_patient) {
            menu.setHeaderTitle(stringTable.get(66));
            String[] menuItems = stringTable.get(305).split(stringTable.get(4));

            for (int i = 0; i < menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    /**
     * Builds the screen in code with a banner on top and, below it, a group holding the search
     * box, clear button, hidden search button and counter. The list sits below that group. The ids
     * set here are the ones bindViews looks up and the ones the RelativeLayout rules refer to.
     */
    protected RelativeLayout createLayout(Context context, ArrayList<String> strings) {
        float density = context.getResources().getDisplayMetrics().density;

        RelativeLayout rlRoot = new RelativeLayout(context);

        ViewGroup.LayoutParams rootLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Converts dp to pixels with rounding: at density 2.0, 10 * 2 + 0.5 = 20.5 gives 20; at
        // density 1.5, 15.5 gives 15.
        int paddingDp = (int) ((10 * density) + 0.5F);
        rlRoot.setPaddingRelative(paddingDp, paddingDp, paddingDp, paddingDp);
        rlRoot.setLayoutParams(rootLp);

        adView = new AdView(context);
        RelativeLayout.LayoutParams lpAdView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        adView.setId(R.id.mAdView);
        adView.setAdSize(AdSize.BANNER);
        adView.setVisibility(View.GONE);
        rlRoot.addView(adView);

        adView.setLayoutParams(lpAdView);

        RelativeLayout rlGroup = new RelativeLayout(context);

        RelativeLayout.LayoutParams lpGroup = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpGroup.addRule(RelativeLayout.BELOW, R.id.mAdView);

        rlGroup.setId(R.id.container);
        rlGroup.setVisibility(View.VISIBLE);
        rlRoot.addView(rlGroup);
        rlGroup.setLayoutParams(lpGroup);

        MultiAutoCompleteTextView editText = new AppCompatMultiAutoCompleteTextView(context);
        RelativeLayout.LayoutParams lpSearch = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        editText.setId(R.id.et_search);
        editText.setEms(10);
        editText.setHint(strings.get(63));
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        editText.setMaxLines(1);

        int searchPaddingVertical = (int) ((15 * density) + 0.5F);
        // The 40dp end padding keeps the typed text clear of the clear button, which sits over the
        // end of the box.
        int searchPaddingEnd = (int) ((40 * density) + 0.5F);

        editText.setPadding(paddingDp, searchPaddingVertical, searchPaddingEnd, searchPaddingVertical);

        rlGroup.addView(editText);
        editText.setLayoutParams(lpSearch);

        ImageButton imageButton = new AppCompatImageButton(context);
        RelativeLayout.LayoutParams lpIbClear = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        imageButton.setId(R.id.ib_clear);
        // Aligning to the box's top and bottom and to the parent's end places the button inside
        // the box's end edge at the same height.
        lpIbClear.addRule(RelativeLayout.ALIGN_TOP, R.id.et_search);
        lpIbClear.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.et_search);
        lpIbClear.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);

        imageButton.setBackgroundColor(Color.TRANSPARENT);
        imageButton.setContentDescription(strings.get(64));
        imageButton.setPadding(paddingDp, paddingDp, paddingDp, paddingDp);
        imageButton.setImageResource(R.drawable.ic_history_black_24dp);

        rlGroup.addView(imageButton);
        imageButton.setLayoutParams(lpIbClear);

        Button button = new AppCompatButton(context);
        RelativeLayout.LayoutParams lpBtnSearch = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        lpBtnSearch.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // The counter is placed below this button, which is created hidden.
        lpBtnSearch.addRule(RelativeLayout.BELOW, R.id.et_search);
        button.setText(strings.get(65));
        button.setId(R.id.btn_search);
        button.setVisibility(View.GONE);
        rlGroup.addView(button);

        button.setLayoutParams(lpBtnSearch);

        TextView textView = new androidx.appcompat.widget.AppCompatTextView(context);
        RelativeLayout.LayoutParams lpTvcounter = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        lpTvcounter.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        lpTvcounter.addRule(RelativeLayout.BELOW, R.id.btn_search);

        textView.setId(R.id.tv_counter);

        rlGroup.addView(textView);
        textView.setLayoutParams(lpTvcounter);

        ListView listView = new ListView(context);
        RelativeLayout.LayoutParams lpLvPatient = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        listView.setDivider(new ColorDrawable(context.getResources().getColor(R.color.colorPrimary)));
        listView.setId(R.id.lv_patient);
        listView.setFastScrollEnabled(true);
        listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

        // The list is placed below the group, and the group itself sits below the banner.
        lpLvPatient.addRule(RelativeLayout.BELOW, R.id.container);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // The divider is 2dp, rounded the same way as the padding.
        int dividerHeight = (int) ((2 * density) + 0.5F);
        listView.setDividerHeight(dividerHeight);

        rlRoot.addView(listView);
        listView.setLayoutParams(lpLvPatient);

        return rlRoot;
    }
}
