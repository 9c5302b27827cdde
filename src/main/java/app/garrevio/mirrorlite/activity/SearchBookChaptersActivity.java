/*
 * Builds a chapter search screen in code, loads chapter entries from an asset file on a background
 * thread, and filters them by keywords typed into an autocomplete field. onCreate builds the view
 * tree, starts a banner ad load, binds the widgets by id and starts loading. When the worker
 * thread finishes, it posts setupSearchWatcher to the UI thread, which installs the text listener,
 * applies any search text passed in the intent, reveals the container and runs the first filter.
 * filterChapters reads the shared chapters list and replaces both filteredChapters and the list
 * adapter, so taps are resolved against the latest filtered list. Search history is loaded in
 * onResume and saved in onPause and by the clear button.
 */
package app.garrevio.mirrorlite.activity;

import android.content.Context;
import android.content.Intent;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.SearchResultAdapter;
import app.garrevio.mirrorlite.storage.AssetLoader;
import app.garrevio.mirrorlite.model.SearchItem;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SearchBookChaptersActivity extends BaseActivity {

	/**
	 * Whether the search container is collapsed; read from preferences in onResume, flipped by the
	 * menu item, and used to pick that item's icon.
	 */
	boolean hidden;
	RelativeLayout container;
	ListView chapterList;
	MultiAutoCompleteTextView searchInput;
	ImageButton clearButton;
	Button searchButton;
	TextView counterView;
	/**
	 * Full list of entries; the same object loadChapters returns and the worker thread fills, so
	 * it keeps growing after onCreate has returned.
	 */
	ArrayList<SearchItem> chapters;
	/**
	 * Subset currently shown, indexed like the list rows; when no keyword filter applies it is the
	 * very same object as chapters.
	 */
	ArrayList<SearchItem> filteredChapters;
	private AdView adView;
	private ArrayList<String> savedWords;

	private void onSearchClick(View v) {
		filterChapters();
	}

	/**
	 * position indexes filteredChapters, which backs the adapter set by the latest filterChapters
	 * call, so the list and adapter must always be replaced together. Only items whose isDone() is
	 * true open the viewer, with the item passed as an extra; any other item shows a toast
	 * instead.
	 */
	private void onChapterClick(AdapterView<?> parent, View view, int position, long id) {
		SearchItem item = filteredChapters.get(position);
		if (item.isDone()) {
			Intent intent = new Intent(this, BookViewerActivity.class);
			intent.putExtra(stringTable.get(198), item);
			BaseActivity.startWithAd(activity, intent);
		} else showToast(activity, stringTable);
	}

	/**
	 * The menu item's view exists only after the menu has been laid out, so a null lookup just
	 * skips binding.
	 */
	private void bindShowHideLongClick() {
		View icon = findViewById(R.id.action_show_hide);
		if (icon != null) {
			icon.setOnLongClickListener(this::onShowHideLongClick);
		}
	}

	/**
	 * Returns the list at once while a new thread fills it through loadChapterItems; words gathers
	 * lower-cased names for suggestions and is handed on to setupSearchWatcher once loading ends.
	 */
	private ArrayList<SearchItem> loadChapters() {
		final ArrayList<SearchItem> res = new ArrayList<>();
		final ArrayList<String> words = new ArrayList<>();

		Thread t = new Thread(() -> loadChapterItems(res, words));
		t.start();

		return res;
	}

	private void filterChapters() {
		// Trimmed and lower-cased so matching is case-insensitive against the lower-cased chapter
		// names below.
		String query = searchInput.getText().toString().trim().toLowerCase();
				filteredChapters = new ArrayList<>();
		// A query equal to table entry 366 skips filtering and shows every chapter; otherwise the
		// query is split into keywords.
		if (!query.equals(stringTable.get(366))) {
			String[] keywords = query.split(stringTable.get(368));
			for (int i = 0; i < chapters.size(); i++) {
				boolean found = true;
				// Every keyword must occur somewhere in the name for a chapter to be kept.
				// Example: keywords ab and cd keep a chapter named Abcd but drop one named Ab.
				for (String word : keywords) {
					if (!chapters.get(i).getChapterName().toLowerCase().contains(word)) {
						found = false;
					}
				}
				if (found) filteredChapters.add(chapters.get(i));
			}
		} else filteredChapters = chapters;
		// The counter shows how many chapters survived the filter, formatted with table entry 246.
		counterView.setText(String.format(stringTable.get(246), filteredChapters.size()));
		// A new adapter is built over the new list on every call, instead of the old one being
		// updated.
		ArrayAdapter<SearchItem> adapter = new SearchResultAdapter(filteredChapters, activity);
		chapterList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Merges the splitWords output of every input into a HashSet, so a word found in several
	 * inputs appears once and the array order is unspecified; an empty input list yields an empty
	 * array.
	 */
	public static String[] collectSearchWords(ArrayList<String> inputs) {
		Set<String> wordSet = new HashSet<>();
		for (String input : inputs) {
			wordSet.addAll(BookViewerActivity.splitWords(input));
		}
		return wordSet.toArray(new String[0]);
	}

	/**
	 * Runs on the worker thread. A null result from AssetLoader adds no items, but the watcher is
	 * still installed.
	 */
	private void loadChapterItems(ArrayList<SearchItem> target, ArrayList<String> words) {
		int count = 0;
		ArrayList<String> fileLines = AssetLoader.readLines(activity,
				stringTable.get(191) + stringTable.get(48), stringTable);
		if (fileLines != null)
			for (String line : fileLines) {
				// Lines starting with table entry 263 are skipped.
				if (!line.startsWith(stringTable.get(263))) {
					String[] tokens = line.split(stringTable.get(57));
					// Tokens 0, 1, 3 and 4 hold fields shared by the whole line, and each token
					// from index 5 on becomes its own item. Example: an 8-token line yields three
					// items with local indices 0, 1 and 2 (i - 5), while count numbers items
					// across the whole file. A line of five tokens or fewer adds nothing and is
					// never indexed.
					for (int i = 5; i < tokens.length; i++) {
						boolean isOrdered = tokens[3].equals(stringTable.get(644));
						target.add(new SearchItem(tokens[0], tokens[i],
								tokens[1], isOrdered, tokens[4], i - 5, count++));
						words.add(tokens[i].toLowerCase());
					}
				}
			}
		// Touching views requires the UI thread, and the watcher is posted only after every line
		// has been read.
		runOnUiThread(() -> setupSearchWatcher(words));
	}

	/**
	 * On each keystroke the listener swaps the clear and history icons, refilters, and rebuilds
	 * the suggestions from the whole word list.
	 */
	private void setupSearchWatcher(ArrayList<String> words) {
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
									  int arg3) {
				if (searchInput.getText().toString().length() > 0)
					clearButton.setImageResource(R.drawable.ic_clear_black_24dp);
				else clearButton.setImageResource(R.drawable.ic_history_black_24dp);
				filterChapters();
				String[] array = collectSearchWords(words);
				RepViewerListActivity.setSearchSuggestions(searchInput, array, activity);
			}

		});

		// The intent's search text is set after the listener is attached, so setText already
		// triggers a filter through onTextChanged; the explicit filterChapters call also covers
		// the case where no text was passed.
		String searchStr = getIntent().getStringExtra(stringTable.get(77));
		if (searchStr != null) searchInput.setText(searchStr);
		// The progress bar is hidden and the container shown only here, once the data has loaded.
		progressBar.setVisibility(View.GONE);
		container.setVisibility(View.VISIBLE);
		filterChapters();
	}

	/**
	 * Shows the item's title as a toast on long press; returning true consumes the event.
	 */
	private boolean onShowHideLongClick(View v) {
		Toast.makeText(activity, stringTable.get(276), Toast.LENGTH_SHORT).show();
		return true;
	}

	/**
	 * When the field has text, the query is saved to history and then the text is replaced, which
	 * fires the watcher and refilters. When the field is empty, the history dialog opens so a past
	 * search can be picked.
	 */
	private void onClearClick(View v) {
		String query = searchInput.getText().toString();
		if (query.length() > 0) {
			RepViewerListActivity.saveSearchHistory(query, savedWords, activity);
			searchInput.setText(stringTable.get(366));
		} else RepViewerListActivity.showSearchHistoryDialog(activity, searchInput, savedWords);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Applied before the layout is built, so resources resolved afterwards use langCode.
		Locale locale = new Locale(langCode);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());

		// buildLayout assigns adView, so it must run before the ad calls below.
		RelativeLayout layout = buildLayout(activity, stringTable);
		contentFrame.addView(layout);

		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().build();
		// Start loading the ad.
		adView.setAdUnitId(stringTable.get(639));
		// The banner stays GONE from buildLayout until the listener sees an ad load.
		adView.loadAd(adRequest);

		// Set an AdListener.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}
		});
		// These lookups succeed only because the built layout was added to contentFrame above.
		container = findViewById(R.id.container);
		chapterList = findViewById(R.id.lv_search);
		searchInput = findViewById(R.id.et_search);
		clearButton = findViewById(R.id.ib_clear);
		searchButton = findViewById(R.id.btn_search);
		counterView = findViewById(R.id.tv_counter);

		Bundle extras = getIntent().getExtras();
		if (extras != null) setTitle(extras.getString(stringTable.get(40)));
		clearButton.setOnClickListener(this::onClearClick);
		searchButton.setOnClickListener(this::onSearchClick);

		// Filtering is not run here; setupSearchWatcher runs it after the worker thread finishes.
		chapters = loadChapters();
		chapterList.setOnItemClickListener(
				(parent, view, position, id) -> onChapterClick(parent, view, position, id));
	}

	/**
	 * The item is always shown as an action, with its icon chosen from hidden. The Handler post
	 * defers the long-click binding until the menu view exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem showHide = menu.add(Menu.NONE, R.id.action_show_hide,
				Menu.NONE, stringTable.get(276));
		showHide.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		showHide.setIcon(hidden ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
		new Handler().post(this::bindShowHideLongClick);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_show_hide) {
			// Toggles the container with an animation and swaps the icon to match.
			hidden = !hidden;
			item.setIcon(hidden ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
			animateBarVisibility(activity, container, hidden);
			return true;
		} else if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// The current field text is saved to history on every pause, before super.onPause.
		String query = searchInput.getText().toString();
		RepViewerListActivity.saveSearchHistory(query, savedWords, activity);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// History is reloaded on every resume, so savedWords stays unset until the first resume.
		savedWords = RepViewerListActivity.loadSearchHistory(activity);

		// Restores the collapsed state from preferences and applies it directly, without
		// animation.
		hidden = prefs.getBoolean(MainActivity.getKey(stringTable.get(86)), false);
		if (hidden) container.setVisibility(View.GONE);
		else container.setVisibility(View.VISIBLE);

	}

	/**
	 * Builds the view tree in code. Density-independent sizes are converted as dp * density + 0.5,
	 * truncated to an int: at density 2.0, 10dp becomes 20 pixels (20.5 truncated).
	 */
	protected RelativeLayout buildLayout(Context context, ArrayList<String> stringTable) {
		float scale = context.getResources().getDisplayMetrics().density;
		RelativeLayout relativeLayout0 = new RelativeLayout(context);
		ViewGroup.LayoutParams relativeParams0 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		int pad0 = (int) ((10 * scale) + 0.5f);
		relativeLayout0.setPadding(pad0, pad0, pad0, pad0);
		relativeLayout0.setLayoutParams(relativeParams0);

		adView = new AdView(context);
		LayoutParams relativeParams1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		adView.setId(R.id.mAdView);
		adView.setAdSize(AdSize.BANNER);
		adView.setVisibility(View.GONE);
		relativeLayout0.addView(adView);
		adView.setLayoutParams(relativeParams1);

		RelativeLayout relativeLayout1 = new RelativeLayout(context);
		LayoutParams relativeParams2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The container sits below the banner and starts GONE until the data is ready.
		relativeParams2.addRule(RelativeLayout.BELOW, R.id.mAdView);
		relativeLayout1.setId(R.id.container);
		relativeLayout1.setVisibility(View.GONE);
		relativeLayout0.addView(relativeLayout1);
		relativeLayout1.setLayoutParams(relativeParams2);

		MultiAutoCompleteTextView multiAutoCompleteTextView0 = new AppCompatMultiAutoCompleteTextView(context);
		LayoutParams relativeParams3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		multiAutoCompleteTextView0.setId(R.id.et_search);
		multiAutoCompleteTextView0.setEms(10);
		multiAutoCompleteTextView0.setHint(stringTable.get(63));
		multiAutoCompleteTextView0.setRawInputType(InputType.TYPE_CLASS_TEXT);
		multiAutoCompleteTextView0.setMaxLines(1);
		int pad1 = (int) ((15 * scale) + 0.5f);
		int pad2 = (int) ((40 * scale) + 0.5f);
		// The 40dp end padding keeps the typed text clear of the clear button, which overlays the
		// field's end.
		multiAutoCompleteTextView0.setPadding(pad0, pad1, pad2, pad1);
		relativeLayout1.addView(multiAutoCompleteTextView0);
		multiAutoCompleteTextView0.setLayoutParams(relativeParams3);

		ImageButton imageButton0 = new AppCompatImageButton(context);
		LayoutParams relativeParams4 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageButton0.setId(R.id.ib_clear);
		// Aligning to the field's top and bottom at the parent's end places the button inside the
		// field's row.
		relativeParams4.addRule(RelativeLayout.ALIGN_TOP, R.id.et_search);
		relativeParams4.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.et_search);
		relativeParams4.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
		imageButton0.setBackgroundColor(Color.TRANSPARENT);
		imageButton0.setContentDescription(stringTable.get(64));
		imageButton0.setPadding(pad0, pad0, pad0, pad0);
		imageButton0.setImageResource(R.drawable.ic_history_black_24dp);
		relativeLayout1.addView(imageButton0);
		imageButton0.setLayoutParams(relativeParams4);

		Button button0 = new androidx.appcompat.widget.AppCompatButton(context);
		LayoutParams relativeParams5 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relativeParams5.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		relativeParams5.addRule(RelativeLayout.BELOW, R.id.et_search);
		button0.setText(stringTable.get(65));
		button0.setId(R.id.btn_search);
		// Starts hidden; the counter below is positioned relative to this button's id.
		button0.setVisibility(View.GONE);
		relativeLayout1.addView(button0);
		button0.setLayoutParams(relativeParams5);

		TextView textView0 = new AppCompatTextView(context);
		LayoutParams relativeParams6 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relativeParams6.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		relativeParams6.addRule(RelativeLayout.BELOW, R.id.btn_search);
		textView0.setId(R.id.tv_counter);
		relativeLayout1.addView(textView0);
		textView0.setLayoutParams(relativeParams6);

		ListView listView0 = new ListView(context);
		LayoutParams relativeParams7 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		listView0.setId(R.id.lv_search);
		listView0.setFastScrollEnabled(true);
		listView0.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
		relativeParams7.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
		// The list is a child of the root, not of the container, and is placed below the
		// container.
		relativeParams7.addRule(RelativeLayout.BELOW, R.id.container);
		relativeLayout0.addView(listView0);
		listView0.setLayoutParams(relativeParams7);

		return relativeLayout0;
	}

}
