/*
 * Lets the user pick case-taking rows from a zipped rubric asset and keeps the choices between
 * visits. onCreate builds the views in code and starts a worker thread. That thread restores the
 * saved selection, parses the asset into groups, symptoms, row names and per-row rubric lists,
 * then posts setupList to fill the expandable list. A child click opens a multi-choice dialog
 * whose checks are derived from selectedRubrics and written back into it and into selectedKeys.
 * onPause hands both collections to their save routines, with selectedKeys stored through
 * AesCipher.
 */
package app.garrevio.mirrorlite.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.SectionAdapter;
import app.garrevio.mirrorlite.storage.AesCipher;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipInputStream;

public class MainComplainActivity extends BaseActivity {

    /**
     * Keys of checked rows, each built as group, symptom and row name joined by stringTable entry
     * 245; stored as one encrypted string.
     */
    Set<String> selectedKeys;
    /**
     * Chosen rubrics keyed by getSymptomEn(), so rows that share a rubric share one entry here.
     */
    HashMap<String, Rubric> selectedRubrics;
    /**
     * Group names in file order, gathered across all zip entries; a list position here is the
     * group index the list view reports.
     */
    ArrayList<String> groups;
    /**
     * Group name to its symptom names in file order; a repeated group name keeps the later list.
     */
    HashMap<String, List<String>> subgroupSymptoms;
    /**
     * Symptom to the row names shown in its dialog.
     */
    HashMap<String, List<String>> symptomNames;
    /**
     * Symptom to one rubric list per row, index-aligned with symptomNames because both lists are
     * created together and grow on the same row lines.
     */
    HashMap<String, List<List<Rubric>>> subgroupRubrics;

    private AdView adView;

    /**
     * Parses each zip entry line by line and chooses the line kind by which columns are filled. A
     * non-empty first column starts a group; otherwise a non-empty second column starts a symptom;
     * otherwise the line is a row, with its name in column 3 and its rubrics in column 4. A group
     * or symptom is stored only when the next one of its kind begins or the entry ends. With no
     * asset data the collections stay empty, and an IOException leaves whatever was parsed so far.
     */
    private void loadRubricData(String languageCode) {

        subgroupSymptoms = new HashMap<>();
        symptomNames = new HashMap<>();
        subgroupRubrics = new HashMap<>();
        groups = new ArrayList<>();

        // The asset name is built from two table entries, and the whole asset is read into memory
        // before unzipping.
        String rubricsZipAssetName = stringTable.get(443) + stringTable.get(48);
        byte[] data = AssetLoader.readBytes(activity, rubricsZipAssetName, stringTable);
        if (data != null) {
            ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(data));
            try {
                // The parse state below is reset for each entry, so a group or symptom cannot span
                // two entries, while groups keeps growing across them.
                while (zipStream.getNextEntry() != null) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(zipStream, StandardCharsets.UTF_8));

                    String symptom = null;
                    ArrayList<String> names = null;
                    List<List<Rubric>> codes = null;
                    ArrayList<String> subgroupList = null;

                    String line;
                    while ((line = reader.readLine()) != null) {
                        // A limit of -1 keeps trailing empty columns, so the length and emptiness
                        // checks below see every column the line has.
                        String[] parts = line.split(stringTable.get(57), -1);

                        // Lines before the first group header reach the else branch and are
                        // dropped while subgroupList is null.
                        if (parts.length > 0 && parts[0].length() > 0) {
                            if (subgroupList != null)
                                subgroupSymptoms.put(groups.get(groups.size() - 1), subgroupList);
                            // Each bilingual cell is split on entry 180; the first half is used
                            // when languageCode equals entry 49 and the second otherwise, so the
                            // cell must hold both halves when the second is wanted.
                            groups.add(languageCode.equals(stringTable.get(49)) ? parts[0].split(stringTable.get(180))[0] : parts[0].split(stringTable.get(180))[1]); // group
                            subgroupList = new ArrayList<>();
                        } else if (parts.length > 1 && subgroupList != null) {
                            if (parts[1].length() > 0) {
                                // Stores the previous symptom's lists under its own name before
                                // starting the next; a symptom name seen again overwrites the
                                // earlier lists.
                                if (names != null)
                                    symptomNames.put(symptom, names); // finish type

                                if (codes != null)
                                    subgroupRubrics.put(symptom, codes); // finish type
                                symptom = languageCode.equals(stringTable.get(49)) ? parts[1].split(stringTable.get(180))[0] : parts[1].split(stringTable.get(180))[1]; // symptom
                                subgroupList.add(symptom);
                                names = new ArrayList<>();
                                codes = new ArrayList<>();
                            } else {
                                if (names != null) {
                                    names.add(languageCode.equals(stringTable.get(49)) ? parts[2].split(stringTable.get(180))[0] : parts[2].split(stringTable.get(180))[1]); // name
                                }
                                if (codes != null) {
                                    List<Rubric> code = new ArrayList<>();
                                    // Rubrics in column 4 are separated by entry 0; each one
                                    // splits on entry 444 into a bilingual name and a third value,
                                    // and both name halves go to the Rubric whatever the language.
                                    String rubrics[] = parts[3].split(stringTable.get(0));
                                    for (String rubric : rubrics) {
                                        String rubricParts[] = rubric.split(stringTable.get(444));
                                        String rubName[] = rubricParts[0].split(stringTable.get(180));
                                        code.add(new Rubric(rubName[0], rubName[1], rubricParts[1]));
                                    }
                                    codes.add(code);
                                } // rubric
                            }
                        }
                    }
                    // Stores the entry's last group and symptom, which no later header line
                    // closes.
                    if (subgroupList != null) {
                        subgroupSymptoms.put(groups.get(groups.size() - 1), subgroupList);
                        if (names != null)
                            symptomNames.put(symptom, names); // finish type

                        if (codes != null)
                            subgroupRubrics.put(symptom, codes); // finish type

                    }
                    zipStream.closeEntry();
                }
                zipStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decrypts the stored value with LMA.getPass() and splits the getData() result on entry 0. A
     * null result gives an empty set.
     */
    static Set<String> loadSelectedKeys(SharedPreferences prefs, Activity activity) {
        Set<String> keys;
        keys = new HashSet<>();
        // The preference key passes through MainActivity.getKey, and entry 366 is the default
        // string handed to decrypt when nothing was saved yet.
        String selectedRepertorisedItems = AesCipher.decrypt(LMA.getPass(), prefs.getString(MainActivity.getKey(stringTable.get(358)), stringTable.get(366))).getData();
        if (selectedRepertorisedItems != null)
            keys.addAll(Arrays.asList(selectedRepertorisedItems.split(stringTable.get(0))));
        return keys;
    }

    /**
     * Appends entry 0 after every key, the separator loadSelectedKeys splits on; the trailing one
     * adds no empty key on reload because String.split drops trailing empty strings. HashSet order
     * is unspecified, so the stored order can vary.
     */
    private void saveSelectedKeys() {
        StringBuilder selectedRepertorisedItems = new StringBuilder();
        for (String rep : selectedKeys) {
            selectedRepertorisedItems.append(rep).append(stringTable.get(0));
        }
        String selectedRepertorisedItemsEncrypt = selectedRepertorisedItems.toString();
        // Encrypted with the same LMA.getPass() value that loadSelectedKeys decrypts with.
        selectedRepertorisedItemsEncrypt = AesCipher.encrypt(LMA.getPass(), selectedRepertorisedItemsEncrypt.toCharArray()).getData();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(MainActivity.getKey(stringTable.get(358)), selectedRepertorisedItemsEncrypt);
        // apply() writes in the background, so onPause does not wait on storage.
        editor.apply();
    }

    /**
     * The adView field is assigned here, and the ids set here are the ones setupList and onCreate
     * look up, so this must run before onCreate configures the ad.
     */
    private LinearLayout buildLayout(Context ctx) {

        LinearLayout linearLayout = new LinearLayout(ctx);
        LinearLayout.LayoutParams linearLayoutLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(linearLayoutLP); //end of root_Layout

        adView = new AdView(ctx);
        LinearLayout.LayoutParams adViewLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        adView.setId(R.id.mAdView);
        adView.setAdSize(AdSize.BANNER);

        // The banner takes no space until onAdLoaded makes it visible.
        adView.setVisibility(View.GONE);
        linearLayout.addView(adView); // adView adding
        adView.setLayoutParams(adViewLP); // end of adView

        ExpandableListView elvSymptomsList = new ExpandableListView(ctx);
        LinearLayout.LayoutParams elvSymptomsListLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        elvSymptomsList.setId(R.id.lv_case_taking);
        elvSymptomsList.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        elvSymptomsList.setFastScrollEnabled(true); // elvSymptomsList

        linearLayout.addView(elvSymptomsList);
        elvSymptomsList.setLayoutParams(elvSymptomsListLP); //end of elvSymptomsList
        return linearLayout;
    }

    /**
     * Runs on every toggle while the dialog is open, so selectedKeys and selectedRubrics change at
     * once, before any button is pressed. Unchecking removes each of the row's rubrics by
     * getSymptomEn(), including any that another checked row also holds.
     */
    private void onItemChecked(String group, String symptom, String[] names, List<List<Rubric>> codes, DialogInterface dialogInterface, int which, boolean isChecked) {
        String item = group + stringTable.get(245) + symptom + stringTable.get(245) + names[which];
        List<Rubric> rubrics = codes.get(which);
        if (isChecked) {
            selectedKeys.add(item);
            for (Rubric rubric : rubrics) {
                selectedRubrics.put(rubric.getSymptomEn(), rubric);
            }
        } else {
            selectedKeys.remove(item);

            for (Rubric rubric : rubrics) {
                selectedRubrics.remove(rubric.getSymptomEn());
            }
        }
    }

    /**
     * Rows are applied in order, so a later unchecked row that started checked removes any key
     * that an earlier checked row with the same getSymptomEn() had added. A row that started
     * unchecked and stays so removes nothing.
     */
    private void onSelectionConfirmed(boolean[] items, boolean[] startItems, List<List<Rubric>> codes, DialogInterface dialogInterface, int i) {
        for (int j = 0; j < items.length; j++) {
            List<Rubric> rubrics = codes.get(j);
            // items is the same array given to setMultiChoiceItems, and the dialog writes each
            // toggle into it, so here it holds the final checks.
            if (items[j]) {
                for (Rubric rubric : rubrics) {
                    selectedRubrics.put(rubric.getSymptomEn(), rubric);
                }
            } else if (startItems[j]) {
                for (Rubric rubric : rubrics) {
                    selectedRubrics.remove(rubric.getSymptomEn());
                }
            }
        }
    }

    /**
     * A row starts checked only if every one of its rubrics is present in selectedRubrics by
     * getSymptomEn(), and a row with no rubrics counts as checked. For example, a row with rubrics
     * A and B starts unchecked when only A is selected. No dialog opens for a symptom missing from
     * either map.
     */
    private boolean onChildClick(ExpandableListView elv, View v, int group, int child, long l) {
        String groupName = groups.get(group);
        List<String> symptoms = subgroupSymptoms.get(groupName);
        String symptom = symptoms.get(child);

        List<String> names = symptomNames.get(symptom);
        List<List<Rubric>> codes = subgroupRubrics.get(symptom);
        if (names != null && codes != null) {
            final boolean[] items = new boolean[names.size()];

            for (int j = 0; j < items.length; j++) {
                List<Rubric> rubrics = codes.get(j);
                boolean allSelected = true;
                for (Rubric rubric : rubrics) {
                    if (!selectedRubrics.containsKey(rubric.getSymptomEn())) {
                        allSelected = false;
                        break;
                    }
                }
                items[j] = allSelected;
            }
            // Snapshot taken before the dialog writes into items, so onSelectionConfirmed can tell
            // which rows began checked.
            final boolean[] startItems = items.clone();

            final String[] nameArray = names.toArray(new String[0]);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(symptom);
            builder.setMultiChoiceItems(nameArray, items,
                    (dialogInterface, which, isChecked) -> onItemChecked(groupName, symptom, nameArray, codes,
                            dialogInterface, which, isChecked));

            builder.setPositiveButton(stringTable.get(94), (dialogInterface, i) -> onSelectionConfirmed(items,
                    startItems, codes, dialogInterface, i));
            // With no listener the button only dismisses the dialog.
            builder.setNegativeButton(stringTable.get(363), null);
            builder.show();
        }
        // Returning false reports the click to the list view as not handled.
        return false;
    }

    /**
     * Runs on the UI thread after loadRubricData; the adapter receives the same groups list and
     * map that onChildClick later reads by position.
     */
    private void setupList() {

        setTitle(stringTable.get(330));

        ExpandableListView elvSymptomList = findViewById(R.id.lv_case_taking);

        // Setting list adapter
        elvSymptomList.setAdapter(new SectionAdapter(activity, groups, subgroupSymptoms));
        elvSymptomList.setOnChildClickListener((elv, v, group, child, l) -> onChildClick(elv, v,
                group, child, l));

        progressBar.setVisibility(View.GONE);
    }

    /**
     * Runs on the worker thread; the selection loads before setupList makes the list clickable,
     * since onChildClick reads selectedRubrics.
     */
    private void loadInBackground() {
        selectedKeys = loadSelectedKeys(prefs, activity);
        selectedRubrics = RepViewerListActivity.loadSelectedRubrics(prefs, stringTable, activity);

        loadRubricData(langCode);

        runOnUiThread(this::setupList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default locale and the resources' configuration are set from langCode before any
        // view is built, so text resolved afterwards follows it.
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

        // Parsing runs off the UI thread; progressBar stays visible until setupList hides it.
        new Thread(() -> loadInBackground()).start();
    }

    @Override
    protected void onPause() {
        // The fields are still null if the pause comes before the worker thread has set them, and
        // then nothing is saved.
        super.onPause();
        // activity ceasing foreground.
        if (selectedRubrics != null) {
            RepViewerListActivity.saveSelectedRubrics(prefs, selectedRubrics, activity);
        }
        if (selectedKeys != null) {
            saveSelectedKeys();
        }
    }
}
