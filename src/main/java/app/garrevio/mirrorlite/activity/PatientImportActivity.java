/*
 * Shows the saved patients in a searchable list that is built in code. onCreate builds the layout
 * and starts a worker thread that loads patients from PatientDatabase; bindViews then wires the
 * search field, clear button, item clicks and context menu on the UI thread. Each search change or
 * deletion calls filterInBackground, which takes the current term and list, bumps filterRuns and
 * filters on a new thread. Only a result whose run number is still current reaches updateList,
 * which rebuilds the counter and adapter. Positions from clicks and menus always index
 * filteredPatients.
 */
package app.garrevio.mirrorlite.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.PatientListAdapter;
import app.garrevio.mirrorlite.storage.DownloadWriter;
import app.garrevio.mirrorlite.storage.PatientDatabase;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the patients saved in PatientDatabase. A tap opens PatientViewerActivity for that patient;
 * when a visit is picked there (RESULT_OK, current-patient preferences filled), PatientActivity is
 * opened and this screen finishes.
 */
public class PatientImportActivity extends BaseActivity {

    /**
     * Request code that onActivityResult checks; a result under any other code is ignored.
     */
    private static final int REQUEST_PATIENT_VIEWER = 1;

    /**
     * Assigned in createLayout, so onCreate must build the layout before it sets up the ad.
     */
    private AdView adView;

    /**
     * Full patient list from the database; the shown code only replaces it as a whole
     * (loadPatients, deletePatient) and never changes it in place.
     */
    ArrayList<HashMap<String, String>> patients = new ArrayList<>();
    /**
     * List the adapter shows and that item positions index; it is either a filtered copy or the
     * very same object as patients when no filtering is done.
     */
    ArrayList<HashMap<String, String>> filteredPatients = new ArrayList<>();
    ListView patientList;
    EditText searchInput;
    TextView counterView;
    ImageButton clearButton;
    /**
     * Run counter that lets only the newest filter result be shown; it is incremented on the UI
     * thread each time a filter starts.
     */
    int filterRuns;

    /**
     * Runs on the worker thread started in onCreate; views are bound on the UI thread.
     */
    private void loadPatients() {
        // Database read kept off the UI thread; the new list replaces patients before any view is
        // bound.
        patients = new PatientDatabase(activity).getPatients(stringTable);
        // bindViews touches views, so it must run on the UI thread; the list stays empty until its
        // first filter finishes.
        runOnUiThread(this::bindViews);
    }

    /**
     * Filters on the patient name (label 453). The result is handed to the UI thread, so the
     * adapter and item positions always use the same list, and only the newest filter's is shown.
     */
    private void filterPatients(String searchTerm, ArrayList<HashMap<String, String>> source, int run) {
        ArrayList<HashMap<String, String>> result;

        // A term equal to string entry 366 skips matching and passes the source list through
        // unchanged.
        if (!searchTerm.equals(stringTable.get(366))) {
            String[] words = searchTerm.split(stringTable.get(368));
            result = new ArrayList<>();

            for (HashMap<String, String> patient : source) {
                String patientName = patient.get(stringTable.get(453));
                // Once a term is given, a row without a name never matches.
                if (patientName == null) continue;
                // The term was lowercased in filterInBackground, so matching ignores case on both
                // sides.
                patientName = patientName.toLowerCase();

                boolean matches = true;
                // Every word must occur somewhere in the name, in any order: the words "xy" and
                // "bc" both match the name "bcd xyz".
                for (String word : words) {
                    if (!patientName.contains(word)) {
                        matches = false;
                        break;
                    }
                }
                if (matches) result.add(patient);
            }
        } else {
            result = source;
        }

        // Both the field and the adapter must change on the UI thread, so the result is posted
        // there rather than applied here.
        runOnUiThread(() -> {
            // Example: typing gives runs 1 and 2; if run 1 finishes after run 2, filterRuns is 2
            // and run 1's result is dropped.
            if (run != filterRuns)
                return;
            filteredPatients = result;
            updateList();
        });
    }

    private void filterInBackground() {
        // The field is read here on the UI thread; trimming and lowercasing once means the worker
        // only compares against lowercased names.
        String searchTerm = searchInput.getText().toString().trim().toLowerCase();
        // Captures the current reference, so a later replacement of patients does not change what
        // this run filters.
        ArrayList<HashMap<String, String>> source = patients;
        // Pre-increment gives this run the new value: the third call gets run 3 and makes it the
        // current run.
        int run = ++filterRuns;
        new Thread(() -> filterPatients(searchTerm, source, run)).start();
    }

    private void bindViews() {
        progressBar.setVisibility(View.GONE);
        patientList = findViewById(R.id.lv_patient);
        searchInput = findViewById(R.id.et_search);
        counterView = findViewById(R.id.tv_counter);
        clearButton = findViewById(R.id.ib_clear);

        // First filter, using whatever the field holds, fills the list and the counter.
        filterInBackground();

        clearButton.setOnClickListener(this::clearSearch);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while the field holds text.
                clearButton.setVisibility(searchInput.getText().toString().length() > 0 ? View.VISIBLE : View.GONE);
                // Runs on every keystroke and starts a new thread each time; results of earlier
                // runs are discarded through filterRuns.
                filterInBackground();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        patientList.setOnItemClickListener((parent, view, position, id) -> openPatient(position));
        // A long press opens the menu built in onCreateContextMenu.
        registerForContextMenu(patientList);
    }

    /**
     * Starts PatientViewerActivity for the patient's visits: extra 171 is the name (its title),
     * extra 209 the patient_index, which getPatients keeps under label 447.
     */
    private void openPatient(int position) {
        HashMap<String, String> patient = filteredPatients.get(position);
        String patientIndex = patient.get(stringTable.get(447));

        // A map without a stored patient_index has no visits to pick from.
        if (!new PatientDatabase(activity).patientExists(patientIndex)) return;

        Intent intent = new Intent(activity, PatientViewerActivity.class);
        intent.putExtra(stringTable.get(171), patient.get(stringTable.get(453)));
        intent.putExtra(stringTable.get(209), patientIndex);
        startActivityForResult(intent, REQUEST_PATIENT_VIEWER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // PatientViewerActivity has already copied the picked patient and visit into prefs.
        if (requestCode == REQUEST_PATIENT_VIEWER && resultCode == Activity.RESULT_OK) {
            // The viewer has already stored the chosen patient and visit, so PatientActivity is
            // started without extras.
            startActivity(new Intent(activity, PatientActivity.class));
            // Finishing here means Back from PatientActivity does not return to this list.
            finish();
        }
    }

    private void updateList() {
        // Format entry 61 receives entry 60 and the count as its two arguments; the count is of
        // the filtered rows, not of all patients.
        counterView.setText(String.format(stringTable.get(61), stringTable.get(60), filteredPatients.size()));
        patientList.setAdapter(new PatientListAdapter(filteredPatients, activity, stringTable));
    }

    private void clearSearch(View view) {
        // Setting the text also fires onTextChanged, which hides the clear button.
        searchInput.setText(stringTable.get(366));
        filterInBackground();
    }

    /**
     * Backs up the database file to Downloads, then deletes the patient row and the patient's
     * visits (a later patient can get the same index from nextPatientIndex).
     */
    private void deletePatient(final int position) {
        // Handed to DownloadWriter.saveToDownloads before anything is deleted, so the saved copy
        // still holds this patient.
        File patientDirectory = new File(MainActivity.getAppDirectory(activity, stringTable), "Patients");
        DownloadWriter.saveToDownloads(activity, patientDirectory);

        // Position indexes filteredPatients, as it came from the context menu on the list.
        String patientIndex = filteredPatients.get(position).get(stringTable.get(447));

        PatientDatabase patientDatabase = new PatientDatabase(activity);
        if (patientDatabase.patientExists(patientIndex)) {
            // Each visit is deleted by its key under label 448 before the patient row is removed.
            for (HashMap<String, String> visit : patientDatabase.getVisits(patientIndex, stringTable)) {
                patientDatabase.deleteVisit(visit.get(stringTable.get(448)));
            }
            patientDatabase.deletePatient(patientIndex);
        }
        // Reloaded from the database so the list reflects the deletion; this runs on the UI
        // thread, as it is called from the dialog button.
        patients = patientDatabase.getPatients(stringTable);

        // Re-filters with the current term so the deleted row disappears and the rows are numbered
        // again.
        filterInBackground();

        Toast.makeText(activity, stringTable.get(294), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The list position matches filteredPatients, because the adapter was built from that
        // list.
        final int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        AlertDialog.Builder alertDialogBuilder;

        switch (item.getItemId()) {

            // Information item: a message with one button that only closes the dialog.
            case 0:
                alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
                alertDialogBuilder.setTitle(item.getTitle());
                alertDialogBuilder.setMessage(stringTable.get(293));
                alertDialogBuilder.setPositiveButton(stringTable.get(94), null);
                alertDialogBuilder.show();
                break;

            // Delete item asks first; the position taken when the menu opened is used once the
            // user confirms.
            case 1:
                alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
                alertDialogBuilder.setTitle(item.getTitle());
                alertDialogBuilder.setMessage(stringTable.get(288));
                alertDialogBuilder.setPositiveButton(stringTable.get(33), (dialog, which) -> deletePatient(position));
                alertDialogBuilder.setNegativeButton(stringTable.get(34), null);
                alertDialogBuilder.show();
                break;
        }

        // Returns true for every id, so any selection counts as handled here.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        // Only the patient list gets this menu.
        if (view.getId() == R.id.lv_patient) {
            menu.setHeaderTitle(stringTable.get(66));
            // Item ids follow the split order of entry 305: 0 information, 1 delete.
            String[] menuItems = stringTable.get(305).split(stringTable.get(4));

            for (int i = 0; i < menuItems.length; i++) {
                // Each item's id and its order are both its index in the split entry.
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The title extra comes only from the patient grid; the drawer sends none.
        Bundle extras = getIntent().getExtras();
        // getString gives null for a missing key, so the title is kept unless the extra is
        // present.
        if (extras != null && extras.getString(stringTable.get(40)) != null) {
            setTitle(extras.getString(stringTable.get(40)));
        }

        // createLayout assigns adView, so it must run before the ad lines below.
        contentFrame.addView(createLayout(activity, stringTable));

        // The ad unit id is set before loadAd is called.
        adView.setAdUnitId(stringTable.get(639));
        adView.loadAd(new AdRequest.Builder().build());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The banner stays GONE until an ad has loaded, so it takes no space before that.
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        // Started after the layout has been added, so bindViews can find every view by id.
        new Thread(this::loadPatients).start();
    }

    /**
     * Builds the screen in code: ad banner, search field with clear button, counter, patient list.
     */
    protected RelativeLayout createLayout(Context context, ArrayList<String> strings) {
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 10 dp to pixels, rounding to nearest: at density 1.5, 15 + 0.5 gives 15 px.
        int paddingDp = (int) ((10 * density) + 0.5F);

        RelativeLayout rlRoot = new RelativeLayout(context);
        rlRoot.setPaddingRelative(paddingDp, paddingDp, paddingDp, paddingDp);
        rlRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        adView = new AdView(context);
        adView.setId(R.id.mAdView);
        adView.setAdSize(AdSize.BANNER);
        adView.setVisibility(View.GONE);
        rlRoot.addView(adView);
        adView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        RelativeLayout rlGroup = new RelativeLayout(context);
        RelativeLayout.LayoutParams lpGroup = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The search group sits below the banner.
        lpGroup.addRule(RelativeLayout.BELOW, R.id.mAdView);
        rlGroup.setId(R.id.container);
        rlRoot.addView(rlGroup);
        rlGroup.setLayoutParams(lpGroup);

        EditText editText = new AppCompatEditText(context);
        editText.setId(R.id.et_search);
        editText.setEms(10);
        editText.setHint(strings.get(63));
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        editText.setMaxLines(1);
        int searchPaddingVertical = (int) ((15 * density) + 0.5F);
        // The end padding keeps text from running under the clear button.
        int searchPaddingEnd = (int) ((40 * density) + 0.5F);
        editText.setPadding(paddingDp, searchPaddingVertical, searchPaddingEnd, searchPaddingVertical);
        rlGroup.addView(editText);
        editText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        ImageButton imageButton = new AppCompatImageButton(context);
        RelativeLayout.LayoutParams lpIbClear = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The clear button spans the search field's height at its end edge, on top of the field.
        lpIbClear.addRule(RelativeLayout.ALIGN_TOP, R.id.et_search);
        lpIbClear.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.et_search);
        lpIbClear.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        imageButton.setId(R.id.ib_clear);
        imageButton.setBackgroundColor(Color.TRANSPARENT);
        imageButton.setContentDescription(strings.get(64));
        imageButton.setPadding(paddingDp, paddingDp, paddingDp, paddingDp);
        imageButton.setImageResource(R.drawable.ic_history_black_24dp);
        // Hidden until text is typed.
        imageButton.setVisibility(View.GONE);
        rlGroup.addView(imageButton);
        imageButton.setLayoutParams(lpIbClear);

        TextView textView = new AppCompatTextView(context);
        RelativeLayout.LayoutParams lpTvCounter = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpTvCounter.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // The counter sits centred under the search field, inside the group.
        lpTvCounter.addRule(RelativeLayout.BELOW, R.id.et_search);
        textView.setId(R.id.tv_counter);
        rlGroup.addView(textView);
        textView.setLayoutParams(lpTvCounter);

        ListView listView = new ListView(context);
        RelativeLayout.LayoutParams lpLvPatient = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The list is placed below the whole group, so it starts under the counter.
        lpLvPatient.addRule(RelativeLayout.BELOW, R.id.container);
        listView.setId(R.id.lv_patient);
        listView.setDivider(new ColorDrawable(ContextCompat.getColor(context, R.color.colorPrimary)));
        listView.setDividerHeight((int) ((2 * density) + 0.5F));
        listView.setFastScrollEnabled(true);
        listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        rlRoot.addView(listView);
        listView.setLayoutParams(lpLvPatient);

        return rlRoot;
    }
}
