/*
 * Shows a grid of titles, each paired by position with a key. Both come from two table entries
 * split on the same separator. Tapping the item whose key equals table entry 646 opens
 * ReverseMMRemsActivity with that key and title. Every other item shows a toast. onCreate builds
 * the layout, with a banner ad that stays hidden until an ad loads.
 */
package app.garrevio.mirrorlite.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.GridItemAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

public class ReverseMMRepsActivity extends BaseActivity {
    private AdView adView;
    /**
     * These are parallel arrays. Grid position i is both keys[i] and titles[i], so both splits
     * must give the same length.
     */
    String[] keys;
    String[] titles;

    private void onItemClicked(AdapterView adapterView, View view, int i, long j) {
        // The key and title go under table keys 38 and 40. ReverseMMRemsActivity.loadSymptoms
        // reads those two keys back as its category and title.
        if (keys[i].equals(stringTable.get(646))) {
            Intent intent = new Intent(getBaseContext(), ReverseMMRemsActivity.class);
            intent.putExtra(stringTable.get(38), keys[i]);
            intent.putExtra(stringTable.get(40), titles[i]);
            BaseActivity.startWithAd(activity, intent);
            return;
        }
        BaseActivity.showToast(activity, stringTable);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
        // Building the layout first creates adView and the grid that findViewById looks up below.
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
        setTitle(stringTable.get(301));
        keys = stringTable.get(90).split(stringTable.get(4));
        titles = stringTable.get(91).split(stringTable.get(4));
        // The data comes straight from the table with no background load, so the progress bar is
        // hidden at once.
        progressBar.setVisibility(View.GONE);
        GridView gridView = findViewById(R.id.mainGrid);
        // The adapter shows only the titles, on the background color taken from resources.
        gridView.setAdapter(new GridItemAdapter(titles, getBaseContext(), getResources().getColor(R.color.colorToolsFragBg)));
        gridView.setOnItemClickListener((adapterView, view, i, j) -> this.onItemClicked(adapterView, view, i, j));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected RelativeLayout buildLayout(Context context) {
        float f = context.getResources().getDisplayMetrics().density;
        RelativeLayout relativeLayout = new RelativeLayout(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        relativeLayout.setId(R.id.content_main);
        // The same rounded 10dp value sets the padding and both grid spacings.
        int i = (int) ((f * 10.0f) + 0.5f);
        relativeLayout.setPadding(i, i, i, i);
        relativeLayout.setLayoutParams(layoutParams);
        adView = new AdView(context);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adView.setId(R.id.mAdView);
        adView.setAdSize(AdSize.BANNER);
        adView.setVisibility(View.GONE);
        relativeLayout.addView(adView);
        adView.setLayoutParams(layoutParams2);
        GridView gridView = new GridView(context);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // While the ad is GONE, the grid moves up to the ad's place at the top.
        layoutParams3.addRule(RelativeLayout.BELOW, R.id.mAdView);
        gridView.setId(R.id.mainGrid);
        gridView.setFastScrollEnabled(true);
        gridView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        gridView.setGravity(Gravity.CENTER);
        gridView.setHorizontalSpacing(i);
        // Two columns upright, three otherwise. The column count is fixed when the layout is
        // built.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            gridView.setNumColumns(2);
        } else {
            gridView.setNumColumns(3);
        }
        // The columns widen to fill the row.
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setVerticalSpacing(i);
        relativeLayout.addView(gridView);
        gridView.setLayoutParams(layoutParams3);
        return relativeLayout;
    }
}
