/*
 * Shows a searchable grid of entries from a repertory chosen by intent extras: it reads the
 * entries from zipped assets on a background thread, then builds and filters the grid on the UI
 * thread. onCreate sets the locale, builds the whole layout in code, starts the banner ad and
 * launches loadData, which fills titles, details and, for one repType, items before posting
 * initViews. initViews wires the search field, buttons and grid, and applyFilter rebuilds the
 * filtered list and a fresh adapter on every text change. Tapping an entry maps it back to indexes
 * in the full lists and opens a viewer activity. Search history is loaded in onResume and saved on
 * pause and on clear.
 */
package app.garrevio.mirrorlite.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.adapter.TextGridAdapter;
import app.garrevio.mirrorlite.adapter.TitleDetailAdapter;
import app.garrevio.mirrorlite.model.TopicDetail;
import app.garrevio.mirrorlite.storage.AssetLoader;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RepItemsActivity extends BaseActivity
{
    /**
     * Created in buildLayout, so it is null until that runs; onCreate depends on that order.
     */
    private AdView adView;
    /**
     * True when the search container is collapsed; initViews reads it from prefs and the show/hide
     * menu item flips it.
     */
    boolean isHidden;

    GridView gridView;
    Button searchButton;
    ImageButton clearButton;
    RelativeLayout container;
    /**
     * titles and details are read from the same archive with different column choices, so entry j
     * of one matches entry j of the other. filteredTitles is what the grid shows, so grid
     * positions index into it, not into titles.
     */
    ArrayList<String> titles, details, filteredTitles;
    MultiAutoCompleteTextView searchField;
    TextView counterView;
    /**
     * Selects the asset folder and the display mode; the value equal to stringTable entry 201
     * switches to the TopicDetail mode that uses items and filteredItems.
     */
    String repType;
    ArrayList<TopicDetail> items, filteredItems;
    /**
     * Loaded in onResume and written back through RepViewerListActivity on pause and when the
     * field is cleared.
     */
    private ArrayList<String> searchHistory;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item = menu.add(Menu.NONE, R.id.action_show_hide, Menu.NONE, stringTable.get(276));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(isHidden ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
        // Posted so it runs after the menu item's view has been created; until then findViewById
        // returns null, which attachLongClickListener tolerates by doing nothing.
        new Handler().post(this::attachLongClickListener);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_show_hide)
        {
            // The icon is swapped before the animation so the arrow always shows the new state.
            isHidden = !isHidden;
            item.setIcon(isHidden ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
            animateBarVisibility(activity, container, isHidden);
            return true;
        }
        else if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean onShowHideLongClick(View view)
    {
        // Shows the item's label as a toast; returning true consumes the long press so no click
        // follows.
        Toast.makeText(activity, stringTable.get(276), Toast.LENGTH_SHORT).show();
        return true;
    }

    private void attachLongClickListener()
    {
        View view = findViewById(R.id.action_show_hide);
        if (view != null)
        {
            view.setOnLongClickListener(this::onShowHideLongClick);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The default locale and resource configuration are set before any views or strings are
        // built, so later formatting follows langCode.
        Locale myLocale = new Locale(langCode);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        // Extras supply the title and repType; without extras the activity falls back to the
        // entry-201 mode.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            setTitle(extras.getString(stringTable.get(40)));
            repType = extras.getString(stringTable.get(38));
        }
        else
        {
            repType = stringTable.get(201);

        }
        // buildLayout must run before the ad setup below because it creates adView, and after
        // repType is set because it picks the grid's column count from it.
        RelativeLayout layout = buildLayout(activity);
        contentFrame.addView(layout);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdUnitId(stringTable.get(639));
        adView.loadAd(adRequest);
        // buildLayout leaves the banner GONE, so it takes no space unless an ad actually loads.
        adView.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        // Asset unzipping runs off the UI thread; the views are only bound later, in initViews.
        new Thread(this::loadData).start();
    }

    private void loadData()
    {
        // items are built only for the entry-201 type. titles use the user's language, while
        // details always pass entry 49, which in readZipLines selects column 0 unless dualLang is
        // set.
        if (repType != null)
        {
            if (repType.equals(stringTable.get(201)))
            {
                items = buildItems(langCode);
            }

            titles = readZipLines(activity, repType, langCode, dualLang);
            details = readZipLines(activity, repType, stringTable.get(49), dualLang);
        }

        // View work must happen on the UI thread, so initViews is posted there once all lists are
        // filled.
        runOnUiThread(this::initViews);
    }

    // Unpacks the repertory's zip archive and collects one column of each line, or both when dualLang is set
    public static ArrayList<String> readZipLines(Activity activity, String repType, String langCode, boolean dualLang)
    {
        final ArrayList<String> lines = new ArrayList<>();
        byte[] zipBytes = AssetLoader.readBytes(activity, repType + File.separator + repType + stringTable.get(379) + stringTable.get(48), stringTable);

        ZipEntry ze;
        BufferedReader reader;
        String line;
        String[] columns;
        if (zipBytes != null)
        {
            ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipBytes));
            try
            {
                while ((ze = zis.getNextEntry()) != null)
                {
                    if (!ze.isDirectory())
                    {
                        // The reader wraps the zip stream itself, so readLine returns null at the
                        // end of the current entry and getNextEntry can move on to the next one.
                        reader = new BufferedReader(new InputStreamReader(zis, StandardCharsets.UTF_8));
                        if (dualLang)
                        {
                            while ((line = reader.readLine()) != null)
                            {
                                // In dual mode, each column is split again on entry 516 and must
                                // yield two parts. If column 0 gives A and B and column 1 gives C
                                // and D, the result is A, separator, C, separator, "(", B; D is
                                // dropped.
                                columns = line.split(stringTable.get(57));
                                String[] firstColumn = columns[0].split(stringTable.get(516));
                                String[] secondColumn = columns[1].split(stringTable.get(516));
                                String combined = firstColumn[0] + stringTable.get(367) + secondColumn[0] + stringTable.get(367) + "(" + firstColumn[1];
                                lines.add(combined);
                            }
                        } else if (langCode.equals(stringTable.get(49)))
                        {
                            while ((line = reader.readLine()) != null)
                            {
                                columns = line.split(stringTable.get(57));
                                lines.add(columns[0]);
                            }
                        } else
                        {
                            while ((line = reader.readLine()) != null)
                            {
                                columns = line.split(stringTable.get(57));
                                lines.add(columns[1]);
                            }
                        }
                    }
                }
                zis.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return lines;
    }

    /**
     * Reads the topic asset named by entries 313 and 48. Each line splits on entry 57 into at
     * least four fields, and field 2 is always the third constructor argument. In dual mode the
     * first two arguments join fields 0 with 1 and 2 with 3; otherwise they are fields 0 and 2 for
     * language entry 49, or fields 1 and 3 for any other language. If the asset cannot be read,
     * the list is empty.
     */
    private ArrayList<TopicDetail> buildItems(String langCode)
    {
        ArrayList<TopicDetail> topics = new ArrayList<>();
        ArrayList<String> lines = AssetLoader.readLines(activity, stringTable.get(313) + stringTable.get(48)
                , stringTable);
        if (lines != null)
        {
            if (dualLang)
            {
                for (String item : lines)
                {
                    String[] fields = item.split(stringTable.get(57));
                    topics.add(new TopicDetail(fields[0] + stringTable.get(367) + fields[1]
                            , fields[2] + stringTable.get(367) + fields[3], fields[2]));
                }
            } else if (langCode.equals(stringTable.get(49)))
            {
                for (String item : lines)
                {
                    String[] fields = item.split(stringTable.get(57));
                    topics.add(new TopicDetail(fields[0], fields[2], fields[2]));
                }
            } else
            {
                for (String item : lines)
                {
                    String[] fields = item.split(stringTable.get(57));
                    topics.add(new TopicDetail(fields[1], fields[3], fields[2]));
                }
            }
        }
        return topics;
    }

    private void initViews()
    {
        container = findViewById(R.id.container);
        searchField = findViewById(R.id.et_search);
        clearButton = findViewById(R.id.ib_clear);
        counterView = findViewById(R.id.tv_counter);
        searchButton = findViewById(R.id.btn_search);
        gridView = findViewById(R.id.mainGrid);

        // Suggestions are the distinct words of whichever list this mode shows, so autocomplete
        // only offers words that can match.
        String[] suggestions = repType.equals(stringTable.get(201)) ? collectItemWords(items) : collectWords(titles);
        RepViewerListActivity.setSearchSuggestions(searchField, suggestions, activity);

        // Run once before any typing so the grid starts with every entry and the counter shows the
        // full total.
        applyFilter();

        clearButton.setOnClickListener(this::onClearClick);
        searchButton.setOnClickListener(this::onSearchClick);
        searchField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The same button acts as clear while there is text and as history when the field
                // is empty, and onClearClick branches on that same condition.
                if (searchField.getText().toString().length() > 0)
                {
                    clearButton.setImageResource(R.drawable.ic_clear_black_24dp);
                } else
                {
                    clearButton.setImageResource(R.drawable.ic_history_black_24dp);
                }
                // Filtering happens on every keystroke, which is why the search button can stay
                // hidden.
                applyFilter();
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
            }
        });

        gridView.setOnItemClickListener(this::onItemClick);

        isHidden = prefs.getBoolean(MainActivity.getKey(stringTable.get(86)), false);
        // The menu may already be built with the default icon, so it is rebuilt for this state.
        invalidateOptionsMenu();
        if (isHidden)
        {
            container.setVisibility(View.GONE);
        } else
        {
            container.setVisibility(View.VISIBLE);
        }

        // Hidden only here, after the lists are loaded and the grid is bound.
        progressBar.setVisibility(View.GONE);
    }

    private void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        // Only the repType "boer" opens a viewer; any other type only shows a toast.
        if (repType.equals("boer"))
        {
            Intent intent;

            // A viewType of 1 or 2 opens the parent viewer, and any other value opens the list
            // viewer.
            if (viewType == 1 || viewType == 2)
            {
                intent = new Intent(activity, RepViewerParentActivity.class);
            } else
            {
                intent = new Intent(activity, RepViewerListActivity.class);
            }

            if (!repType.equals(stringTable.get(201)))
            {
                // filteredTitles is sorted and filtered, so the position is mapped back by the
                // first equal string in titles. With duplicate titles, the first index always
                // wins.
                String option = filteredTitles.get(position);
                for (int j = 0; j < titles.size(); j++)
                {
                    if (option.equals(titles.get(j)))
                    {
                        intent.putExtra(stringTable.get(41), j);
                        intent.putExtra(stringTable.get(40), option);
                        // Passes only the part of the matching detail before the first entry-516
                        // split.
                        intent.putExtra(stringTable.get(51), details.get(j)
                                                                    .split(stringTable.get(516))[0]);
                        break;
                    }
                }
            } else
            {
                TopicDetail option = filteredItems.get(position);
                String title = option.getTitle();
                intent.putExtra(stringTable.get(40), title);

                ArrayList<String> matchedDetails = new ArrayList<>();
                Map<String, String> detailToIndexMap = new HashMap<>();
                // Keywords are separated by " | ". A detail matches when its first line (dual
                // mode) or its text before " (" equals any one keyword.
                final String[] keyWords = option.getKeyWords().split(" \\| ");

                for (int i = 0; i < details.size(); i++)
                {
                    final String detail = details.get(i);
                    boolean isMatch = false;
                    for (String keyWord : keyWords)
                    {
                        String filterCriteria = dualLang ? detail.split("\n")[0] : detail.split(" \\(")[0];
                        if (filterCriteria.equals(keyWord))
                        {
                            isMatch = true;
                            break;
                        }
                    }

                    if (isMatch)
                    {
                        matchedDetails.add(detail);
                        // The index is stored as a string keyed by detail text; identical detail
                        // texts map to the last index seen.
                        detailToIndexMap.put(detail, String.valueOf(i));
                    }
                }

                // Order matches by the digits they contain, highest first
                Collections.sort(matchedDetails, new Comparator<String>()
                {
                    @Override
                    public int compare(String s1, String s2)
                    {
                        // Digits are concatenated, not parsed separately: "Item 12 (3)" gives 123
                        // and "Item 4 (10)" gives 410, so after the reversal below the second
                        // comes first. Text without digits counts as 0.
                        int num1 = extractNumber(s1);
                        int num2 = extractNumber(s2);
                        return num1 - num2;
                    }

                    private int extractNumber(String str)
                    {
                        String numStr = str.replaceAll("\\D", "");
                        return numStr.isEmpty() ? 0 : Integer.parseInt(numStr);
                    }
                });

                // Sorting ascending and then reversing gives descending order and also reverses
                // the order of ties.
                Collections.reverse(matchedDetails);

                StringBuilder indexBuilder = new StringBuilder();
                for (String matchedDetail : matchedDetails)
                {
                    String index = detailToIndexMap.get(matchedDetail);
                    if (index != null)
                    {
                        // Each index is followed by the entry-0 separator, so the extra string
                        // ends with a trailing separator.
                        indexBuilder.append(index)
                                .append(stringTable.get(0));
                    }
                }
                // Unlike the other branch, this puts the index extra as a string list rather than
                // an int.
                intent.putExtra(stringTable.get(41), indexBuilder.toString());
            }
            intent.putExtra(stringTable.get(38), repType);

            startWithAd(activity, intent);
        } else
        {
            showToast(activity, stringTable);
        }
    }

    private void onSearchClick(View view)
    {
        applyFilter();
    }

    private void onClearClick(View view)
    {
        // Non-empty text is saved to history before it is replaced by entry 366; an empty field
        // opens the history dialog instead.
        final String searchString = searchField.getText().toString();
        if (searchString.length() > 0)
        {
            RepViewerListActivity.saveSearchHistory(searchString, searchHistory, activity);
            searchField.setText(stringTable.get(366));
        } else
        {
            RepViewerListActivity.showSearchHistoryDialog(activity, searchField, searchHistory);
        }
    }

    public static String[] collectWords(ArrayList<String> lines)
    {
        // The set removes repeated words across lines, and the array order follows HashSet
        // iteration, not the input order.
        Set<String> set = new HashSet<>();
        for (String line : lines)
        {
            set.addAll(BookViewerActivity.splitWords(line));
        }
        return set.toArray(new String[0]);
    }

    public static String[] collectItemWords(ArrayList<TopicDetail> topics)
    {
        Set<String> set = new HashSet<>();
        for (TopicDetail topic : topics)
        {
            set.addAll(BookViewerActivity.splitWords(topic.getTitle()));
            set.addAll(BookViewerActivity.splitWords(topic.getDetails()));
        }
        return set.toArray(new String[0]);
    }

    private void applyFilter()
    {
        // Trimmed and lowercased once, while each candidate is lowercased per comparison, so
        // matching ignores case.
        String filterText = searchField.getText()
                .toString()
                .trim()
                .toLowerCase();

        ArrayAdapter<?> adapter;
        if (repType.equals(stringTable.get(201)))
        {
            filteredItems = new ArrayList<>();
            // Text equal to entry 366 means no filter, and every entry is shown.
            if (!filterText.equals(stringTable.get(366)))
            {
                // Keywords come from splitting on entry 368. An item is kept only if every keyword
                // occurs in its title or its details, so any keyword absent from both rejects it.
                String[] keywords = filterText.split(stringTable.get(368));
                for (TopicDetail item : items)
                {
                    boolean matchesAllKeywords = true;

                    for (String keyword : keywords)
                    {
                        if (!item.getTitle()
                                .toLowerCase()
                                .contains(keyword) &&
                                !item.getDetails()
                                        .toLowerCase()
                                        .contains(keyword))
                        {
                            matchesAllKeywords = false;
                        }
                    }
                    if (matchesAllKeywords)
                    {
                        filteredItems.add(item);
                    }
                }
            } else
            {
                filteredItems.addAll(items);
            }

            counterView.setText(String.format(stringTable.get(61), stringTable.get(60), filteredItems.size()));
            adapter = new TitleDetailAdapter(filteredItems, activity);
        } else
        {
            filteredTitles = new ArrayList<>();
            if (!filterText.equals(stringTable.get(366)))
            {
                String[] keywords = filterText.split(stringTable.get(368));
                for (String title : titles)
                {
                    boolean matchesAllKeywords = true;

                    for (String keyword : keywords)
                    {
                        if (!title.toLowerCase()
                                .contains(keyword))
                        {
                            matchesAllKeywords = false;
                        }
                    }
                    if (matchesAllKeywords)
                    {
                        filteredTitles.add(title);
                    }
                }
            }
            else
            {
                filteredTitles.addAll(titles);
            }

            // Sorting here makes grid order differ from titles order, which is why onItemClick
            // looks titles up by string.
            Collections.sort(filteredTitles);
            counterView.setText(String.format(stringTable.get(61), stringTable.get(60), filteredTitles.size()));
            adapter = new TextGridAdapter(filteredTitles, activity);
        }
        // A new adapter is built on each call, so the grid always reflects the latest filtered
        // list.
        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    RelativeLayout buildLayout(Context ctx)
    {
        // Sizes are in dp; density * dp + 0.5 rounds to the nearest pixel, e.g., density 2.75 with
        // 10 dp gives 28 px.
        float density = ctx.getResources()
                .getDisplayMetrics().density;

        RelativeLayout root = new RelativeLayout(ctx);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        adView = new AdView(ctx);
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Ids are required because the RelativeLayout rules below and initViews both find these
        // views by id.
        adView.setId(R.id.mAdView);
        adView.setAdSize(AdSize.BANNER);
        adView.setVisibility(View.GONE);

        root.addView(adView);
        adView.setLayoutParams(adParams);

        RelativeLayout searchContainer = new RelativeLayout(ctx);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        containerParams.addRule(RelativeLayout.BELOW, R.id.mAdView);

        searchContainer.setId(R.id.container);
        // Starts GONE; initViews sets the real visibility from the saved preference.
        searchContainer.setVisibility(View.GONE);

        root.addView(searchContainer);
        searchContainer.setLayoutParams(containerParams);

        MultiAutoCompleteTextView searchEdit = new AppCompatMultiAutoCompleteTextView(ctx);
        RelativeLayout.LayoutParams searchParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        searchEdit.setId(R.id.et_search);
        searchEdit.setEms(10);
        searchEdit.setHint(stringTable.get(63));
        searchEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);
        searchEdit.setMaxLines(1);
        // The 40 dp end padding keeps the text from running under the clear button, which is
        // aligned to the parent end over the same vertical span.
        searchEdit.setPadding((int) (density * 10.0f + 0.5f), (int) (density * 15.0f + 0.5f), (int) (density * 40.0f + 0.5f), (int) (density * 15.0f + 0.5f));

        searchContainer.addView(searchEdit);
        searchEdit.setLayoutParams(searchParams);

        AppCompatImageButton clearImage = new AppCompatImageButton(ctx);
        RelativeLayout.LayoutParams clearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        clearImage.setId(R.id.ib_clear);

        clearParams.addRule(RelativeLayout.ALIGN_TOP, R.id.et_search);
        clearParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.et_search);
        clearParams.addRule(RelativeLayout.ALIGN_PARENT_END);

        clearImage.setBackgroundColor(Color.TRANSPARENT);
        clearImage.setContentDescription(stringTable.get(64));
        clearImage.setPadding((int) (density * 10.0f + 0.5f), (int) (density * 10.0f + 0.5f), (int) (density * 10.0f + 0.5f), (int) (density * 10.0f + 0.5f));
        clearImage.setImageResource(R.drawable.ic_history_black_24dp);

        searchContainer.addView(clearImage);
        clearImage.setLayoutParams(clearParams);

        Button searchBtn = new AppCompatButton(ctx);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttonParams.addRule(RelativeLayout.BELOW, R.id.et_search);

        searchBtn.setText(stringTable.get(65));
        searchBtn.setId(R.id.btn_search);
        // Kept GONE since filtering already runs as the user types.
        searchBtn.setVisibility(View.GONE);

        searchContainer.addView(searchBtn);
        searchBtn.setLayoutParams(buttonParams);

        TextView counterText = new AppCompatTextView(ctx);
        RelativeLayout.LayoutParams counterParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        counterParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        counterParams.addRule(RelativeLayout.BELOW, R.id.btn_search);

        counterText.setId(R.id.tv_counter);

        searchContainer.addView(counterText);
        counterText.setLayoutParams(counterParams);

        GridView grid = new GridView(ctx);
        RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        grid.setId(R.id.mainGrid);
        grid.setFastScrollEnabled(true);
        grid.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

        // Placed below the search container, so collapsing the container lets the grid fill the
        // space.
        gridParams.addRule(RelativeLayout.BELOW, R.id.container);

        gridParams.setMargins((int) (density * 10.0f + 0.5f), (int) (density * 10.0f + 0.5f), (int) (density * 10.0f + 0.5f), (int) (density * 10.0f + 0.5f));
        grid.setGravity(Gravity.CENTER);

        grid.setHorizontalSpacing((int) (density * 10 + 0.5f));

        // The TopicDetail mode uses one wide column; the title mode uses two.
        if (repType.equals(stringTable.get(201)))
        {
            grid.setNumColumns(1);
        } else
        {
            grid.setNumColumns(2);
        }

        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setVerticalSpacing((int) (density * 10 + 0.5f));
        root.addView(grid);
        grid.setLayoutParams(gridParams);
        return root;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // searchField is null until initViews runs, so pausing while loadData is still working
        // saves nothing.
        if (searchField != null)
        {
            final String searchString = searchField.getText().toString();
            RepViewerListActivity.saveSearchHistory(searchString, searchHistory, activity);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloaded on every resume, so history saved by other screens is picked up before the next
        // save or clear.
        searchHistory = RepViewerListActivity.loadSearchHistory(activity);
    }
}
