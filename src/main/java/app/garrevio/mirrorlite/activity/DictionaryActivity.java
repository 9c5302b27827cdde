/*
 * Searches the loaded dictionaries as the user types, listing each matching word with its meaning
 * and a match count, under a collapsible search bar and a banner ad. onCreate applies the locale,
 * builds the views in code and starts a background thread running loadDictionary. That method
 * fills the shared MainActivity.dictionaries cache if it is still null, then posts setupViews to
 * the UI thread. Only setupViews binds the view fields and attaches the text watcher, so searching
 * can begin only after loading; every text change then calls updateSuggestions. The clear button
 * doubles as a history button, and the search text is saved to history on pause and reloaded on
 * resume through RepViewerListActivity.
 */
package app.garrevio.mirrorlite.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.WordMeaningAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DictionaryActivity extends BaseActivity {
	/**
	 * These fields stay null until setupViews runs on the UI thread; createLayout uses locals of
	 * the same names and only sets the ids that setupViews later looks up.
	 */
	RelativeLayout container;
	MultiAutoCompleteTextView searchField;
	TextView counterView;
	ImageButton clearButton;
	ListView wordList;
	/**
	 * True when the search bar is collapsed. It is read from preferences in setupViews and flipped
	 * by the show/hide menu item, whose icon follows it.
	 */
	boolean searchHidden;
	private AdView adView;
	/**
	 * Search history, reloaded on each resume and passed to the save and history-dialog helpers.
	 */
	private ArrayList<String> recentWords;

	private void updateSuggestions() {
		ArrayList<String> words = new ArrayList<String>();
		final String searchFor = searchField.getText().toString().trim().toLowerCase();
		// The length check keeps substring(0, 2) below from throwing on one-character input. Text
		// shorter than two characters, or not starting with entry 647, yields an empty list and
		// the entry-366 counter text.
		if (searchFor.length() > 1 && searchFor.startsWith(stringTable.get(647))) {
			// split treats entry 368 as a regular expression. The pieces still include the leading
			// two characters, so every matched key contains them too.
			final String[] pieces = searchFor.split(stringTable.get(368));
			boolean contains = true;
			String initialName = searchFor.substring(0, 2);
			// The first two characters of the lower-cased input choose which dictionary in the
			// shared map is searched; a prefix with no dictionary gives null and no results.
			HashMap<String, String> dictionary = MainActivity.dictionaries.get(initialName);
			if (null != dictionary) {
				// Keys come in HashMap iteration order, so the listed results have no defined
				// order.
				for (String word : dictionary.keySet()) {
					// every search word has to occur in the entry
					for (String piece : pieces) {
						if (!word.contains(piece)) {
							contains = false;
							break;
						}
					}
					if (contains) {
						final String value = dictionary.get(word);
						if (null != value) {
							// Each meaning has entry 199 replaced by entry 367 before the word and
							// meaning are formatted together with entry 92.
							String keyAndMeaning[] = new String[] {word, value.replace(stringTable.get(199), stringTable.get(367))};
							words.add(String.format(stringTable.get(92), (Object[]) keyAndMeaning));
						}
					}
					// Reset for the next key, since the inner loop only ever clears the flag.
					contains = true;
				}
			}
		}
		if (words.size() > 0) {
			// For example, three matches show entry 61 formatted with the entry-60 text and the
			// number 3.
			counterView.setText(String.format(stringTable.get(61), stringTable.get(60), words.size()));
		} else {
			counterView.setText(stringTable.get(366));
		}
		// A new adapter is built on every call rather than refilling the previous one.
		WordMeaningAdapter wordAdapter = new WordMeaningAdapter(activity, words, stringTable);
		wordList.setAdapter(wordAdapter);
		wordAdapter.notifyDataSetChanged();
	}

	private RelativeLayout createLayout(Context context) {
		RelativeLayout.LayoutParams layoutParams;

		final float scale = context.getResources().getDisplayMetrics().density;
		RelativeLayout layout = new RelativeLayout(context);
		LayoutParams rootParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Same rounding as elsewhere: density 1.5 gives (int)(15.5) = 15 px.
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
		// Hidden container starts
		RelativeLayout container = new RelativeLayout(context);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.BELOW, R.id.mAdView);
		container.setId(R.id.container);
		// The bar starts hidden; setupViews shows it unless the saved preference says it is
		// collapsed.
		container.setVisibility(View.GONE);
		layout.addView(container);
		container.setLayoutParams(layoutParams);
			// search field
			MultiAutoCompleteTextView searchField = new AppCompatMultiAutoCompleteTextView(context);
			layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			searchField.setId(R.id.et_search);
			searchField.setEms(10);
			searchField.setHint(stringTable.get(63));
			searchField.setRawInputType(InputType.TYPE_CLASS_TEXT);
			int dp15 = (int) (15 * scale + 0.5f);
			int dp40 = (int) (40 * scale + 0.5f);
			searchField.setMaxLines(1);
			// The 40 dp end padding keeps typed text from running under the clear button, which is
			// pinned to the end and to the field's top and bottom edges.
			searchField.setPadding(dp10, dp15, dp40, dp15);
			container.addView(searchField);
			searchField.setLayoutParams(layoutParams);
			// clear buttun
			ImageButton clearButton = new AppCompatImageButton(context);
			layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			clearButton.setId(R.id.ib_clear);
			layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.et_search);
			layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.et_search);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
			clearButton.setBackgroundColor(Color.TRANSPARENT);
			clearButton.setContentDescription(stringTable.get(64));
			clearButton.setPadding(dp10, dp10, dp10, dp10);
			clearButton.setImageResource(R.drawable.ic_history_black_24dp);			
			container.addView(clearButton);
			clearButton.setLayoutParams(layoutParams);

			// search button
			Button openSearchDialogButton = new AppCompatButton(context);
			layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.BELOW, R.id.et_search);
			openSearchDialogButton.setText(stringTable.get(65));
			openSearchDialogButton.setId(R.id.btn_search);
			// The search button stays GONE, so the counter anchored below it ends up just under
			// the search field.
			openSearchDialogButton.setVisibility(View.GONE);
			container.addView(openSearchDialogButton);
			openSearchDialogButton.setLayoutParams(layoutParams);
			// counter
			TextView counter = new AppCompatTextView(context);
			layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.BELOW, R.id.btn_search);
			counter.setId(R.id.tv_counter);
			container.addView(counter);
			counter.setLayoutParams(layoutParams);
		// Hidden container ends
		// Demo text
		TextView demoText = new AppCompatTextView(context);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		demoText.setText(stringTable.get(648));
		layoutParams.addRule(RelativeLayout.BELOW, R.id.container);
		demoText.setId(R.id.tvDemoText);
		demoText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		layout.addView(demoText);
		demoText.setLayoutParams(layoutParams);
		// List
		ListView list = new ListView(context);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		list.setId(R.id.list);
		list.setFastScrollEnabled(true);
		list.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
		layoutParams.addRule(RelativeLayout.BELOW, R.id.tvDemoText);
		layout.addView(list);
		list.setLayoutParams(layoutParams);
		return layout;
	}

	private void onClearClicked(View view) {
		String searchWord = searchField.getText().toString();
		// With text present, the button saves the text to history and replaces it with entry 366.
		// With an empty field it opens the history dialog, matching the clear and history icons
		// chosen by the text watcher.
		if (searchWord.length() > 0) {
			RepViewerListActivity.saveSearchHistory(searchWord, recentWords, activity);
			searchField.setText(stringTable.get(366));
		} else {
			RepViewerListActivity.showSearchHistoryDialog(activity, searchField, recentWords);
		}
	}

	private void setupViews() {
		Toast.makeText(activity, stringTable.get(626), Toast.LENGTH_SHORT).show();
		container = findViewById(R.id.container);
		clearButton = findViewById(R.id.ib_clear);
		searchField = findViewById(R.id.et_search);
		counterView = findViewById(R.id.tv_counter);
		wordList = findViewById(R.id.list);
		clearButton.setOnClickListener( ( View view ) -> onClearClicked(view));
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// The icon signals what onClearClicked will do for the current text, and the
				// result list is rebuilt on every change.
				if (searchField.getText().toString().length() > 0) {
					clearButton.setImageResource(R.drawable.ic_clear_black_24dp);
				} else {
					clearButton.setImageResource(R.drawable.ic_history_black_24dp);
				}
				updateSuggestions();
			}
		});
		// restore the saved show/hide state
		searchHidden = prefs.getBoolean(MainActivity.getKey(stringTable.get(86)), false);
		if (searchHidden) {
			container.setVisibility(View.GONE);
		} else {
			container.setVisibility(View.VISIBLE);
		}
		progressBar.setVisibility(View.GONE);
	}

	private boolean onSearchLongClick(View view) {
		Toast.makeText(activity, stringTable.get(276), Toast.LENGTH_SHORT).show();
		return true;
	}

	private void loadDictionary() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			final String repertory = extras.getString(stringTable.get(40));
			// This runs on the background thread, so the title and view setup are posted to the UI
			// thread.
			runOnUiThread( () -> setTitle(repertory));
			// The cache is static on MainActivity, so it is loaded here only when no earlier
			// screen has filled it.
			if (MainActivity.dictionaries == null) {
				MainActivity.dictionaries = MainActivity.loadDictionaries(activity, stringTable);
			}
		}
		// setupViews is posted even without extras, but in that case no dictionaries are loaded
		// here.
		runOnUiThread( () -> setupViews());
	}

	private void bindShowHideLongClick() {
		// The menu item's view exists only after the action bar has laid out the menu, so this
		// lookup is posted from onCreateOptionsMenu. If the view is not found, no long-click hint
		// is attached.
		View menuItem = findViewById(R.id.action_show_hide);
		if (menuItem != null) {
			menuItem.setOnLongClickListener( (View view) -> onSearchLongClick(view));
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
		Thread thread = new Thread( () -> loadDictionary());
		thread.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(Menu.NONE, R.id.action_show_hide, Menu.NONE, stringTable.get(276));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// The icon reflects searchHidden as it stands when the menu is built: expand-less while
		// hidden, expand-more while shown.
		item.setIcon(searchHidden ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
		// The Handler is bound to the UI thread's looper, so the lookup runs after the menu has
		// been shown.
		Handler handler = new Handler();
		handler.post( () -> bindShowHideLongClick() );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_show_hide) {
			searchHidden = !searchHidden;
			item.setIcon(searchHidden ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
			// animateBarVisibility receives the already toggled state, so the bar follows the new
			// icon.
			animateBarVisibility( activity, container, searchHidden );		
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The current text is saved on every pause once setupViews has run. recentWords is
		// reloaded in onResume.
		if (searchField != null) {
			final String word = searchField.getText().toString();
			RepViewerListActivity.saveSearchHistory(word, recentWords, activity);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded so that onClearClicked and onPause work with the latest saved list.
		recentWords = RepViewerListActivity.loadSearchHistory(activity);
	}
}
