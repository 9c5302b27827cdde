/*
 * Lets the user pick rubrics from a two-level list of sections and sub-sections, ticking items in
 * a dialog for each sub-section. onCreate builds the layout and banner, then loadData runs on a
 * worker thread: it restores earlier choices through RepViewerListActivity and parses a zipped
 * asset into groups, childrenByGroup, symptomsByChild and rubricsByChild. It then calls initList
 * on the UI thread to attach SectionAdapter. Choices are kept in selectedRubrics, keyed by each
 * rubric's getSymptomEn text, and onPause saves them back.
 */
package app.garrevio.mirrorlite.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.SectionAdapter;
import app.garrevio.mirrorlite.storage.AssetLoader;
import app.garrevio.mirrorlite.model.Rubric;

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
import java.util.zip.ZipInputStream;

/**
 * Pick rubrics section by section
 */
public class CaseTakingActivity extends BaseActivity {

    /**
     * Group labels in file order; SectionAdapter and onChildClick index this list by group
     * position.
     */
    ArrayList<String> groups;
    HashMap<String, List<String>> childrenByGroup;
    /**
     * Sub-section label to display texts. Both this map and rubricsByChild are filled from the
     * same lines, so index i in one matches index i in the other.
     */
    HashMap<String, List<String>> symptomsByChild;
    HashMap<String, List<Rubric>> rubricsByChild;
    /**
     * Keyed by English symptom text, so two rubrics with the same English text share one entry.
     */
    HashMap<String, Rubric> selectedRubrics;
    private AdView adView;


    /**
     * A vertical column of the banner, the caption from entry 645 and the expandable list. It also
     * assigns adView, which onCreate uses right after.
     */
    private LinearLayout createLayout(Context context) {
        LinearLayout rootLayout = new LinearLayout(context);
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(rootLayoutParams);

        adView = new AdView(context);
        LinearLayout.LayoutParams adViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        adView.setId(R.id.mAdView);
        adView.setAdSize(AdSize.BANNER);
        adView.setVisibility(View.GONE);
        rootLayout.addView(adView);
        adView.setLayoutParams(adViewLayoutParams);

        AppCompatTextView appCompatTextView = new AppCompatTextView(context);
        LinearLayout.LayoutParams appCompatTextViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        appCompatTextView.setText(stringTable.get(645));
        appCompatTextView.setId(R.id.tvDemoText);
        appCompatTextView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        rootLayout.addView(appCompatTextView);
        appCompatTextView.setLayoutParams(appCompatTextViewLayoutParams);

        ExpandableListView expandableListView = new ExpandableListView(context);
        LinearLayout.LayoutParams expandableListViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        expandableListView.setId(R.id.lv_case_taking);
        expandableListView.setFastScrollEnabled(true);
        expandableListView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        rootLayout.addView(expandableListView);
        expandableListView.setLayoutParams(expandableListViewLayoutParams);
        return rootLayout;
    }


    /**
     * Walks the dialog's final tick states in rubricList order: a ticked rubric is put in, an
     * unticked one is removed, so unticking a saved rubric drops it. dialog and which are unused.
     */
    private void applySelection(boolean[] checkedItems, List<Rubric> rubricList, DialogInterface dialog, int which) {
        for (int i = 0; i < checkedItems.length; i++) {
            Rubric rubric = rubricList.get(i);
            if (checkedItems[i]) {
                selectedRubrics.put(rubric.getSymptomEn(), rubric);
            } else {
                selectedRubrics.remove(rubric.getSymptomEn());
            }
        }
    }

    /**
     * Finds the sub-section by group and child position; without both lists no dialog opens. Ticks
     * are preset from selectedRubrics, so with three symptoms where only the first is saved the
     * array starts as true, false, false. The same array is changed by the tick callback and read
     * by the confirm button, and cancelling discards it. Returning false leaves the click
     * unconsumed.
     */
    private boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        String parentName = groups.get(groupPosition);
        String nodeName = childrenByGroup.get(parentName).get(childPosition);
        List<String> symptomList = symptomsByChild.get(nodeName);
        List<Rubric> rubricList = rubricsByChild.get(nodeName);
        if (symptomList != null && rubricList != null) {
            boolean[] checkedItems = new boolean[symptomList.size()];
            for (int i = 0; i < checkedItems.length; i++) {
                Rubric rubric = rubricList.get(i);
                checkedItems[i] = selectedRubrics.containsKey(rubric.getSymptomEn());
            }
            String[] symptoms = symptomList.toArray(new String[0]);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(nodeName);

            builder.setMultiChoiceItems(symptoms, checkedItems, (dialog, which, isChecked) ->
                    checkedItems[which] = isChecked);

            builder.setPositiveButton(stringTable.get(94), (dialog, which) ->
                    applySelection(checkedItems, rubricList, dialog, which));
            builder.setNegativeButton(stringTable.get(363), null);
            builder.show();
        }
        return false;
    }

    private void initList() {
        // Runs on the UI thread after parsing, so the adapter gets the finished maps.
        setTitle(stringTable.get(329));
        ExpandableListView listView = findViewById(R.id.lv_case_taking);
        //Set the ExpandableList Adapter
        listView.setAdapter(new SectionAdapter(activity, groups, childrenByGroup));
        //Handle all child item click
        listView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) ->
                onChildClick(parent, v, groupPosition, childPosition, id));
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Saved choices load before the rubrics, so the dialogs can preset ticks; onPause skips saving
     * while selectedRubrics is still null.
     */
    private void loadData() {
        //Load saved rubrics for showing checked rubric before showing
        selectedRubrics = RepViewerListActivity.loadSelectedRubrics(prefs, stringTable, activity);
        //Load rubrics from asset
        loadRubrics(langCode);
        //Initialise list.
        runOnUiThread(this::initList);
    }

    /**
     * The asset name joins entries 378 and 48, and a null buffer leaves every map empty. Each
     * UTF-8 line is split on entry 57. A non-empty first column starts a group, an empty first
     * column with a non-empty second column starts a sub-section, and otherwise column 2 gives the
     * display text while columns 3 and 4 build a Rubric. Labels carry two variants split on entry
     * 180: index 0 is used when language equals entry 49, otherwise index 1.
     */
    private void loadRubrics(String language) {
        childrenByGroup = new HashMap<>();
        symptomsByChild = new HashMap<>();
        rubricsByChild = new HashMap<>();
        groups = new ArrayList<>();
        //Read bytes from asset
        byte[] buffer = AssetLoader.readBytes(activity, stringTable.get(378) + stringTable.get(48), stringTable);
        if (buffer != null) {
            ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(buffer));
            try {
                while (zipInputStream.getNextEntry() != null) {
                    // The reader is never closed, because closing it would also close the zip
                    // stream needed for later entries.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(zipInputStream, StandardCharsets.UTF_8));
                    String line;
                    List<String> childList = null;
                    List<String> symptomList = null;
                    List<Rubric> rubricList = null;
                    String childName = null;
                    while ((line = reader.readLine()) != null) {
                        String[] strings = line.split(stringTable.get(57));
                        if (strings.length > 0 && strings[0].length() > 0) { //New Parent
                            // A group's sub-section list is stored only when the next group
                            // starts, or at the end of the entry.
                            if (childList != null) {
                                //Save last list to map
                                childrenByGroup.put(groups.get(groups.size() - 1), childList);
                                //Begin new list
                            }
                            if (language.equals(stringTable.get(49))) {
                                groups.add(strings[0].split(stringTable.get(180))[0]);
                            } else {
                                groups.add(strings[0].split(stringTable.get(180))[1]);
                            }
                            childList = new ArrayList<>();
                        } else if (strings.length > 1 && childList != null) { //Has some value and Parent exists.
                            if (strings[1].length() > 0) { //Child is there
                                //Save last list to map
                                if (symptomList != null) {
                                    symptomsByChild.put(childName, symptomList);
                                }
                                if (rubricList != null) {
                                    rubricsByChild.put(childName, rubricList);
                                }
                                if (language.equals(stringTable.get(49))) {
                                    childName = strings[1].split(stringTable.get(180))[0];
                                } else {
                                    childName = strings[1].split(stringTable.get(180))[1];
                                }
                                childList.add(childName);
                                //Begin new list
                                symptomList = new ArrayList<>();
                                rubricList = new ArrayList<>();
                            } else { //Child is not there
                                if (symptomList != null) {
                                    if (language.equals(stringTable.get(49))) {
                                        symptomList.add(strings[2].split(stringTable.get(180))[0]);
                                    } else {
                                        symptomList.add(strings[2].split(stringTable.get(180))[1]);
                                    }
                                }
                                if (rubricList != null) {
                                    // Column 3 splits on entry 180 into the Rubric's first two
                                    // values, and column 4 is its third.
                                    String[] data = strings[3].split(stringTable.get(180));
                                    rubricList.add(new Rubric(data[0], data[1], strings[4]));
                                }
                            }
                        }
                    }
                    //Add the last list to Map
                    if (childList != null) {
                        childrenByGroup.put(groups.get(groups.size() - 1), childList);
                        if (symptomList != null) {
                            symptomsByChild.put(childName, symptomList);
                        }
                        if (rubricList != null) {
                            rubricsByChild.put(childName, rubricList);
                        }
                    }
                    zipInputStream.closeEntry();
                }
                zipInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before building views, so resources load in langCode.
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());

        // Built first because createLayout assigns adView, which the ad calls below need.
        LinearLayout layout = createLayout(activity);
        contentFrame.addView(layout);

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
        // Parsing the asset stays off the UI thread.
        new Thread(this::loadData).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Rubrics may still be loading on the background thread
        if (selectedRubrics != null) {
            // The save runs on every pause, whether or not anything changed.
            RepViewerListActivity.saveSelectedRubrics(prefs, selectedRubrics, activity);
        }
    }
}
