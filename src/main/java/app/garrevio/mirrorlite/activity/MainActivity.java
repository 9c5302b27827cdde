/*
 * Main screen of the app. It reads the language and first-run settings from shared preferences and
 * loads a string table that every label, key and prefix below looks up by position. It then either
 * asks for first-run acceptance or, once the external storage permission is held, builds a tabbed
 * pager with a banner ad, an add button and a preloaded exit interstitial. Static fields hold the
 * preferences, strings and dictionaries so static helpers and other screens share them, and
 * onDestroy and clearSession null them so the next onCreate reloads them. VIEW intents that carry
 * a file or content URI are read line by line into preferences before PatientActivity opens.
 */
package app.garrevio.mirrorlite.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.EditableMapAdapter;
import app.garrevio.mirrorlite.adapter.TabPagerAdapter;
import app.garrevio.mirrorlite.fragments.BookGridFragment;
import app.garrevio.mirrorlite.fragments.RepGridFragment;
import app.garrevio.mirrorlite.fragments.ToolsGridFragment;
import app.garrevio.mirrorlite.fragments.PatientGridFragment;
import app.garrevio.mirrorlite.storage.AesCipher;
import app.garrevio.mirrorlite.storage.AssetLoader;
import app.garrevio.mirrorlite.storage.PatientDatabase;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends BaseActivity {

    /**
     * Read from preferences in onCreate, defaulting to true, and passed with the language code to
     * LMA.loadStrings.
     */
    public static boolean dualLanguage;
    /**
     * Positional string table that every method here indexes, so it must be non-null before any of
     * them runs; onCreate loads it only when it is null, so a table left by an earlier instance is
     * reused.
     */
    public static ArrayList<String> strings;
    /**
     * Cleared together with strings in onDestroy and clearSession, so both are rebuilt on the next
     * launch.
     */
    public static HashMap<String, HashMap<String, String>> dictionaries;
    /**
     * Set to true on every onCreate.
     */
    public static boolean loadAdNext = false;
    /**
     * Static so the static helpers and other activities use the same preferences file that
     * onCreate opens.
     */
    public static SharedPreferences preferences;
    public static String languageCode, extraText;
    static String sessionTag;
    /**
     * Taken from preferences once in onCreate. acceptFirstRun writes false to the preference but
     * leaves this field alone, so setupMainUi reached from that path still opens the entries
     * dialog.
     */
    boolean firstRun = true;
    /**
     * Set by the load callback in setupMainUi. It is nulled once shown or on a failed show, so
     * onBackPressed never shows the same interstitial twice.
     */
    private InterstitialAd exitAd;
    private AdView adView;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver pushReceiver;

    /**
     * The dialog cannot be cancelled, and both buttons finish the activity. The positive button
     * first opens this app's system details page, using a URI built from the scheme in
     * strings.get(665) and the package name.
     */
    static void showPermissionDenied(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(strings.get(662));
        builder.setMessage(strings.get(663));
        builder.setCancelable(false);
        builder.setPositiveButton(strings.get(664), (dialogInterface, i) -> {
            Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settingsIntent.setData(Uri.fromParts(strings.get(665), activity.getPackageName(), null));
            activity.startActivity(settingsIntent);
            activity.finish();
        });
        builder.setNegativeButton(strings.get(666), (dialogInterface, i) -> activity.finish());
        builder.show();

    }

    /**
     * Reads the asset named by strings.get(47) as a zip archive and parses every file entry. A
     * line without a leading tab starts a section whose key is the whole line; each tab-led line
     * after it adds fields[1] → fields[2] to that section. For example, the lines "fruit" and
     * "\tapple\tred" give {"fruit": {"apple": "red"}}. If the asset cannot be read, or an
     * IOException occurs, the method returns whatever was built so far, possibly an empty map.
     */
    static HashMap<String, HashMap<String, String>> loadDictionaries(Activity activity, ArrayList<String> strings) {
        HashMap<String, HashMap<String, String>> dictionary = new HashMap<>();
        byte[] dict = AssetLoader.readBytes(activity, strings.get(47), strings);
        if (dict != null) {
            ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(dict));
            ZipEntry entry;
            try {
                while ((entry = in.getNextEntry()) != null) {
                    if (!entry.isDirectory()) {
                        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                        String line;
                        String key = "";
                        HashMap<String, String> values = null;
                        while ((line = r.readLine()) != null) {
                            // A header line first stores the section that came before it. values
                            // is null only before the first header.
                            if (!line.startsWith("\t")) {
                                if (values != null)
                                    dictionary.put(key, values);
                                key = line;
                                values = new HashMap<>();
                                continue;
                            }
                            // The limit of -1 keeps trailing empty fields, so "\tkey\t" stores an
                            // empty value. The leading tab makes fields[0] empty.
                            String[] fields = line.split("\t", -1);
                            values.put(fields[1], fields[2]);
                        }
                        // Stores the last section of the entry. A key repeated in a later entry
                        // replaces the earlier map, because put overwrites.
                        dictionary.put(key, values);
                    }
                }
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return dictionary;
    }

    /**
     * Builds labels and values from strings.get(316), split into items by strings.get(4) and each
     * item split by strings.get(180). The label keeps the separator, so an item "A<sep>b" gives
     * entry "A<sep>" and value "b". Saved settings are read from an encrypted preference under
     * getKey(strings.get(317)). They are decrypted with LMA.getPass(), split into records by
     * strings.get(0), and loaded into settingsMap under the same label form. Both save buttons
     * serialise settingsMap, so whatever the adapter puts into that map is what gets stored.
     */
    static void showEntriesDialog(final Activity activity, final ArrayList<String> strings, final SharedPreferences prefs) {
        final HashMap<String, String> settingsMap = new HashMap<>();
        final ArrayList<String> entries = new ArrayList<>();
        final ArrayList<String> values = new ArrayList<>();

        for (final String s : strings.get(316).split(strings.get(4))) {
            String[] parts = s.split(strings.get(180));
            entries.add(parts[0] + strings.get(180));
            values.add(parts[1]);
        }

        String settingsValue = prefs.getString(MainActivity.getKey(strings.get(317)), strings.get(366));
        settingsValue = AesCipher.decrypt(LMA.getPass(), settingsValue).getData();
        // Skips null and very short decrypted text. Each record must also be longer than two
        // characters.
        if (settingsValue != null && settingsValue.length() > 2) {
            String[] settingsEntries = settingsValue.split(strings.get(0), -1);
            for (String s : settingsEntries) {
                if (s.length() > 2) {
                    // The +1 keeps one separator character in the key, so the key matches the
                    // labels built above when the separator is one character long. With no
                    // separator, indexOf gives -1, len becomes 0 and the whole record becomes the
                    // value.
                    int len = s.indexOf(strings.get(180)) + 1;
                    settingsMap.put(s.substring(0, len), s.substring(len));
                }
            }
        }

        ListView listView = new ListView(activity);
        listView.setAdapter(new EditableMapAdapter(values, entries, activity, settingsMap));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setIcon(R.mipmap.ic_launcher);
        dialogBuilder.setTitle(strings.get(325));
        dialogBuilder.setView(listView);
        dialogBuilder.setCancelable(false);
        // Writes the records in the order of entries, not map order, as key, value and record
        // separator. Entries with no value in the map are left out.
        dialogBuilder.setPositiveButton(strings.get(94), (dialogInterface, i) -> {
            StringBuilder builder = new StringBuilder();
            String v;
            for (String key : entries) {
                v = settingsMap.get(key);
                if (v != null) {
                    builder.append(key).append(v).append(strings.get(0));
                }
            }
            // The text is copied into a char array because AesCipher.encrypt takes one.
            char[] chars = new char[builder.length()];
            builder.getChars(0, builder.length(), chars, 0);
            AesCipher aes = AesCipher.encrypt(LMA.getPass(), chars);
            String encrypted = aes.getData();
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(MainActivity.getKey(strings.get(317)), encrypted);
            edit.apply();
        });
        // The empty listener only makes the builder create a neutral button. Its real handler is
        // attached after show().
        dialogBuilder.setNeutralButton(strings.get(425), (dialogInterface, i) -> {
        });
        dialogBuilder.setNegativeButton(strings.get(363), null);
        AlertDialog entryDialog = dialogBuilder.create();
        // Allow the soft keyboard for the list's input fields
        listView.post(() -> entryDialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE));
        entryDialog.show();
        // getButton works only after show(). Setting the listener directly replaces the dialog's
        // own handler, so this button saves and starts PrescriptionActivity without dismissing the
        // dialog.
        entryDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
            StringBuilder builder = new StringBuilder();
            String s;
            for (String key : entries) {
                s = settingsMap.get(key);
                if (s != null) {
                    builder.append(key).append(s).append(strings.get(0));
                }
            }
            char[] chars = new char[builder.length()];
            builder.getChars(0, builder.length(), chars, 0);
            AesCipher aes = AesCipher.encrypt(LMA.getPass(), chars);
            String encrypted = aes.getData();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(MainActivity.getKey(strings.get(317)), encrypted);
            editor.apply();
            activity.startActivity(new Intent(activity, PrescriptionActivity.class));
        });
    }

    /**
     * The view argument is required by the method reference used for the add button.
     */
    private void showAddDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(strings.get(31));
        builder.setMessage(strings.get(32));
        builder.setPositiveButton(strings.get(33), (dialogInterface, i) -> savePatientAndOpen(dialogInterface, i));
        builder.setNegativeButton(strings.get(34), null);
        builder.show();
    }

    /**
     * Resets three patient keys to strings.get(366), then overwrites the first with the next index
     * from PatientDatabase and adds a new visit record. Everything goes through one editor, so the
     * index is the value stored for that key. apply() updates the in-memory preferences at once,
     * so PatientActivity, started through startWithAd, reads the new values.
     */
    private void savePatientAndOpen(DialogInterface dialogInterface, int i) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(getKey(strings.get(27)), strings.get(366));
        editor.putString(getKey(strings.get(28)), strings.get(366));
        editor.putString(getKey(strings.get(29)), strings.get(366));
        PatientDatabase db = new PatientDatabase(activity);
        editor.putString(getKey(strings.get(27)), db.nextPatientIndex());
        editor.putString(getKey(strings.get(97)), PatientActivity.buildVisitRecord(strings));
        editor.apply();
        Intent intent = new Intent(activity, PatientActivity.class);
        startWithAd(activity, intent);
    }

    private void exitApp(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Records that first run was accepted. The UI is built here only if the permission is already
     * held; otherwise the request made inside hasStoragePermission leads to
     * onRequestPermissionsResult, which builds it.
     */
    private void acceptFirstRun(DialogInterface dialogInterface, int i) {
        MainActivity.preferences.edit().putBoolean(getString(R.string.is_first_run), false).apply();
        if (hasStoragePermission(activity)) setupMainUi();
    }

    /**
     * Declining clears the static tables and finishes without building the UI.
     */
    private void declineFirstRun(DialogInterface dialogInterface, int i) {
        clearSession();
    }

    /**
     * Builds the view tree in code. The banner sits at the top, the tabs below it, the pager below
     * the tabs filling the rest, and the add button at the bottom end corner. The ids let the
     * BELOW rules refer to siblings and let setupMainUi find the views afterwards.
     */
    private RelativeLayout buildLayout(Context appContext) {
        RelativeLayout mainLayout;
        FloatingActionButton fab;
        RelativeLayout.LayoutParams params;
        float scale = appContext.getResources().getDisplayMetrics().density;

        mainLayout = new RelativeLayout(appContext);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        );

        adView = new AdView(MainActivity.this);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        adView.setId(R.id.mAdView);

        adView.setAdSize(AdSize.BANNER);

        // Hidden until setupMainUi's listener reports a loaded ad.
        adView.setVisibility(View.GONE);
        mainLayout.addView(adView);
        adView.setLayoutParams(params);

        TabLayout tabLayout = new TabLayout(appContext);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params.addRule(RelativeLayout.BELOW, R.id.mAdView);

        tabLayout.setId(R.id.tabLayout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        mainLayout.addView(tabLayout);
        tabLayout.setLayoutParams(params);

        final ViewPager vPager = new ViewPager(appContext);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        params.addRule(RelativeLayout.BELOW, R.id.tabLayout);

        vPager.setId(R.id.viewPager);
        mainLayout.addView(vPager);
        vPager.setLayoutParams(params);

        fab = new FloatingActionButton(appContext);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        fab.setId(R.id.fab);
        params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // Converts 16dp to pixels and rounds. A density of 2.0 gives 32.5, cast to 32; a density
        // of 1.5 gives 24.5, cast to 24.
        int margin = (int) (16 * scale + 0.5f);
        params.setMargins(margin, margin, margin, margin);
        fab.setImageResource(android.R.drawable.ic_menu_add);
        mainLayout.addView(fab);
        fab.setLayoutParams(params);

        return mainLayout;
    }

    /**
     * Runs only on API 29 and lower. It moves a "Mirror" folder at the external storage root into
     * the app's own external files directory, then toasts strings.get(667) on success or
     * strings.get(671) on failure. It runs only while the destination is absent, so once the move
     * creates it the method does nothing.
     */
    private void migrateMirrorFolder() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            final File oldDir = new File(activity.getExternalFilesDir(null), "Mirror/");
            final File newDir = new File(Environment.getExternalStorageDirectory(), "Mirror/");
            if (!oldDir.exists() && newDir.exists()) {

                int messageIndex;
                if (moveDirectory(newDir, oldDir)) {
                    messageIndex = 667;
                } else {
                    messageIndex = 671;
                }
                Toast.makeText(activity, strings.get(messageIndex), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns false right away, leaving the source untouched, when the target cannot be created or
     * already exists. Otherwise it renames files and recurses into subfolders, stopping at the
     * first failure, so a failed move can leave some files moved. The source is deleted last,
     * which succeeds only if the folder is empty by then.
     */
    private static boolean moveDirectory(File source, File target) {
        if (target.mkdirs()) {
            boolean success = true;
            File[] children = source.listFiles();
            assert children != null;
            for (File sourceChild : children) {
                String name = sourceChild.getName();
                File targetChild = new File(target, name);
                if (sourceChild.isDirectory()) {
                    if (!moveDirectory(sourceChild, targetChild)) {
                        success = false;
                        break;
                    }
                } else {
                    if (!sourceChild.renameTo(targetChild)) {
                        success = false;
                        break;
                    }
                }
            }
            if (success) {
                if (!source.delete())
                    success = false;
            }
            return success;
        }
        return false;
    }

    /**
     * Tab positions follow the order of addFragment, so the patient grid is the fourth page even
     * though its title index comes first.
     */
    private void setupPager(final ViewPager viewPager, final ArrayList<String> strings) {
        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new RepGridFragment(), strings.get(130));
        adapter.addFragment(new BookGridFragment(), strings.get(131));
        adapter.addFragment(new ToolsGridFragment(), strings.get(132));
        adapter.addFragment(new PatientGridFragment(), strings.get(129));
        viewPager.setAdapter(adapter);
    }

    /**
     * If the write permission is missing, requests it with code 1; the answer arrives later in
     * onRequestPermissionsResult. The app's external files directory is returned either way,
     * created if needed, with a toast of strings.get(46) if that fails.
     */
    public static File getAppDirectory(Activity activity, ArrayList<String> strings) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
        }
        File appDir = activity.getExternalFilesDir(null);
        if (!appDir.exists()) {
            if (!appDir.mkdirs()) {
                Toast.makeText(activity, strings.get(46),
                        Toast.LENGTH_SHORT).show();
            }
        }
        return appDir;
    }

    /**
     * Every read and write of these preferences in the class passes its label through here, so
     * both sides use the same key.
     */
    public static String getKey(String label) {
        return new String(LMA.getName(label));
    }

    /**
     * The order matters. buildLayout must add the views before the ad setup and findViewById calls
     * use them. The progress bar is hidden only after the pager and tabs are wired.
     */
    private void setupMainUi() {

        ViewPager viewPager;

        migrateMirrorFolder();

        // Makes the saved language the default locale and updates the resource configuration, so
        // later resource lookups use it.
        Locale loc = new Locale(languageCode);
        Locale.setDefault(loc);
        Configuration config = new Configuration();
        config.locale = loc;
        activity.getResources().updateConfiguration(
                config,
                activity.getResources().getDisplayMetrics()
        );

        contentFrame.addView(buildLayout(activity));

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdUnitId(strings.get(639));
        adView.loadAd(adRequest);
        // The listener makes the banner visible once an ad arrives.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        // Reuses the same request. The result lands in exitAd, which stays null until a load
        // succeeds.
        InterstitialAd.load(this, strings.get(640), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                exitAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd iAd) {
                exitAd = iAd;
            }
        });
        viewPager = findViewById(R.id.viewPager);
        setupPager(viewPager, strings);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(this::showAddDialog);
        progressBar.setVisibility(View.GONE);

        // On first launch this is still true in memory; see the firstRun field.
        if (firstRun) {
            showEntriesDialog(activity, strings, preferences);
        }
    }

    /**
     * Returns true only when there is an active network that reports itself connected.
     */
    protected static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Below API 23 this always returns true. From API 23 it requests the permission if missing and
     * then checks right away. Because the request is asynchronous, a new request returns false
     * here, and the UI is built later by onRequestPermissionsResult.
     */
    protected static boolean hasStoragePermission(Activity activity) {
        boolean permissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            permissionGranted = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return permissionGranted;
    }

    /**
     * An open drawer takes priority. Next comes the interstitial, with the exit dialog after it is
     * dismissed. With no interstitial, the exit dialog shows directly.
     */
    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (exitAd != null) {
            exitAd.show(activity);
            exitAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdDismissedFullScreenContent() {
                    AlertDialog.Builder exitDialog = new AlertDialog.Builder(activity);
                    exitDialog.setIcon(R.mipmap.ic_launcher);
                    exitDialog.setTitle(strings.get(31));
                    exitDialog.setMessage(strings.get(36));
                    exitDialog.setPositiveButton(strings.get(33), (dialogInterface, i) -> exitAfterAd(dialogInterface, i));
                    exitDialog.setNegativeButton(strings.get(34), null);
                    exitDialog.show();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // The ad is dropped and the exit dialog shows as if it had been dismissed.
                    exitAd = null;
                    onAdDismissedFullScreenContent();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Cleared as soon as it shows, so the next back press takes the plain dialog
                    // path.
                    exitAd = null;
                }

                private void exitAfterAd(DialogInterface dialogInterface, int i) {
                    finish();
                }

            });
        } else {
            // No interstitial loaded, so exit is confirmed directly.
            AlertDialog.Builder exitDialog = new AlertDialog.Builder(activity);
            exitDialog.setIcon(R.mipmap.ic_launcher);
            exitDialog.setTitle(strings.get(31));
            exitDialog.setMessage(strings.get(36));
            exitDialog.setPositiveButton(strings.get(33), (dialogInterface, i) -> exitApp(dialogInterface, i));
            exitDialog.setNegativeButton(strings.get(34), null);
            exitDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences and strings are loaded before super.onCreate and setTitle, because setTitle
        // and every later step index strings.
        MainActivity.preferences = getSharedPreferences(getString(R.string.data), Context.MODE_PRIVATE);
        languageCode = preferences.getString(getString(R.string.selectedLang), getString(R.string.bn));
        dualLanguage = preferences.getBoolean(getString(R.string.dual_lang), true);
        firstRun = MainActivity.preferences.getBoolean(getString(R.string.is_first_run), true);
        loadAdNext = true;
        if (strings == null)
            strings = LMA.loadStrings(activity, languageCode, dualLanguage);

        super.onCreate(savedInstanceState);
        setTitle(strings.get(37));

        // The first-run message is HTML. API 24 and later use the FROM_HTML_MODE_LEGACY overload;
        // older releases use the single-argument one.
        if (firstRun) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(strings.get(296));
            builder.setPositiveButton(strings.get(33), (dialogInterface, i) -> acceptFirstRun(dialogInterface, i));
            builder.setNegativeButton(strings.get(34), (dialogInterface, i) -> declineFirstRun(dialogInterface, i));
            builder.setMessage(Build.VERSION.SDK_INT
                            >= android.os.Build.VERSION_CODES.N ?
                            Html.fromHtml(strings.get(297),
                                    Html.FROM_HTML_MODE_LEGACY) :
                            Html.fromHtml(strings.get(297))
            );
            builder.show();
        } else if (hasStoragePermission(activity)) {
            setupMainUi();
        }
        // Toasts the "message" extra of pushNotification broadcasts. The same receiver is also
        // registered for registrationComplete, which it ignores.
        pushReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // checking for type intent filter
                if ("pushNotification".equals(intent.getAction())) {
                    // new push notification is received
                    Toast.makeText(context, intent.getStringExtra("message"), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // A recreated activity has handled its launch intent already.
        if (savedInstanceState == null) {
            // The launch intent goes through the same import and URL handling as later intents.
            onNewIntent(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        // Nulling the static tables makes the next onCreate reload strings in the language saved
        // at that time.
        MainActivity.strings = null;
        MainActivity.dictionaries = null;
        MainActivity.languageCode = null;
        super.onDestroy();
    }

    /**
     * Handles VIEW intents whose data starts with strings.get(438), opened as a file path after
     * that prefix is replaced by strings.get(366), or with strings.get(439), opened through the
     * content resolver. Other data is ignored. The first four lines are stored: one under the
     * plain key strings.get(171) and three under the same getKey keys that savePatientAndOpen
     * resets. A "webURL" extra is opened afterwards with a VIEW intent.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        String action = newIntent.getAction();
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            String data = newIntent.getDataString();
            if (data != null) {
                BufferedReader r;
                InputStream in = null;
                try {
                    if (data.startsWith(strings.get(438))) {
                        in = new FileInputStream(data.replace(strings.get(438), strings.get(366)));
                    } else if (data.startsWith(strings.get(439))) {
                        in = getContentResolver().openInputStream(Uri.parse(data));
                    }
                    if (in != null) {
                        r = new BufferedReader(new InputStreamReader(in));
                        SharedPreferences.Editor prefEditor = preferences.edit();
                        // readLine returns null at end of input, and putString with null removes
                        // the key. A file shorter than four lines therefore removes the remaining
                        // keys.
                        prefEditor.putString(strings.get(171), r.readLine());
                        prefEditor.putString(getKey(strings.get(27)), r.readLine());
                        prefEditor.putString(getKey(strings.get(28)), r.readLine());
                        prefEditor.putString(getKey(strings.get(29)), r.readLine());
                        prefEditor.apply();
                        r.close();
                        Toast.makeText(activity, strings.get(310),
                                Toast.LENGTH_SHORT).show();
                        // Opens PatientActivity, which reads the values just applied.
                        startActivity(new Intent(activity,
                                PatientActivity.class));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (newIntent.getStringExtra("webURL") != null) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(newIntent.getStringExtra("webURL"))));
        }
        super.onNewIntent(newIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registrations in onResume, so the receiver is only registered while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
    }

    /**
     * callback method of ActivityCompat.requestPermissions is the function whose
     * execution is managed by the request dialog. This is the main point, which actually decides
     * if the permission was granted.
     *
     * @param requestCode  request code
     * @param permissions  permissions reqested
     * @param grantResults granted results array
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the request code used by getAppDirectory and hasStoragePermission.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                boolean permissionGranted = true;
                // With empty result arrays the loop does not run and the flag stays true. Any
                // single denial leads to the denial dialog.
                for (int grantResult : grantResults)
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                if (permissionGranted) setupMainUi();
                else showPermissionDenied(activity);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the intent carries the boolean extra strings.get(178), the session is cleared and
        // the activity finishes instead of registering receivers.
        if (getIntent().getBooleanExtra(strings.get(178), false)) {
            clearSession();
        } else {
            // register registration-complete broadcast
            LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                    new IntentFilter("registrationComplete"));
            // Register Push Notification broadcast
            LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                    new IntentFilter("pushNotification"));
        }
    }

    /**
     * Nulls the shared tables so any later onCreate reloads them, then finishes.
     */
    private void clearSession() {
        MainActivity.strings = null;
        MainActivity.dictionaries = null;
        MainActivity.languageCode = null;
        MainActivity.this.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
