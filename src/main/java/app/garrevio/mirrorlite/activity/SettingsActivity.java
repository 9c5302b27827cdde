/*
 * Shows a settings screen built in code, fills its radio buttons and check boxes from the values
 * held by BaseActivity, and on back compares the on-screen choices with those values to decide
 * whether to leave at once or ask about saving. Saving writes four preference keys, and one dialog
 * choice also restarts MainActivity and finishes the activities beneath this one. The options menu
 * holds a lock item, whose icon follows the locked flag set in onCreate, and an item that opens
 * MainActivity's entries dialog. The import button starts the system document picker, and the
 * returned document is copied into the app directory only when its display name matches exactly.
 */
package app.garrevio.mirrorlite.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;

import app.garrevio.mirrorlite.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class SettingsActivity extends BaseActivity {

    RadioButton listRadio, childRadio, bookRadio;
    CheckBox dualLangCheck, dictInBookCheck;
    /**
     * Set true in onCreate when mainValue is longer than three characters, e.g. length 4; here it
     * only chooses the lock item's icon.
     */
    boolean locked = false;
    Button importButton;
    RadioGroup viewGroup, languageGroup;
    RadioButton englishRadio, banglaRadio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies langCode as the default locale and resource configuration before the layout is
        // built, so resource lookups made afterwards in this activity follow that language.
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        activity.getResources().updateConfiguration(
                config, activity.getResources().
                        getDisplayMetrics());

        // The layout must be attached to contentFrame before the findViewById calls below, because
        // they locate widgets by the ids assigned in buildSettingsLayout.
        LinearLayout settingsLayout = buildSettingsLayout(activity, stringTable);
        contentFrame.addView(settingsLayout);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The title comes from the extra keyed by stringTable entry 40; with no extras the
            // default title stays.
            setTitle(extras.getString(stringTable.get(40)));
        }

        viewGroup = findViewById(R.id.rg_views);
        languageGroup = findViewById(R.id.rg_langs);
        dualLangCheck = findViewById(R.id.cb_dual_lang);
        dictInBookCheck = findViewById(R.id.cb_dict_in_book);

        listRadio = findViewById(R.id.rb_list);
        childRadio = findViewById(R.id.rb_child);
        bookRadio = findViewById(R.id.rb_book);
        englishRadio = findViewById(R.id.rb_en);
        banglaRadio = findViewById(R.id.rb_bn);
        importButton = findViewById(R.id.btn_import);

        // A null mainValue or one of three characters or fewer leaves locked false.
        if (mainValue!= null && mainValue.length() > 3) {
            locked = true;
        }

        // Only stringTable entries 49 and 262 are recognized; any other langCode leaves both
        // language buttons unchecked, and onBackPressed then reads the choice as entry 49.
        if (langCode.equals(stringTable.get(49))) {
            englishRadio.setChecked(true);
        }
        else if (langCode.equals(stringTable.get(262))) {
            banglaRadio.setChecked(true);
        }
        dualLangCheck.setChecked(dualLang);
        dictInBookCheck.setChecked(dictInBook);

        // viewType 0, 1 and 2 map to list, child and book; any other value leaves the group
        // unchecked, which onBackPressed reads back as -1.
        if (viewType == 0) {
            listRadio.setChecked(true);
        } else if (viewType == 1) {
            childRadio.setChecked(true);
        } else if (viewType == 2) {
            bookRadio.setChecked(true);
        }

        importButton.setOnClickListener(this::onImportClick);

        // Hides the inherited progress bar once the widgets are filled in.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // These item ids are the same ones matched in onOptionsItemSelected and looked up as views
        // in setupLongClickListeners; the edit item is given order 1.
        MenuItem lockItem = menu.add(Menu.NONE, R.id.action_lock, Menu.NONE, stringTable.get(311));
        lockItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        lockItem.setIcon(locked? R.drawable.ic_lock_black_24dp : R.drawable.ic_lock_open_black_24dp);
        MenuItem editDoctorItem;
        editDoctorItem= menu.add(Menu.NONE, R.id.action_edit_doctor, 1, stringTable.get(325));
        editDoctorItem.setIcon(R.drawable.ic_edit_black_24dp);
        editDoctorItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // posted so that the menu item views exist when the listeners are attached
        new Handler().post(this::setupLongClickListeners);
        return true;
    }

    /**
     * Attaches toast-showing long-click handlers to the toolbar views of both menu items; a lookup
     * that returns null simply skips that handler.
     */
    private void setupLongClickListeners() {
        View lockView = findViewById(R.id.action_lock);
        if (lockView != null) {
            lockView.setOnLongClickListener(this::onLockLongClick);
        }

        View editDoctorView = findViewById(R.id.action_edit_doctor);
        if (editDoctorView != null) {
            editDoctorView.setOnLongClickListener(this::onEditDoctorLongClick);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_lock) {
            // This handler does not change the locked flag; it only calls the inherited toast
            // helper.
            showToast(activity, stringTable);
            return true;
        }
        if (itemId == R.id.action_edit_doctor) {
            MainActivity.showEntriesDialog(activity, stringTable, prefs);
            return true;
        }
        // The up arrow goes through onBackPressed so changed settings raise the same save prompt.
        if (itemId == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // 222 is the request code passed by openFilePicker; a cancelled pick or a result without
        // data copies nothing.
        if (requestCode == 222) {
            if (resultCode == RESULT_OK) {
                // The URI of the picked document is carried by the result intent.
                Uri uri = null;
                if (resultData != null) {
                    uri = resultData.getData();
                    SettingsActivity.copyImportedFile(activity, uri);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public LinearLayout buildSettingsLayout(Context context, ArrayList<String> stringTable) {
        // density converts dp to pixels, and adding 0.5 before the int cast rounds to nearest,
        // e.g. density 2.75 gives 27.5 + 0.5 = 28 px for 10 dp.
        final float scale = context.getResources().getDisplayMetrics().density;
        // CREATE LAYOUT IN THIS FRAME
        LinearLayout root = new LinearLayout(context);
        ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int pixelPadding = (int) (10 * scale + 0.5f);
        root.setPaddingRelative(pixelPadding, pixelPadding, pixelPadding, pixelPadding);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(rootParams);

        // CREATE LANGUAGE TITLE
        TextView languageLabel = new AppCompatTextView(context);
        LinearLayout.LayoutParams lpLanguageLabel = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        languageLabel.setText(stringTable.get(121));
        // Each child is added before its params are set, so setLayoutParams replaces the default
        // params the parent generated on addView.
        root.addView(languageLabel);
        languageLabel.setLayoutParams(lpLanguageLabel);

        // CREATE LANGUAGE RADIO GROUP
        RadioGroup rgLanguageGroup = new RadioGroup(context);
        LinearLayout.LayoutParams lpLanguageGroup = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The ids set here are what onCreate and onBackPressed look up, so renaming one means
        // changing those lookups too.
        rgLanguageGroup.setId(R.id.rg_langs);
        root.addView(rgLanguageGroup);
        rgLanguageGroup.setLayoutParams(lpLanguageGroup);

        // add English Button
        RadioButton rb_en = new AppCompatRadioButton(context);
        RadioGroup.LayoutParams lp_en = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rb_en.setId(R.id.rb_en);
        rb_en.setText(stringTable.get(122));
        rgLanguageGroup.addView(rb_en);
        rb_en.setLayoutParams(lp_en);

        // add Bengali Button
        RadioButton rb_bn = new AppCompatRadioButton(context);
        RadioGroup.LayoutParams lp_bn = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rb_bn.setId(R.id.rb_bn);
        rb_bn.setText(stringTable.get(123));
        rgLanguageGroup.addView(rb_bn);
        rb_bn.setLayoutParams(lp_bn);

        // CREATE DUAL LANGUAGE CHECK BOX
        CheckBox dualLangBox = new AppCompatCheckBox(context);
        LinearLayout.LayoutParams lpDualLang = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dualLangBox.setId(R.id.cb_dual_lang);
        dualLangBox.setText(stringTable.get(268));
        root.addView(dualLangBox);
        dualLangBox.setLayoutParams(lpDualLang);

        // CREATE VIEW TITLE
        TextView viewLabel = new AppCompatTextView(context);
        LinearLayout.LayoutParams lpViewLabel = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A top margin of pixelPadding separates the view section from the language section.
        lpViewLabel.setMargins(0, pixelPadding, 0, 0);
        viewLabel.setText(stringTable.get(124));
        root.addView(viewLabel);
        viewLabel.setLayoutParams(lpViewLabel);

        // CREATE VIEW RADIO GROUP
        RadioGroup rgViewGroup = new RadioGroup(context);
        LinearLayout.LayoutParams lpViewGroup = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rgViewGroup.setId(R.id.rg_views);
        root.addView(rgViewGroup);
        rgViewGroup.setLayoutParams(lpViewGroup);

        // add List View Button
        RadioButton rb_list = new AppCompatRadioButton(context);
        RadioGroup.LayoutParams lp_list = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rb_list.setId(R.id.rb_list);
        rb_list.setText(stringTable.get(125));
        rgViewGroup.addView(rb_list);
        rb_list.setLayoutParams(lp_list);

        // add Child Block Button
        RadioButton rb_child = new AppCompatRadioButton(context);
        RadioGroup.LayoutParams lp_child = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rb_child.setId(R.id.rb_child);
        rb_child.setText(stringTable.get(126));
        rgViewGroup.addView(rb_child);
        rb_child.setLayoutParams(lp_child);

        // add Book View Button
        RadioButton rb_book = new AppCompatRadioButton(context);
        RadioGroup.LayoutParams lp_book = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rb_book.setId(R.id.rb_book);
        rb_book.setText(stringTable.get(127));
        rgViewGroup.addView(rb_book);
        rb_book.setLayoutParams(lp_book);

        // CREATE DICTIONARY IN BOOK VIEW CHECK BOX
        CheckBox dictInBookBox = new AppCompatCheckBox(context);
        LinearLayout.LayoutParams lpDict = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dictInBookBox.setId(R.id.cb_dict_in_book);
        dictInBookBox.setText(stringTable.get(628));
        root.addView(dictInBookBox);
        dictInBookBox.setLayoutParams(lpDict);

        // CREATE THE IMPORT BUTTON
        Button importButton = new AppCompatButton(context);
        LinearLayout.LayoutParams lpImport = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins are 10 raw pixels, whereas the root padding is 10 dp converted through
        // density.
        lpImport.setMargins(0, 10, 0, 0);
        importButton.setId(R.id.btn_import);
        importButton.setGravity(Gravity.CENTER);
        importButton.setText(stringTable.get(670));
        root.addView(importButton);
        importButton.setLayoutParams(lpImport);
        return root;
    }

    private void onImportClick(View v) {
        openFilePicker();
    }

    @Override
    public void onBackPressed() {
        // Stays entry 49 when neither language button is checked.
        String selectedLanguage = stringTable.get(49);
        int checkedLanguageId = languageGroup.getCheckedRadioButtonId();
        if (checkedLanguageId == R.id.rb_en) {
            selectedLanguage = stringTable.get(49);
        } else if (checkedLanguageId == R.id.rb_bn) {
            selectedLanguage = stringTable.get(262);
        }
        boolean dualLangIsChecked = dualLangCheck.isChecked();
        boolean dictInBookIsChecked = dictInBookCheck.isChecked();

        int viewTypeSelected;
        int checkedViewId = viewGroup.getCheckedRadioButtonId();
        if (checkedViewId == R.id.rb_list) {
            viewTypeSelected = 0;
        } else if (checkedViewId == R.id.rb_child) {
            viewTypeSelected = 1;
        } else if (checkedViewId == R.id.rb_book) {
            viewTypeSelected = 2;
        } else {
            // -1 when no view button is checked; against a stored viewType of 0, 1 or 2 this
            // counts as a change.
            viewTypeSelected = -1;
        }

        // Leaves without prompting only when all four on-screen values equal the inherited ones;
        // e.g. stored viewType 1 with the book button checked gives 2 != 1, so the dialog opens.
        if (langCode.equals(selectedLanguage) && dualLang == dualLangIsChecked
                && dictInBook == dictInBookIsChecked && viewType == viewTypeSelected) {
            super.onBackPressed();
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    SettingsActivity.this);
            alertDialogBuilder.setTitle(stringTable.get(68));
            alertDialogBuilder.setMessage(stringTable.get(270));

            // A final copy is needed because selectedLanguage is reassigned above and so cannot be
            // captured by the lambdas.
            String finalSelectedLanguage = selectedLanguage;
            // Positive choice saves and restarts from MainActivity; the negative choice below
            // saves and just closes this screen.
            alertDialogBuilder.setPositiveButton(stringTable.get(299), (dialog, id) ->
                    saveAndRestart(finalSelectedLanguage, dualLangIsChecked, dictInBookIsChecked,
                            viewTypeSelected, dialog, id));
            // on Discard
            alertDialogBuilder.setNeutralButton(stringTable.get(271), (dialog, id) ->
                    onDiscardClicked(dialog, id));

            alertDialogBuilder.setNegativeButton(stringTable.get(272), (dialog, id) ->
                    saveAndFinish(finalSelectedLanguage, dualLangIsChecked, dictInBookIsChecked, viewTypeSelected,
                            dialog, id));
            alertDialogBuilder.create().show();
        }

    }

    /**
     * Persists the choices, starts MainActivity with a true boolean extra keyed by stringTable
     * entry 178, then finishes this activity and those below it sharing its affinity, leaving the
     * newly started MainActivity to read the saved values.
     */
    private void saveAndRestart(String selectedLanguage, boolean dualLangIsChecked, boolean dictInBookIsChecked,
                                int viewTypeSelected, DialogInterface dialog, int id) {
        saveSettings(selectedLanguage, dualLangIsChecked, dictInBookIsChecked, viewTypeSelected);
        Intent goMainActivity = new Intent(activity, MainActivity.class);
        goMainActivity.putExtra(stringTable.get(178), true);
        SettingsActivity.this.startActivity(goMainActivity);
        SettingsActivity.this.finish();
        ActivityCompat.finishAffinity(SettingsActivity.this);
    }

    /**
     * Closes the screen without writing anything, so the inherited values stay as they were.
     */
    private void onDiscardClicked(DialogInterface dialog, int id) {
        activity.finish();
    }

    private void saveAndFinish(String selectedLanguage, boolean dualLangIsChecked, boolean dictInBookIsChecked, int viewTypeSelected, DialogInterface dialog, int id) {
        saveSettings(selectedLanguage, dualLangIsChecked, dictInBookIsChecked, viewTypeSelected);
        activity.finish();
    }

    /**
     * apply() updates prefs in memory at once and writes to disk in the background.
     */
    private void saveSettings(String selectedLanguage, boolean dualLangIsChecked, boolean dictInBookIsChecked, int viewTypeSelected) {
        // Keys are string resources; the values are exactly what onBackPressed read from the
        // widgets, including -1 when no view button was checked.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getString(R.string.selectedLang), selectedLanguage);
        editor.putBoolean(getString(R.string.dual_lang), dualLangIsChecked);
        editor.putBoolean(getString(R.string.dict_in_book), dictInBookIsChecked);
        editor.putInt(getString(R.string.view_type), viewTypeSelected);
        editor.apply();
    }

    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 222);
        Toast.makeText(activity, stringTable.get(669), Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies the picked document into the directory from MainActivity.getAppDirectory under its
     * own display name, but only when that name is exactly Patients; any other name shows a
     * rejection toast and writes nothing. FileOutputStream replaces an existing file of that name.
     */
    private static void copyImportedFile(Activity activity, Uri uri) {
        ContentResolver resolver = activity.getContentResolver();
        File dir = MainActivity.getAppDirectory(activity, stringTable);
        String fileName = getDisplayName(resolver, uri);
        if (fileName.equals("Patients")) {

            // try-with-resources closes both streams even when the copy fails; on IOException the
            // stack trace is printed and no success toast is shown.
            try (InputStream is = resolver.openInputStream(uri);
                 OutputStream os = new FileOutputStream(new File(dir,fileName))) {
                byte[] buff = new byte[1024];
                int len;
                // Copies in chunks of up to 1024 bytes, stopping when read returns -1 at end of
                // stream, or 0.
                while ((len = is.read(buff)) > 0) {
                    os.write(buff, 0, len);
                }
                Toast.makeText(activity, stringTable.get(667), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(activity, stringTable.get(668), Toast.LENGTH_SHORT).show();
        }
    }

   private static String getDisplayName(ContentResolver resolver, Uri uri) {
        // Queries all columns of the document and reads DISPLAY_NAME from the first row, closing
        // the cursor before returning the name.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        cursor.moveToFirst();
        String fileName = cursor.getString(index);
        cursor.close();
        return fileName;
    }

    /**
     * Long press shows the item's title as a toast; returning true consumes the event so no click
     * follows.
     */
    private boolean onEditDoctorLongClick(View v) {
        Toast.makeText(activity, stringTable.get(325), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Same long-press behaviour as the edit item, using the lock item's title.
     */
    private boolean onLockLongClick(View v) {
        Toast.makeText(activity, stringTable.get(311), Toast.LENGTH_SHORT).show();
        return true;
    }
}
