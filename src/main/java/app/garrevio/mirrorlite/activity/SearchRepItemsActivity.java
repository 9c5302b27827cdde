/*
 * Shows a grid of entries whose labels and titles come from two delimited table strings, with a
 * banner ad above. onCreate applies the app locale, builds the layout and starts the ad load. It
 * then splits both strings with the same separator, so index i of repLabels and of repTitles
 * describes the same cell, and fills the grid with the titles through GridItemAdapter. A tap opens
 * QuickRepartorizationActivity only for the cell whose label equals table entry 646; any other
 * cell shows a toast.
 */
package app.garrevio.mirrorlite.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.GridItemAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

public class SearchRepItemsActivity extends BaseActivity {

	/**
	 * Parallel arrays indexed by grid position; the two source strings must split into the same
	 * number of parts.
	 */
	String[] repLabels;
	String[] repTitles;
	private AdView adView;

	private void onRepItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The label and the title of the tapped cell are passed as extras.
		if (repLabels[position].equals(stringTable.get(646))) {
			Intent intent = new Intent(getBaseContext(), QuickRepartorizationActivity.class);
			intent.putExtra(stringTable.get(38), repLabels[position]);
			intent.putExtra(stringTable.get(40), repTitles[position]);
			BaseActivity.startWithAd(activity, intent);
		} else showToast(activity, stringTable);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Locale locale = new Locale(langCode);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// Applied before buildLayout, so resources resolved afterwards use langCode.
		activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());

		RelativeLayout layout = buildLayout(activity);
		contentFrame.addView(layout);

		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Start loading the ad.
		adView.setAdUnitId(stringTable.get(639));
		adView.loadAd(adRequest);

		// Set an AdListener.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}
		});
		setTitle(stringTable.get(65));
		repLabels = stringTable.get(90).split(stringTable.get(4));
		repTitles = stringTable.get(91).split(stringTable.get(4));

		// Hidden at once because the grid data comes from the in-memory table, with no background
		// load.
		progressBar.setVisibility(View.GONE);

		GridView mainGrid = findViewById(R.id.mainGrid);
		mainGrid.setAdapter(new GridItemAdapter(repTitles, getBaseContext(),
				getResources().getColor(R.color.colorShade)));
		mainGrid.setOnItemClickListener(
				(parent, view, position, id) -> onRepItemClick(parent, view, position, id));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The root is padded 10dp with setPaddingRelative, so start and end follow the layout
	 * direction. The grid fills the space below the banner, using 2 columns in portrait and 3
	 * otherwise, as read once at build time. Columns stretch to fill the width, and both spacings
	 * equal the root padding.
	 */
	public RelativeLayout buildLayout(Context context) {
		float scale = context.getResources().getDisplayMetrics().density;
		RelativeLayout relativeLayout = new RelativeLayout(context);
		ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		int pad = (int) ((10 * scale) + 0.5f);
		relativeLayout.setPaddingRelative(pad, pad, pad, pad);
		relativeLayout.setLayoutParams(rootParams);

		adView = new AdView(context);
		LayoutParams adParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		adView.setId(R.id.mAdView);
		adView.setAdSize(AdSize.BANNER);
		adView.setVisibility(View.GONE);
		relativeLayout.addView(adView);
		adView.setLayoutParams(adParams);

		GridView gridView = new GridView(context);
		LayoutParams gridParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		gridParams.addRule(RelativeLayout.BELOW, R.id.mAdView);
		gridView.setId(R.id.mainGrid);
		gridView.setGravity(Gravity.CENTER);
		gridView.setFastScrollEnabled(true);
		gridView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
		gridView.setHorizontalSpacing(pad);
		if (context.getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_PORTRAIT) {
			gridView.setNumColumns(2);
		} else {
			gridView.setNumColumns(3);
		}
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setVerticalSpacing(pad);
		relativeLayout.addView(gridView);
		gridView.setLayoutParams(gridParams);

		return relativeLayout;
	}

}
