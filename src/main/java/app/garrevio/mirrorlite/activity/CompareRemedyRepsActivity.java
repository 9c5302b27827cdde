/*
 * Shows a grid of remedy labels for the repertory named in the launching intent, with a banner ad
 * above it that stays hidden until an ad loads. onCreate applies the language locale, builds the
 * layout in code with createLayout, and starts the ad request. It then splits two string table
 * entries into parallel name and label arrays. The grid adapter shows the labels, and a tap hands
 * the position to openRemedy, which reads the name at that same index and either starts
 * CompareRemedyActivity with the name and repertory or shows a toast. The grid adapter and click
 * listener are set only when the intent carries extras.
 */
package app.garrevio.mirrorlite.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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

public class CompareRemedyRepsActivity extends BaseActivity {
	private AdView adView;
	/**
	 * Both arrays are filled in onCreate and indexed by the same grid position, so the two entries
	 * must split into the same number of pieces in the same order. A tapped position past the end
	 * of remedyNames would throw.
	 */
	String[] remedyNames, remedyLabels;

	private RelativeLayout createLayout(Context context) {
		RelativeLayout.LayoutParams layoutParams;

		final float scale = context.getResources().getDisplayMetrics().density;

		RelativeLayout layout = new RelativeLayout(context);
		LayoutParams rootParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Converts 10 dp to pixels, rounded to the nearest pixel: at density 2.0 this is
		// (int)(20.5) = 20 px, reused for the padding and both grid spacings.
		int dp10 = (int) (10 * scale + 0.5f);
		layout.setPaddingRelative(dp10, dp10, dp10, dp10);
		layout.setLayoutParams(rootParams);
			// AD View
			adView = new AdView(context);
			layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			adView.setId(R.id.mAdView);
			adView.setAdSize(AdSize.BANNER);
			adView.setVisibility(View.GONE);
			layout.addView(adView);
			adView.setLayoutParams(layoutParams);
			// Main GRID
			GridView gridView = new GridView(context);
			layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// The grid is anchored below the banner, which starts GONE, so the grid moves down
			// only after onAdLoaded makes the ad visible.
			layoutParams.addRule(RelativeLayout.BELOW, R.id.mAdView);
			gridView.setId(R.id.mainGrid);
			gridView.setGravity(Gravity.CENTER);
			gridView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
			gridView.setFastScrollEnabled(true);
			gridView.setHorizontalSpacing(dp10);
			int orientation = context.getResources().getConfiguration().orientation;
			// Two columns in portrait and three in any other orientation; the count is read once,
			// when the layout is built.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				gridView.setNumColumns(2);
			} else {
				gridView.setNumColumns(3);
			}
			gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			gridView.setVerticalSpacing(dp10);
			layout.addView(gridView);
			gridView.setLayoutParams(layoutParams);
		return layout;
	}

	private void openRemedy(final String repertory, AdapterView<?> parent, View view, int position, long id) {
		// Only the item whose name equals string table entry 646 opens the comparison screen; a
		// tap on any other item shows the toast instead.
		if (remedyNames[position].equals(stringTable.get(646))) {
			Intent intent = new Intent(getBaseContext(), CompareRemedyActivity.class);
			intent.putExtra(stringTable.get(38), remedyNames[position]);
			intent.putExtra(stringTable.get(40), repertory);
			startWithAd(activity, intent);
		} else {
			showToast(activity, stringTable);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// change locale
		Locale locale = new Locale(langCode);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
		RelativeLayout layout = createLayout(activity);
		contentFrame.addView(layout);
		// Google View load start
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
		// Google View load end
		remedyNames = stringTable.get(90).split(stringTable.get(4));
		// split treats entry 4 as a regular expression, not a literal separator, and the same
		// separator is used for the names above.
		remedyLabels = stringTable.get(91).split(stringTable.get(4));
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			final String repertory = extras.getString(stringTable.get(40));
			setTitle(repertory);
			GridView gridView = findViewById(R.id.mainGrid);
			gridView.setAdapter(new GridItemAdapter(remedyLabels, // values
					getBaseContext(), // context
					getResources().getColor(R.color.colorToolsFragBg))); // color
			gridView.setOnItemClickListener(
					(parent, view, position, id) ->
					{
						openRemedy(repertory, parent, view, position, id);
					}
			);
		}
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
