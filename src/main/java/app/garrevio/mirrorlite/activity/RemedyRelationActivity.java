/*
 * Shows how two remedies relate, or the full profile of one, for names typed into two autocomplete
 * fields. onCreate applies the locale, builds the whole view tree in code through buildLayout,
 * starts a banner ad, and starts a background thread. That thread runs loadRemedies, which fills
 * the parallel remedies and remedyNames lists from a zipped asset and then hands initViews to the
 * UI thread. initViews wires the adapter, the optional intent extras, the text watchers and the
 * clear buttons. Every text change maps each field's trimmed text to an index in remedyNames and
 * renders buildRelationText's result as HTML into the details view.
 */
package app.garrevio.mirrorlite.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.model.RemedyProfile;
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
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RemedyRelationActivity extends BaseActivity {

    /**
     * Lets the loading code and onCreate pass this activity where an Activity or Context is
     * expected.
     */
    Activity host = this;

    AutoCompleteTextView firstInput;
    AutoCompleteTextView secondInput;
    ImageButton clearButton1;
    ImageButton clearButton2;
    TextView detailsView;
    /**
     * Filled in parallel with remedyNames by readRemedies, so an index taken from remedyNames
     * selects the matching profile here.
     */
    ArrayList<RemedyProfile> remedies;
    ArrayList<String> remedyNames;

    /**
     * Created inside buildLayout, so onCreate must call buildLayout before it sets the ad unit or
     * loads an ad.
     */
    private AdView adView;


    /**
     * An index of -1 means that field's text is not an exact entry in remedyNames. With both
     * indices valid, this method checks eight relation lists of the first remedy for the second
     * remedy's shortname. It then checks the same eight lists of the second remedy for the first
     * remedy's shortname. Each hit appends one sentence: a shortname, a connector from table
     * entries 220 to 227, the other shortname, and entry 228. For example, a hit in p's
     * complementary list and one in q's similar list produce two sentences, p's first. With no
     * hits the result is empty.
     */
    private String buildRelationText(int firstIndex, int secondIndex, ArrayList<RemedyProfile> list) {

        if (firstIndex >= 0 && secondIndex >= 0) {

            StringBuilder sb = new StringBuilder();

            RemedyProfile p = list.get(firstIndex);
            RemedyProfile q = list.get(secondIndex);
            // The p-side checks come first, so sentences about p's lists always precede sentences
            // about q's lists.
            if (isListed(p.getComplementary(), q.getShortname())) {
                sb.append(p.getShortname()).append(stringTable.get(220)).append(q.getShortname()).append(stringTable.get(228));
            }
            if (isListed(p.getFollowswell(), q.getShortname())) {
                sb.append(p.getShortname()).append(stringTable.get(221)).append(q.getShortname()).append(stringTable.get(228));
            }
            if (isListed(p.getFollowedwellby(), q.getShortname())) {
                sb.append(p.getShortname()).append(stringTable.get(222)).append(q.getShortname()).append(stringTable.get(228));
            }
            if (isListed(p.getInimicals(), q.getShortname())) {
                sb.append(p.getShortname()).append(stringTable.get(223)).append(q.getShortname()).append(stringTable.get(228));
            }
            if (isListed(p.getAntidotedby(), q.getShortname())) {
                sb.append(p.getShortname()).append(stringTable.get(224)).append(q.getShortname()).append(stringTable.get(228));
            }
            if (isListed(p.getAntidoteto(), q.getShortname())) {
                sb.append(p.getShortname()).append(stringTable.get(225)).append(q.getShortname()).append(stringTable.get(228));
            }
            if (isListed(p.getSimilar(), q.getShortname())) {
                sb.append(p.getShortname()).append(stringTable.get(226)).append(q.getShortname()).append(stringTable.get(228));
            }
            if (isListed(p.getCompare(), q.getShortname())) {
                sb.append(p.getShortname()).append(stringTable.get(227)).append(q.getShortname()).append(stringTable.get(228));
            }

            if (isListed(q.getComplementary(), p.getShortname())) {
                sb.append(q.getShortname()).append(stringTable.get(220)).append(p.getShortname()).append(stringTable.get(228));
            }
            if (isListed(q.getFollowswell(), p.getShortname())) {
                sb.append(q.getShortname()).append(stringTable.get(221)).append(p.getShortname()).append(stringTable.get(228));
            }
            if (isListed(q.getFollowedwellby(), p.getShortname())) {
                sb.append(q.getShortname()).append(stringTable.get(222)).append(p.getShortname()).append(stringTable.get(228));
            }
            if (isListed(q.getInimicals(), p.getShortname())) {
                sb.append(q.getShortname()).append(stringTable.get(223)).append(p.getShortname()).append(stringTable.get(228));
            }
            if (isListed(q.getAntidotedby(), p.getShortname())) {
                sb.append(q.getShortname()).append(stringTable.get(224)).append(p.getShortname()).append(stringTable.get(228));
            }
            if (isListed(q.getAntidoteto(), p.getShortname())) {
                sb.append(q.getShortname()).append(stringTable.get(225)).append(p.getShortname()).append(stringTable.get(228));
            }
            if (isListed(q.getSimilar(), p.getShortname())) {
                sb.append(q.getShortname()).append(stringTable.get(226)).append(p.getShortname()).append(stringTable.get(228));
            }
            if (isListed(q.getCompare(), p.getShortname())) {
                sb.append(q.getShortname()).append(stringTable.get(227)).append(p.getShortname()).append(stringTable.get(228));
            }

            return sb.toString();
        } else if (firstIndex >= 0) {

            RemedyProfile p = list.get(firstIndex);
            return (stringTable.get(229)) + p.getShortname() +
                    (stringTable.get(230)) + p.getComplementary() +
                    (stringTable.get(231)) + p.getFollowswell() +
                    (stringTable.get(232)) + p.getFollowedwellby() +
                    (stringTable.get(233)) + p.getInimicals() +
                    (stringTable.get(234)) + p.getAntidotedby() +
                    (stringTable.get(235)) + p.getAntidoteto() +
                    (stringTable.get(236)) + p.getSimilar() +
                    (stringTable.get(237)) + p.getCompare() +
                    (stringTable.get(238)) + p.getDuration() +
                    (stringTable.get(239)) + p.getDose();

        } else if (secondIndex >= 0) {

            RemedyProfile p = list.get(secondIndex);
            return (stringTable.get(229)) + p.getShortname() +
                    (stringTable.get(230)) + p.getComplementary() +
                    (stringTable.get(231)) + p.getFollowswell() +
                    (stringTable.get(232)) + p.getFollowedwellby() +
                    (stringTable.get(233)) + p.getInimicals() +
                    (stringTable.get(234)) + p.getAntidotedby() +
                    (stringTable.get(235)) + p.getAntidoteto() +
                    (stringTable.get(236)) + p.getSimilar() +
                    (stringTable.get(237)) + p.getCompare() +
                    (stringTable.get(238)) + p.getDuration() +
                    (stringTable.get(239)) + p.getDose();
        } else {
            // Neither name matched, so the table entry 366 is returned, the same text the clear
            // buttons write into the fields.
            return stringTable.get(366);
        }
    }

    // True if name is one of the separated entries of the relation list
    boolean isListed(String relation, String name) {

        // String.split treats the separator from entry 179 as a regular expression and drops
        // trailing empty pieces. Matching is exact and case-sensitive, so a name with stray spaces
        // around it does not count as listed.
        String[] partitions = relation.split(stringTable.get(179));
        for (String partition : partitions) {
            if (partition.equals(name)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Writing new text fires the first field's TextWatcher, which hides the clear button and
     * redraws the details. No separate refresh is needed.
     */
    private void clearFirstInput(View view) {

        firstInput.setText(stringTable.get(366));
    }

    private void clearSecondInput(View view) {
        secondInput.setText(stringTable.get(366));
    }

    /**
     * Must run on the UI thread, after readRemedies has filled remedies and remedyNames. The
     * adapter and the index lookups below read both lists.
     */
    private void initViews() {

        // progressBar is inherited from BaseActivity and is hidden once loading has finished.
        progressBar.setVisibility(View.GONE);

        firstInput = findViewById(R.id.actv_rem1);
        secondInput = findViewById(R.id.actv_rem2);

        clearButton1 = findViewById(R.id.ib_clear1);
        clearButton2 = findViewById(R.id.ib_clear2);

        detailsView = findViewById(R.id.details);


        // One adapter serves both fields, so they offer the same suggestions.
        ArrayAdapter<String> adapter = new ArrayAdapter<>
                (this, android.R.layout.select_dialog_item, remedyNames);

        firstInput.setAdapter(adapter);
        secondInput.setAdapter(adapter);

        // A threshold of 1 shows suggestions after the first typed character.
        firstInput.setThreshold(1);
        secondInput.setThreshold(1);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Without extras, the fields start empty and the details view stays blank until the user
        // types.
        if (extras != null) {
            setTitle(extras.getString(stringTable.get(40)));
            String one = null;
            String two = null;
            one = extras.getString(stringTable.get(77));
            // setText here fires no watcher, because the watchers are added further down. The
            // initial render therefore has to be done explicitly below.
            if (one != null)
                firstInput.setText(one);

            // The second name is read only when the intent actually carries that key.
            if (intent.hasExtra(stringTable.get(78))) {
                two = extras.getString(stringTable.get(78));
                if (two != null)
                    secondInput.setText(two);
            }

            int i = -1;
            // indexOf returns the first occurrence, so a duplicated name always resolves to its
            // earliest row. These preset values are not trimmed, unlike the text the watchers
            // read.
            if (one != null && remedyNames.contains(one)) {
                i = remedyNames.indexOf(one);

            }

            int j = -1;
            if (two != null && remedyNames.contains(two)) {
                j = remedyNames.indexOf(two);

            }

            if (firstInput.getText().toString().length() > 0) {
                clearButton1.setVisibility(View.VISIBLE);

            } else clearButton1.setVisibility(View.INVISIBLE);

            if (secondInput.getText().toString().length() > 0) {

                clearButton2.setVisibility(View.VISIBLE);

            } else
                clearButton2.setVisibility(View.INVISIBLE);

            // From API 24 (N) the flag-taking fromHtml is used with compact mode. Older versions
            // fall back to the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                detailsView.setText(Html.fromHtml(buildRelationText(i, j, remedies), Html.FROM_HTML_MODE_COMPACT));
            } else {

                detailsView.setText(Html.fromHtml(buildRelationText(i, j, remedies)));
            }

        }

        // Fires on every edit of the first field. It re-reads both fields, so a change on one side
        // still updates the pairwise result.
        firstInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String one = firstInput.getText().toString().trim();
                String two = secondInput.getText().toString().trim();

                int i = -1;
                // Visibility follows the untrimmed text, so a field holding only spaces still
                // shows its clear button, even though it matches no remedy.
                if (firstInput.getText().toString().length() > 0) {
                    clearButton1.setVisibility(View.VISIBLE);

                } else clearButton1.setVisibility(View.INVISIBLE);
                if (remedyNames.contains(one)) {
                    i = remedyNames.indexOf(one);

                }
                int j = -1;
                if (remedyNames.contains(two)) {
                    j = remedyNames.indexOf(two);

                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    detailsView.setText(Html.fromHtml(buildRelationText(i, j, remedies), Html.FROM_HTML_MODE_COMPACT));
                } else {

                    detailsView.setText(Html.fromHtml(buildRelationText(i, j, remedies)));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Mirrors the first watcher for the second field. Only this field's clear button is
        // toggled here.
        secondInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String one = firstInput.getText().toString().trim();
                String two = secondInput.getText().toString().trim();

                int j = -1;
                if (secondInput.getText().toString().length() > 0) {
                    clearButton2.setVisibility(View.VISIBLE);

                } else clearButton2.setVisibility(View.INVISIBLE);
                int i = -1;
                if (remedyNames.contains(one)) {
                    i = remedyNames.indexOf(one);

                }
                if (remedyNames.contains(two)) {
                    j = remedyNames.indexOf(two);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    detailsView.setText(Html.fromHtml(buildRelationText(i, j, remedies), Html.FROM_HTML_MODE_COMPACT));
                } else {

                    detailsView.setText(Html.fromHtml(buildRelationText(i, j, remedies)));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Each button clears only its own field; the other field's text and the pairwise view stay
        // consistent through the watchers.
        clearButton1.setOnClickListener(v -> clearFirstInput(v));


        clearButton2.setOnClickListener(v -> clearSecondInput(v));

    }

    /**
     * Runs on the worker thread started in onCreate. Reading the asset and parsing it happen off
     * the UI thread, and the view setup is posted back afterwards.
     */
    private void loadRemedies() {

        remedies = readRemedies(host);

        runOnUiThread(RemedyRelationActivity.this::initViews);

    }

    /**
     * Returns null only when AssetLoader gives no bytes, and remedyNames is then left empty. After
     * an IOException, the rows read so far are kept and returned.
     */
    ArrayList<RemedyProfile> readRemedies(Activity activity) {

        ArrayList<RemedyProfile> remedies = new ArrayList<>();
        // remedyNames is replaced here rather than added to, so a repeated load does not duplicate
        // names.
        remedyNames = new ArrayList<>();

        byte[] dataBuffer;
        dataBuffer = AssetLoader.readBytes(activity, stringTable.get(240), stringTable);
        if (dataBuffer != null) {

            ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(dataBuffer));

            ZipEntry ze;
            try {
                while ((ze = zis.getNextEntry()) != null) {

                    // Every non-directory entry in the archive is parsed the same way, and its
                    // rows are appended in archive order.
                    if (!ze.isDirectory()) {


                        // ZipInputStream reports end of data at the end of each entry, so this
                        // reader stops there and does not run into the next entry.
                        BufferedReader br = new BufferedReader(new InputStreamReader(zis, StandardCharsets.UTF_8));
                        String line;
                        // skip the header line
                        br.readLine();


                        while ((line = br.readLine()) != null) {

                            // Lines of two characters or fewer are skipped, which covers blank
                            // lines.
                            if (line.length() > 2) {

                                // Each kept line must split into at least eleven fields. Field 0
                                // is both the lookup name and the first constructor argument, and
                                // fields 1 to 10 follow in order. Trailing empty fields are
                                // dropped by split, which can leave fewer than eleven.
                                String[] fields = line.split(stringTable.get(57));
                                // Names and profiles are appended together, so both lists keep the
                                // same length and order.
                                remedyNames.add(fields[0]);
                                remedies.add(new RemedyProfile(fields[0], fields[1], fields[2], fields[3], fields[4],
                                        fields[5], fields[6], fields[7], fields[8], fields[9], fields[10]));


                            }
                        }

                        zis.closeEntry();
                    }

                }

                zis.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }


        return remedies;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is applied before any view is built, so resources and formatting use
        // langCode, which comes from BaseActivity.
        super.onCreate(savedInstanceState);

        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // updateConfiguration changes this activity's resources in place for the chosen locale.
        host.getResources().updateConfiguration(config, host.getResources().getDisplayMetrics());


        RelativeLayout relativeLayout = buildLayout(host, stringTable);


        // contentFrame comes from BaseActivity and holds the layout built in code.
        contentFrame.addView(relativeLayout);

        AdRequest adRequest = new AdRequest.Builder().build();

        // Setting the unit ID is possible here only because buildLayout has just created adView.
        adView.setAdUnitId(stringTable.get(639));

        adView.loadAd(adRequest);
        // The banner starts GONE and is made visible only once an ad loads. Views laid out below
        // it then move down by its height.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        // Loading happens off the UI thread; the views are usable once initViews has been posted
        // back.
        new Thread(this::loadRemedies).start();
    }

    /**
     * Builds the tree in code: a banner at the top, then the two input fields side by side, each
     * with a clear button overlaid at its end. Below them are a text line and a scrolling details
     * view. The fields carry the IDs that initViews looks up. Pixel sizes come from dp as (int)(dp
     * × density + 0.5). For example, 10 dp at density 2.0 gives 20.5, which truncates to 20 px.
     */
    public RelativeLayout buildLayout(Context context, ArrayList<String> strings) {
        float density = context.getResources().getDisplayMetrics().density;
        RelativeLayout relativeLayout1 = new RelativeLayout(context);
        ViewGroup.LayoutParams layoutParams1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int padding = (int) ((10 * density) + 0.5f);
        relativeLayout1.setPaddingRelative(padding, padding, padding, padding);
        relativeLayout1.setLayoutParams(layoutParams1);

        //Element
        adView = new AdView(context);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        adView.setId(R.id.mAdView);
        adView.setAdSize(AdSize.BANNER);
        adView.setVisibility(View.GONE);
        relativeLayout1.addView(adView);
        adView.setLayoutParams(layoutParams2);
        // The zero-width Space centred in the parent splits the row. The first field aligns its
        // end to it, and the second aligns its start to it, so each field takes one half.
        Space space = new Space(context);
        RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        space.setId(R.id.space);
        layoutParams4.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        relativeLayout1.addView(space);
        space.setLayoutParams(layoutParams4);

        //Element
        AutoCompleteTextView autoCompleteTextView = new AppCompatAutoCompleteTextView(context);
        RelativeLayout.LayoutParams layoutParams6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams6.addRule(RelativeLayout.BELOW, R.id.mAdView);
        layoutParams6.addRule(RelativeLayout.ALIGN_END, R.id.space);
        int m = (int) ((5 * density) + 0.5f);
        layoutParams6.setMargins(0, 0, m, m);
        int dp10 = (int) ((10 * density) + 0.5f);
        int dp15 = (int) ((15 * density) + 0.5f);
        int dp40 = (int) ((40 * density) + 0.5f);
        // The 40 dp end padding keeps typed text clear of the button drawn over the field's end.
        autoCompleteTextView.setPadding(dp10, dp15, dp40, dp15);
        autoCompleteTextView.setEms(10);
        autoCompleteTextView.setId(R.id.actv_rem1);
        autoCompleteTextView.setHint(strings.get(87));
        autoCompleteTextView.setInputType(InputType.TYPE_CLASS_TEXT);
        autoCompleteTextView.setMaxLines(1);

        relativeLayout1.addView(autoCompleteTextView);
        autoCompleteTextView.setLayoutParams(layoutParams6);

        //Element
        ImageButton imageButton1 = new AppCompatImageButton(context);
        // Top, bottom and end alignment to the first field place the button inside that field's
        // right edge, sized to the field's height.
        RelativeLayout.LayoutParams layoutParams9 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageButton1.setId(R.id.ib_clear1);
        layoutParams9.addRule(RelativeLayout.ALIGN_TOP, R.id.actv_rem1);
        layoutParams9.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.actv_rem1);
        layoutParams9.addRule(RelativeLayout.ALIGN_END, R.id.actv_rem1);
        // Evaluates to 0, so the clear buttons get no margins.
        int p0 = (int) ((0) + 0.5f);
        layoutParams9.setMargins(p0, p0, p0, p0);
        imageButton1.setBackgroundColor(Color.TRANSPARENT);
        imageButton1.setImageResource(R.drawable.ic_clear_black_24dp);

        // Starts hidden. initViews and the watchers show it once its field has text.
        imageButton1.setVisibility(View.INVISIBLE);
        relativeLayout1.addView(imageButton1);
        imageButton1.setLayoutParams(layoutParams9);

        //Element
        AutoCompleteTextView autoCompleteTextView2 = new AppCompatAutoCompleteTextView(context);
        RelativeLayout.LayoutParams layoutParams10 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams10.addRule(RelativeLayout.BELOW, R.id.mAdView);
        layoutParams10.addRule(RelativeLayout.ALIGN_START, R.id.space);
        layoutParams10.setMargins(0, 0, m, m);
        autoCompleteTextView2.setPadding(dp10, dp15, dp40, dp15);
        autoCompleteTextView2.setEms(10);
        autoCompleteTextView2.setId(R.id.actv_rem2);
        autoCompleteTextView2.setHint(strings.get(88));
        autoCompleteTextView2.setInputType(InputType.TYPE_CLASS_TEXT);
        autoCompleteTextView2.setMaxLines(1);
        relativeLayout1.addView(autoCompleteTextView2);
        autoCompleteTextView2.setLayoutParams(layoutParams10);

        //Element
        ImageButton imageButton2 = new AppCompatImageButton(context);
        RelativeLayout.LayoutParams layoutParams13 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageButton2.setId(R.id.ib_clear2);
        layoutParams13.addRule(RelativeLayout.ALIGN_TOP, R.id.actv_rem2);
        layoutParams13.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.actv_rem2);
        layoutParams13.addRule(RelativeLayout.ALIGN_END, R.id.actv_rem2);
        layoutParams13.setMargins(p0, p0, p0, p0);
        imageButton2.setBackgroundColor(Color.TRANSPARENT);
        imageButton2.setImageResource(R.drawable.ic_clear_black_24dp);

        imageButton2.setVisibility(View.INVISIBLE);
        relativeLayout1.addView(imageButton2);
        imageButton2.setLayoutParams(layoutParams13);

        //Element

        TextView demoText = new AppCompatTextView(context);
        RelativeLayout.LayoutParams layoutParams14 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        demoText.setText(strings.get(657));
        // Anchored below the first field only. Both fields share the same top and wrap-content
        // height rules, so this normally also clears the second field.
        layoutParams14.addRule(RelativeLayout.BELOW, R.id.actv_rem1);
        demoText.setId(R.id.tvDemoText);
        demoText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        relativeLayout1.addView(demoText);
        demoText.setLayoutParams(layoutParams14);

        //Element
        ScrollView scrollView = new ScrollView(context);
        // Fills the rest of the parent below the text line, so long relation output scrolls
        // instead of being cut off.
        RelativeLayout.LayoutParams layoutParams19 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        scrollView.setId(R.id.scrollView);
        layoutParams19.addRule(RelativeLayout.BELOW, R.id.tvDemoText);
        layoutParams19.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        int p6 = (int) ((3 * density) + 0.5f);
        scrollView.setPaddingRelative(p6, 0, 0, 0);
        relativeLayout1.addView(scrollView);
        scrollView.setLayoutParams(layoutParams19);

        //Element
        TextView detailsText = new AppCompatTextView(context);
        // FrameLayout parameters are used because ScrollView is a FrameLayout and lays out its one
        // child with them.
        FrameLayout.LayoutParams layoutParams20 = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // initViews finds this view by the ID set here and writes the HTML output into it.
        detailsText.setId(R.id.details);
        detailsText.setTextSize(18);
        scrollView.addView(detailsText);
        detailsText.setLayoutParams(layoutParams20);

        return relativeLayout1;
    }
}
