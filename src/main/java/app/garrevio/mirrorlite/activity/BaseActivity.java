/*
 * Base screen for the app's activities: it loads shared settings and the string table, sets the
 * locale, and builds a navigation drawer whose expandable menu sends each tap to another screen, a
 * share or email chooser, or a web view. onCreate must run first, because it fills the static
 * stringTable that nearly every other method, including the static helpers, reads by index. Taps
 * reach handleGroupClick or handleChildClick, which route on each item's numeric index. Most
 * in-app screens are opened through startWithAd, which shows a preloaded interstitial before
 * starting the screen. The ad is loaded on every other activity creation, tracked through a flag
 * on MainActivity.
 */
package app.garrevio.mirrorlite.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.MenuExpandableAdapter;
import app.garrevio.mirrorlite.model.MenuItem2;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.scottyab.rootbeer.RootBeer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses inherit the drawer, toolbar, menu and ad handling; the layout they use must contain
 * the toolbar, drawer, content frame, progress bar, expandable list and navigation view ids looked
 * up in onCreate.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected RelativeLayout contentFrame;
    protected ProgressBar progressBar;

    /**
     * Shared by every instance and by the static helpers; it is set in onCreate from
     * MainActivity.strings, so it stays null until the first BaseActivity has been created.
     */
    public static ArrayList<String> stringTable;
    ExpandableListView expandableList;
    /**
     * Top-level drawer entries in display order; their positions are the groupPosition values the
     * click handlers receive.
     */
    List<MenuItem2> menuItems = new ArrayList<>();
    /**
     * Maps each top-level entry to its children, or to null for an entry that acts on its own when
     * tapped.
     */
    HashMap<MenuItem2, List<MenuItem2>> menuChildren = new HashMap<>();
    public SharedPreferences prefs;
    boolean dualLang, dictInBook, loadsAd;
    int viewType;
    String  langCode, mainValue;
    Toolbar toolbar;
    Locale locale;
    /**
     * Static so one loaded ad is shared across activities; it is set by the load callback in
     * onCreate and cleared once shown or once showing fails.
     */
    public static InterstitialAd interstitialAd;
    public Activity activity = this;

    /**
     * Upper-cases the first letter after the start of the string or after whitespace. Non-letters
     * do not use up the pending capital, so "maker x1" becomes "Maker X1" and "3d view" becomes
     * "3D View". An empty or null input is returned as it is.
     */
    private static String toTitleCase(String input) {

        if (TextUtils.isEmpty(input)) {

            return input;
        }
        char[] arr = input.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";

        for (char c : arr) {

            if (capitalizeNext && Character.isLetter(c)) {

                // The upper-cased letter replaces the original, so continue skips the append below
                // that would add the character again.
                phrase = phrase + Character.toUpperCase(c);
                capitalizeNext = false;
                continue;

            } else if (Character.isWhitespace(c)) {

                capitalizeNext = true;
            }
            phrase = phrase + c;
        }
        return phrase;
    }

    /**
     * Builds the support email subject from app name, version name, device name and SIM country
     * code, joined by the separator at index 4, with no separator after the country code.
     */
    private String buildSupportInfo() {

        StringBuilder supportInfo = new StringBuilder();

        supportInfo.append(getResources().getString(R.string.app_name)).append(stringTable.get(4));
        PackageManager packageManager = activity.getPackageManager();
        PackageInfo packageInfo = null;

        try {

            packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        // versionName comes from the package lookup above; on NameNotFoundException the stack
        // trace is printed and this line still runs.
        supportInfo.append(packageInfo.versionName).append(stringTable.get(4));
        supportInfo.append(getDeviceName()).append(stringTable.get(4));
        TelephonyManager teleMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (teleMgr != null) {

            // Appended only when the telephony service is present; otherwise the subject ends with
            // the separator after the device name.
            supportInfo.append(teleMgr.getSimCountryIso());
        }
        return supportInfo.toString();
    }

    /**
     * Runs from the setContentView override, so the toolbar is looked up only after a layout has
     * been inflated.
     */
    private void initToolbar() {

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit in the application's flags; any other set bits do not affect
     * the result.
     */
    static public boolean isDebuggable(Context ctx) {

        return (ctx.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Adds a boolean extra to the MainActivity intent, starts it, then finishAffinity finishes
     * this activity and the others below it in the same task, so the new MainActivity is left as
     * the screen shown.
     */
    private void startAndFinish(final Intent intent, DialogInterface dialog, int which) {

        intent.putExtra(stringTable.get(178), true);
        startActivity(intent);
        finish();
        androidx.core.app.ActivityCompat.finishAffinity(this);
    }

    private void resetAndOpenPatient(DialogInterface dialog, int which) {

        // Three keys get the same value and a freshly built visit record. apply() writes in the
        // background, while PatientActivity is started straight away.
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(MainActivity.getKey(stringTable.get(27)), stringTable.get(366));
        prefEditor.putString(MainActivity.getKey(stringTable.get(28)), stringTable.get(366));
        prefEditor.putString(MainActivity.getKey(stringTable.get(29)), stringTable.get(366));
        prefEditor.putString(MainActivity.getKey(stringTable.get(97)), PatientActivity.buildVisitRecord(stringTable));
        prefEditor.apply();
        Intent intent = new Intent(activity, PatientActivity.class);
        startWithAd(activity, intent);
    }

    /**
     * Returning false leaves the long click unconsumed, so other handling of the same event still
     * runs.
     */
    private boolean showTitleToast(View view) {
        Toast.makeText(activity, toolbar.getTitle().toString(), Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * The link is the prefix at index 641 followed by whatever text the header view shows.
     */
    private void openWebAddress(TextView textView, View view) {
        String url = stringTable.get(641) + textView.getText().toString();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Acts only on top-level entries built without children, switching on their index: 0 opens
     * bookmarks after an ad, 7 opens settings directly with a title extra, 8 asks for confirmation
     * before going back to a fresh MainActivity, and 10 shows a toast. Returning false lets the
     * list keep its default expand and collapse handling.
     */
    private boolean handleGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {

        Intent intent;

        if (menuItems.get(groupPosition).isGroup() && (!menuItems.get(groupPosition).isHasChildren())) {

            switch (menuItems.get(groupPosition).getIndex()) {

                case 0:
                    intent = new Intent(activity, BookmarkViewerActivity.class);
                    startWithAd(activity, intent);
                    break;
                case 7:
                    intent = new Intent(activity, SettingsActivity.class);
                    intent.putExtra(stringTable.get(40), stringTable.get(137));
                    startActivity(intent);
                    break;
                case 8:
                    final Intent finalIntent = new Intent(activity, MainActivity.class);
                    AlertDialog.Builder sureDialog = new AlertDialog.Builder(this);
                    sureDialog.setIcon(R.mipmap.ic_launcher);
                    sureDialog.setTitle(stringTable.get(31));
                    sureDialog.setMessage(stringTable.get(36));
                    sureDialog.setPositiveButton(stringTable.get(33), (dialog, which) -> startAndFinish(finalIntent, dialog, which));
                    sureDialog.setNegativeButton(stringTable.get(34), null);
                    sureDialog.show();
                    break;
                case 10:
                    showToast(activity, stringTable);
                    break;
            }
        }
        return false;
    }

    /**
     * Routes a child tap by the range its index falls in: 50-99 patient screens, 100-199 repertory
     * screens, 200-299 book chapters, 300-399 tools, 400-499 share, help and about, 500 and up
     * external links. Indexes below 400 open through startWithAd; the rest start directly. Chooser
     * intents are started inside their case and leave intent null, so nothing is started a second
     * time. The drawer is then reset and closed.
     */
    private boolean handleChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {

        Intent intent = null;
        Intent shareIntent;
        String[] itemList;

        // Entries with no children were stored with a null list, so a child tap under them does
        // nothing and returns false.
        if (menuChildren.get(menuItems.get(groupPosition)) != null) {

            int menuIndex = menuChildren.get(menuItems.get(groupPosition)).get(childPosition).getIndex();

            if (menuIndex < 500) {

                if (menuIndex < 400) {

                    if (menuIndex >= 300) {

                        // The titles are split from the same entry buildMenuItems used for this
                        // group's children, so index menuIndex - 300 is the tapped child's
                        // position; for example 302 opens the remedy comparison screen with
                        // itemList[2] as its title.
                        itemList = stringTable.get(99).split(stringTable.get(4));

                        switch (menuIndex - 300) {

                            case 0:
                                intent = new Intent(activity, ReverseMMRepsActivity.class);
                                break;
                            case 1:
                                intent = new Intent(activity, RemediesActivity.class);
                                break;
                            case 2:
                                intent = new Intent(activity, CompareRemedyRepsActivity.class);
                                break;
                            case 3:
                                intent = new Intent(activity, RemedyRelationActivity.class);
                                break;
                            case 4:
                                intent = new Intent(activity, DictionaryActivity.class);
                                break;
                            case 5:
                                intent = new Intent(activity, MedicalDictionaryActivity.class);
                                break;
                            case 6:
                                intent = new Intent(activity, MedicalAbbreviationActivity.class);
                                break;
                            case 7:
                                intent = new Intent(activity, LabValuesActivity.class);
                                break;
                        }
                        if (intent != null) {

                            intent.putExtra(stringTable.get(40), itemList[menuIndex - 300]);
                        }
                    } else if (menuIndex < 200) {

                        if (menuIndex >= 100) {

                            // Index 26 gives a per-item value sent under key 38 for the first four
                            // entries only, while index 35, the list these children were titled
                            // from, gives the title for all five. For 103 the screen gets
                            // itemList[3] and titleList[3].
                            itemList = stringTable.get(26).split(stringTable.get(4));
                            String[] titleList = stringTable.get(35).split(stringTable.get(4));

                            switch (menuIndex - 100) {

                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    intent = new Intent(activity, RepItemsActivity.class);
                                    intent.putExtra(stringTable.get(38), itemList[menuIndex - 100]);
                                    break;

                                case 4:
                                    intent = new Intent(activity, SearchRepItemsActivity.class);
                                    break;
                            }

                            if (intent != null) {

                                intent.putExtra(stringTable.get(40), titleList[menuIndex - 100]);
                            }
                        } else if (menuIndex >= 50) {

                            switch (menuIndex - 50) {

                                case 0:
                                    intent = new Intent(activity, PreviewSymtomsActivity.class);
                                    // The patient preview is opened with 0 under key 41 and the
                                    // value at index 201 under key 38.
                                    intent.putExtra(stringTable.get(41), 0);
                                    intent.putExtra(stringTable.get(38), stringTable.get(201));
                                    break;
                                case 1:
                                    intent = new Intent(activity, PatientActivity.class);
                                    break;
                                case 2:
                                    // Case 2 opens no screen directly; the reset and launch happen
                                    // only if the positive button is pressed, and the negative
                                    // button just closes the dialog.
                                    AlertDialog.Builder sureDialog = new AlertDialog.Builder(activity);
                                    sureDialog.setIcon(R.mipmap.ic_launcher);
                                    sureDialog.setTitle(stringTable.get(31));
                                    sureDialog.setMessage(stringTable.get(32));
                                    sureDialog.setPositiveButton(stringTable.get(33), (dialog, which) -> resetAndOpenPatient(dialog, which));
                                    sureDialog.setNegativeButton(stringTable.get(34), null);
                                    sureDialog.show();
                                    break;
                                case 3:
                                    intent = new Intent(activity, PatientImportActivity.class);
                                    break;
                                case 4:
                                    intent = new Intent(activity, PrescriptionActivity.class);
                                    break;
                            }
                        }
                    } else {
                        // Child positions 0 through 10 open the book index with the value at that
                        // position of the split at index 200; position 11 opens chapter search
                        // instead. For 204, key 39 gets itemList[4].
                        itemList = stringTable.get(200).split(stringTable.get(4));

                        switch (menuIndex - 200) {

                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                intent = new Intent(activity, BookIndexActivity.class);
                                intent.putExtra(stringTable.get(39), itemList[menuIndex - 200]);
                                break;
                            case 11:
                                intent = new Intent(activity, SearchBookChaptersActivity.class);
                                break;
                        }
                        if (intent != null) {

                            // The title list is re-split from index 98, the same list the book
                            // children were titled from, so 211 titles the chapter search screen
                            // with its own menu label.
                            itemList = stringTable.get(98).split(stringTable.get(4));
                            intent.putExtra(stringTable.get(40), itemList[menuIndex - 200]);
                        }
                    }
                } else {
                    // The split list supplies the titles for help and about at positions 1 and 2;
                    // position 0, the share entry, does not read it.
                    itemList = stringTable.get(134).split(stringTable.get(4));
                    if (menuIndex == 400) {

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType(stringTable.get(172));
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, stringTable.get(37));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, stringTable.get(174));
                        // Share opens a chooser straight away and leaves intent null, so the
                        // launch step below skips it.
                        startActivity(Intent.createChooser(shareIntent, stringTable.get(173)));
                    } else if (menuIndex == 401) {

                        intent = new Intent(activity, HelpActivity.class);
                        intent.putExtra(stringTable.get(40), itemList[1]);
                    } else if (menuIndex == 402) {

                        intent = new Intent(activity, AboutActivity.class);
                        intent.putExtra(stringTable.get(40), itemList[2]);
                    }
                }
            } else {
                switch (menuIndex - 500) {

                    case 0:
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(stringTable.get(43)));
                        break;
                    case 1:
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(stringTable.get(42)));
                        break;
                    case 2:
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        // FLAG_ACTIVITY_NEW_TASK is set on the email intent and the subject
                        // carries the support information from buildSupportInfo.
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        shareIntent.setType(stringTable.get(20));
                        shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{stringTable.get(21)});
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, buildSupportInfo());
                        shareIntent.putExtra(Intent.EXTRA_TEXT, stringTable.get(44));
                        startActivity(Intent.createChooser(shareIntent, stringTable.get(23)));
                        break;
                    case 3:
                        String uri = stringTable.get(642);

                        try {

                            // First tries the link in the app whose package is given at index 643.
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setPackage(stringTable.get(643));
                            intent.setData(Uri.parse(uri));
                            // Started here, so a missing app falls back to the plain link below.
                            startActivity(intent);
                            // Cleared after a successful start so the launch step below does not
                            // open the link again.
                            intent = null;
                        } catch (ActivityNotFoundException e) {

                            // When no activity can handle the package-bound intent, the same link
                            // goes out as a plain view intent and is started below without an ad,
                            // since its index is 503.
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(uri));
                        }
                        break;
                }
            }
            if (intent != null) {

                // Ads are shown only before in-app screens; help, about and external links start
                // directly.
                if (menuIndex < 400) {

                    startWithAd(activity, intent);
                } else {

                    startActivity(intent);
                }
            }

            // Every group is collapsed and the selection moved back to the first entry, so the
            // drawer opens in its initial state next time.
            for (int i = 0; i < menuItems.size(); i++) {

                expandableList.collapseGroup(i);
            }

            expandableList.setSelectedGroup(0);
            // With the drawer still open this closes it rather than leaving the activity, through
            // the onBackPressed override below.
            onBackPressed();
        }
        return false;
    }

    /**
     * The adapter gets the same list and map that the click handlers read, so positions reported
     * by clicks line up with the entries built in buildMenuItems.
     */
    private void setupExpandableList() {

        final MenuExpandableAdapter menuExpandableAdapter = new MenuExpandableAdapter(this, menuItems, menuChildren);
        expandableList.setAdapter(menuExpandableAdapter);

        expandableList.setOnGroupClickListener((expandableListView, view, groupPosition, id) -> handleGroupClick(expandableListView, view, groupPosition, id));

        expandableList.setOnChildClickListener((expandableListView, view, groupPosition, childPosition,
                                                id) -> handleChildClick(expandableListView, view, groupPosition, childPosition, id));
    }

    // Child indices are offset per group (50, 100, 200, 300, 400, 500) so a click can be routed by range.
    private void buildMenuItems(ArrayList<String> strings) {

        // The fourth constructor argument takes the values that handleGroupClick switches on for
        // top-level entries (0, 7, 8) and the offset child values that handleChildClick tests by
        // range.
        MenuItem2 menuItem = new MenuItem2(strings.get(281), true, false, 0);
        menuItem.setDrawableId(R.drawable.ic_bookmark_black_24dp);
        menuItems.add(menuItem);
        menuChildren.put(menuItem, null);

        menuItem = new MenuItem2(strings.get(129), true, true, 1);
        menuItem.setDrawableId(R.drawable.ic_group_black_24dp);
        menuItems.add(menuItem);
        List<MenuItem2> childList = new ArrayList<>();
        // Each group's child titles come from one table entry split on the separator at index 4;
        // the number of pieces sets the number of children, and the child at position i gets the
        // group's offset plus i.
        String[] titles = strings.get(128).split(strings.get(4));
        for (int i = 0; i < titles.length; i++) {

            MenuItem2 child = new MenuItem2(titles[i], false, false, i + 50);
            childList.add(child);
        }
        menuChildren.put(menuItem, childList);

        menuItem = new MenuItem2(strings.get(130), true, true, 2);
        menuItem.setDrawableId(R.drawable.ic_format_list_bulleted_black_24dp);
        menuItems.add(menuItem);
        childList = new ArrayList<>();
        titles = strings.get(35).split(strings.get(4));
        for (int i = 0; i < titles.length; i++) {

            MenuItem2 child = new MenuItem2(titles[i], false, false, i + 100);
            childList.add(child);
        }
        menuChildren.put(menuItem, childList);

        menuItem = new MenuItem2(strings.get(131), true, true, 3);
        menuItem.setDrawableId(R.drawable.ic_book_black_24dp);
        menuItems.add(menuItem);
        childList = new ArrayList<>();
        titles = strings.get(98).split(strings.get(4));
        for (int i = 0; i < titles.length; i++) {

            MenuItem2 child = new MenuItem2(titles[i], false, false, i + 200);
            childList.add(child);
        }
        menuChildren.put(menuItem, childList);

        menuItem = new MenuItem2(strings.get(132), true, true, 4);
        menuItem.setDrawableId(R.drawable.ic_build_black_24dp);
        menuItems.add(menuItem);
        childList = new ArrayList<>();
        titles = strings.get(99).split(strings.get(4));
        for (int i = 0; i < titles.length; i++) {

            MenuItem2 child = new MenuItem2(titles[i], false, false, i + 300);
            childList.add(child);
        }
        menuChildren.put(menuItem, childList);

        menuItem = new MenuItem2(strings.get(133), true, true, 5);
        menuItem.setDrawableId(R.drawable.ic_public_black_24dp);
        menuItems.add(menuItem);
        childList = new ArrayList<>();
        titles = strings.get(134).split(strings.get(4));
        for (int i = 0; i < titles.length; i++) {

            MenuItem2 child = new MenuItem2(titles[i], false, false, i + 400);
            childList.add(child);
        }
        menuChildren.put(menuItem, childList);

        menuItem = new MenuItem2(strings.get(135), true, true, 6);
        menuItem.setDrawableId(R.drawable.ic_web_black_24dp);
        menuItems.add(menuItem);
        childList = new ArrayList<>();
        titles = strings.get(136).split(strings.get(4));
        for (int i = 0; i < titles.length; i++) {

            MenuItem2 child = new MenuItem2(titles[i], false, false, i + 500);
            childList.add(child);
        }
        menuChildren.put(menuItem, childList);

        // Settings and exit are built with null children, so only handleGroupClick reacts to them.
        menuItem = new MenuItem2(strings.get(137), true, false, 7);
        menuItem.setDrawableId(R.drawable.ic_settings_black_24dp);
        menuItems.add(menuItem);
        menuChildren.put(menuItem, null);

        menuItem = new MenuItem2(strings.get(138), true, false, 8);
        menuItem.setDrawableId(R.drawable.ic_exit_to_app_black_24dp);
        menuItems.add(menuItem);
        menuChildren.put(menuItem, null);
    }

    /**
     * Static so callers without a BaseActivity instance can use it; it reads the message at index
     * 661 from the list passed in rather than from stringTable.
     */
    public static void showToast(Activity activity, ArrayList<String> strings) {

        Toast.makeText(activity, strings.get(661), Toast.LENGTH_SHORT).show();
    }

    /**
     * Slides the bar given as frame into view when closing is false, or up by its own height and
     * then out of layout when closing is true. Either way the closing value is saved under the key
     * from index 86 in the preferences file named by index 54. The method is static and reads
     * stringTable, so it needs a BaseActivity to have been created first.
     */
    static void animateBarVisibility(final Activity activity, final RelativeLayout frame, boolean closing) {

        if (!closing) {

            // Made visible before the animation starts so the slide back to translation 0 can be
            // seen.
            frame.setVisibility(View.VISIBLE);
            frame.animate().translationY(0)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {

                            frame.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
        } else {

            // Moving up by exactly the frame's height places it fully above its spot before
            // onAnimationEnd sets it GONE.
            frame.animate().translationY(-frame.getHeight())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {

                            frame.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
            // Hiding the bar also hides the soft keyboard of any focused view.
            final View view = activity.getCurrentFocus();
            if (view != null) {

                InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {

                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }

        activity.getSharedPreferences(stringTable.get(54), Context.MODE_PRIVATE).edit()
                .putBoolean(MainActivity.getKey(stringTable.get(86)), closing).apply();
    }

    /**
     * With a loaded ad, the target screen starts only after the ad is dismissed or fails to show;
     * with none, it starts at once. The static ad is cleared as soon as it is shown, so each
     * loaded ad appears once and later calls go straight to the screen until onCreate loads
     * another.
     */
    public static void startWithAd(Activity activity, Intent intent) {

        if (interstitialAd != null) {

            interstitialAd.show(activity);
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdDismissedFullScreenContent() {

                    activity.startActivity(intent);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {

                    // The ad is dropped and the navigation goes on as if it had been dismissed.
                    interstitialAd = null;
                    onAdDismissedFullScreenContent();
                }

                @Override
                public void onAdShowedFullScreenContent() {

                    interstitialAd = null;
                }
            });
        } else {

            activity.startActivity(intent);
        }
    }

    /**
     * Uses only the model when it already begins with the manufacturer name, so the name is not
     * doubled. The test is case-sensitive. Otherwise it returns the title-cased manufacturer, the
     * separator at index 170 and the model unchanged. Manufacturer "maker" with model "maker x1"
     * gives "Maker X1".
     */
    public String getDeviceName() {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (model.startsWith(manufacturer)) {

            return toTitleCase(model);

        } else {

            return toTitleCase(manufacturer) + stringTable.get(170) + model;
        }
    }

    /**
     * Back first closes an open start-side drawer and only otherwise performs the default action.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(Gravity.START)) {

            drawerLayout.closeDrawer(Gravity.START);

        } else {

            super.onBackPressed();
        }
    }

    /**
     * Order matters here: preferences and strings are loaded before any view or menu work, because
     * buildMenuItems and the dialogs read stringTable by index.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Defaults apply when a key is missing: the language from the bn resource, dual language
        // and dictionary in book both on, and view type 2.
        prefs = getSharedPreferences(getString(R.string.data), MODE_PRIVATE);
        langCode = prefs.getString(getString(R.string.selectedLang), getString(R.string.bn));
        dualLang = prefs.getBoolean(getString(R.string.dual_lang), true);
        dictInBook = prefs.getBoolean(getString(R.string.dict_in_book), true);
        viewType = prefs.getInt(getString(R.string.view_type), 2);

        // The string table is loaded once and kept on MainActivity, so later activities reuse it
        // with the language and dual-language settings read at that first load.
        if (MainActivity.strings == null) {

            MainActivity.strings = LMA.loadStrings(activity, langCode, dualLang);
        }

        stringTable = MainActivity.strings;
        mainValue = MainActivity.extraText;
        loadsAd = MainActivity.loadAdNext;

        // The flag on MainActivity flips on every creation, so ads are requested every other time:
        // true loads an ad and stores false, and the next activity skips loading and stores true
        // again.
        if (loadsAd) {

            AdRequest adRequest = new AdRequest.Builder().build();

            // Loading runs in the background; until onAdLoaded fires, interstitialAd keeps its
            // earlier value and startWithAd behaves on that value.
            InterstitialAd.load(this, stringTable.get(640),
                    adRequest, new InterstitialAdLoadCallback() {

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {

                            interstitialAd = null;
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd ia) {

                            interstitialAd = ia;
                        }
                    });
        }
        MainActivity.loadAdNext = !loadsAd;
        locale = new Locale(langCode);
        // Makes the chosen language the JVM default locale for formatting in this process.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // The decor view and all its descendants are marked as not important for accessibility, so
        // accessibility services do not read this window's content.
        ViewCompat.setImportantForAccessibility(getWindow().getDecorView(), View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        RootBeer rootBeer = new RootBeer(activity);

        // The layout is only inflated for a correctly signed, non-rooted, non-debuggable build.
        if (LMA.isSignOk(LMA.getSignatureHash(activity, stringTable)) &&
                !rootBeer.isRooted() && !isDebuggable(activity)) {

            // setContentView is overridden to call initToolbar, which is why toolbar is already
            // set when the long-click listener is attached on the next line.
            setContentView(R.layout.activity_main);
            toolbar.setOnLongClickListener(view -> showTitleToast(view));

        }

        contentFrame = findViewById(R.id.content_frame);
        progressBar = findViewById(R.id.progressBar);
        expandableList = findViewById(R.id.expandableListView);

        buildMenuItems(stringTable);
        setupExpandableList();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle listens for drawer open and close, and syncState matches the toolbar icon to
        // the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);

        // The web address view sits in the first header of the navigation view, and tapping it
        // opens the address built in openWebAddress.
        View header = navigationView.getHeaderView(0);
        final TextView tvWebAddress = header.findViewById(R.id.tvWebAddress);
        tvWebAddress.setOnClickListener(view -> openWebAddress(tvWebAddress, view));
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
     * Every layout set through this method gets its toolbar looked up and installed as the action
     * bar right after inflation.
     */
    @Override
    public void setContentView(int layoutResID) {

        super.setContentView(layoutResID);
        initToolbar();
    }
}
