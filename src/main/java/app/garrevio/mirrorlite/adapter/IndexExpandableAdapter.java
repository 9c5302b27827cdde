/*
 * Feeds an ExpandableListView of group names, each with a list of child strings looked up by the
 * group's name. When a word index is given, each group title and child text is split at the
 * delimiter characters from the strings list. Each word becomes a clickable span, green when the
 * word is in the index. A tap on a span calls the activity's onWordClick with the group position
 * and the caret position. Groups open and close from the arrow icon, or from a tap on the title
 * when no text is selected. The icon is swapped before the list expands or collapses.
 */
package app.garrevio.mirrorlite.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.activity.BookViewerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IndexExpandableAdapter extends BaseExpandableListAdapter {
    private Activity activity;
    private ExpandableListView listView;
    private List<String> groupNames;
    /**
     * Keyed by the exact text in groupNames; a group name with no entry here makes getChild and
     * getChildrenCount throw NullPointerException.
     */
    private HashMap<String, List<String>> childrenByGroup;
    /**
     * Two-level word index: the outer key is the first two lowercase letters, and the inner map
     * holds the full lowercase words. It may be null, which turns off span building.
     */
    private HashMap<String, HashMap<String, String>> index;
    private OnWordClickListener listener;
    private boolean initiallyExpanded;
    private ArrayList<String> strings;
    public interface OnWordClickListener {
        void onWordClick(int position, int column, String word);
    }
    private static class GroupHolder {
        EditText titleView;
        ImageView indicator;
    }

    public IndexExpandableAdapter(ExpandableListView listView, List<String> groupNames, HashMap<String, List<String>> childrenByGroup, BookViewerActivity activity, HashMap<String, HashMap<String, String>> index, boolean initiallyExpanded, ArrayList<String> strings) {
        this.groupNames = groupNames;
        this.childrenByGroup = childrenByGroup;
        this.activity = activity;
        this.listView = listView;
        // The constructor takes a BookViewerActivity, so it compiles only because that activity
        // implements OnWordClickListener.
        this.listener = activity;
        this.index = index;
        this.initiallyExpanded = initiallyExpanded;
        this.strings = strings;
    }

    /**
     * A click reports the caret position in the tapped EditText as the column.
     */
    private ClickableSpan createHighlightSpan(final int groupPosition, final String word, final int color) {
        return new ClickableSpan()
        {
            @Override
            public void onClick(View widget) {
                // The cast holds only because both list_item and list_group use EditText for their
                // text, and these spans are only attached there.
                EditText tv = (EditText) widget;

                // TextView returns -1 when there is no selection, so the listener can receive -1
                // as the column.
                int pos = tv.getSelectionStart();
                listener.onWordClick(groupPosition, pos, word);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(color);
                // Keeps the colour chosen for this word and drops the link underline.
                ds.setUnderlineText(false);
            }
        };
    }

    /**
     * Lowercases the word and takes its first two characters as the bucket key, then checks the
     * whole word inside that bucket. For example, "Head" becomes bucket "he" and key "head". Words
     * under two characters are never indexed.
     */
    private boolean isIndexed(HashMap<String, HashMap<String, String>> indexedWords, String word) {
        String wordLocal = word.toLowerCase();
        if (wordLocal.length() >= 2)
        {
            HashMap<String, String> elements = indexedWords.get(wordLocal.substring(0, 2));
            if (elements != null)
                return elements.containsKey(wordLocal);
        }
        return false;
    }

    // Handle group event
    private void toggleGroup(int groupPosition, GroupHolder holder, View view) {
        boolean isExpanded = listView.isGroupExpanded(groupPosition);
        ImageView indicator = holder.indicator;
        if (isExpanded) {
            indicator.setImageResource(R.drawable.ic_arrow_forward_black_24dp);
            listView.collapseGroup(groupPosition);
        }
        else {
            indicator.setImageResource(R.drawable.ic_arrow_downward_black_24dp);
            listView.expandGroup(groupPosition, true);
        }
    }

    /**
     * Both selection ends at -1 means the tap did not select text, so only then does the group
     * toggle.
     */
    private void onGroupTitleClick(GroupHolder holder, int groupPosition, View view) {
        // No selection, it must be a click/tap
        if((holder.titleView.getSelectionStart() == -1) && (holder.titleView.getSelectionEnd() == -1)) {
            boolean isExpanded = listView.isGroupExpanded(groupPosition);
            ImageView indicator = holder.indicator;
            if (isExpanded) {
                indicator.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_forward_black_24dp));
                listView.collapseGroup(groupPosition);
            }
            else {
                indicator.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_downward_black_24dp));
                listView.expandGroup(groupPosition, true);
            }
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children are found by group name, not by position, so groupNames and childrenByGroup
        // must agree.
        return this.childrenByGroup.get
                (this.groupNames.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {


        final String childText = (String) getChild(groupPosition, childPosition);

        // Child views are recycled without a holder, so the EditText is looked up again on each
        // bind.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item, null);
        }

        EditText txtListChild = convertView
                .findViewById(R.id.lblListItem);
        // Turns the EditText into read-only display that cannot take focus or keys. Taps on words
        // still work through LinkMovementMethod, set below.
        txtListChild.setClickable(false);
        txtListChild.setCursorVisible(false);
        txtListChild.setFocusable(false);
        txtListChild.setFocusableInTouchMode(false);
        txtListChild.setKeyListener(null);
        // if the text holds the search text then emphasize them
        if (index != null)
        {
            txtListChild.setMovementMethod(LinkMovementMethod.getInstance());
            // The SPANNABLE buffer type makes getText return a Spannable, so the cast on the next
            // line succeeds.
            txtListChild.setText(childText, TextView.BufferType.SPANNABLE);
            Spannable s = (Spannable) txtListChild.getText();
            int start = 0, end;
            String delimiters = strings.get(534);
            // Walks the text one character at a time and spans the word between the last delimiter
            // and this one. For example, in a five-character text with a delimiter at index 2, the
            // first word spans [0,2) and start moves to 3. At end 4 the last-word branch spans
            // [3,5). Adjacent delimiters give empty words, which get no span, and empty text gets
            // no spans at all.
            for (end = 0; end < childText.length(); end++) {
                if (delimiters.contains(String.valueOf(childText.charAt(end)))) {
                    String subString = childText.substring(start, end);
                    if (subString.length() > 0)
                        s.setSpan(createHighlightSpan(groupPosition, subString, isIndexed(index, subString) ?
                                activity.getResources().getColor(R.color.holo_green_dark) :
                                activity.getResources().getColor(R.color.colorTextSmall)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Skips past the delimiter, so the next word begins after it.
                    start = end+1;
                }
                // the last word has no delimiter after it
                if (end == childText.length()-1 && start <= end)
                {
                    // From start to the end of the text becomes one span; with no delimiter at
                    // all, that is the whole text.
                    String lastWord = childText.substring(start);
                    s.setSpan(createHighlightSpan(groupPosition, lastWord, isIndexed(index, lastWord) ?
                            activity.getResources().getColor(R.color.holo_green_dark) :
                            activity.getResources().getColor(R.color.colorTextSmall)), start, end+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        else
            txtListChild.setText(childText);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.childrenByGroup.get(this.groupNames.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groupNames.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groupNames.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {

        // The suffix from strings entry 170 is part of the text that gets split and indexed.
        String groupText = getGroup(groupPosition) + strings.get(170);

        GroupHolder holder;
        if (convertView == null) {
            holder = new GroupHolder();
            LayoutInflater layoutInflater = (LayoutInflater) this.activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_group, null);
            holder.indicator = convertView.findViewById(R.id.iv_next);
            holder.titleView = convertView
                    .findViewById(R.id.lblListHeader);
            // The holder rides on the view's tag, so recycled group views skip the findViewById
            // calls.
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        holder.titleView.setClickable(false);
        holder.titleView.setCursorVisible(false);
        holder.titleView.setFocusable(false);
        holder.titleView.setFocusableInTouchMode(false);
        holder.titleView.setKeyListener(null);

        if (getChildrenCount(groupPosition) > 0)
            holder.indicator.setVisibility(View.VISIBLE);
        else
            holder.indicator.setVisibility(View.GONE);

        // Listeners are set again on every bind because a recycled view may now show a different
        // group; stale lambdas would toggle the old position.
        holder.indicator.setOnClickListener(v -> toggleGroup(groupPosition, holder, v));

        // Plain text is set first, and it is replaced by a spannable copy only when an index
        // exists.
        holder.titleView.setText(groupText);

        holder.titleView.setOnClickListener(v -> onGroupTitleClick(holder, groupPosition, v));
        if (index != null)
        {
            holder.titleView.setMovementMethod(LinkMovementMethod.getInstance());
            holder.titleView.setText(groupText, TextView.BufferType.SPANNABLE);
            Spannable s = (Spannable) holder.titleView.getText();
            int start = 0, end;
            String delimiters = strings.get(534);
            // Same word splitting as in getChildView, with the large-text colour for words not in
            // the index.
            for (end = 0; end < groupText.length(); end++) {
                if (delimiters.contains(String.valueOf(groupText.charAt(end)))) {
                    String subString = groupText.substring(start, end);
                    if (subString.length() > 0)
                        s.setSpan(createHighlightSpan(groupPosition, subString, isIndexed(index, subString) ?
                                activity.getResources().getColor(R.color.holo_green_dark) :
                                activity.getResources().getColor(R.color.colorTextLarge)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    start = end+1;
                }
                // in case the text holds no delimiter at all
                if (end == groupText.length()-1 && start == 0)
                {
                    // Fires only while start is still 0, that is, when no delimiter has appeared
                    // in the whole text. Then the full group text, suffix included, is one span.
                    // Text after the last delimiter gets no span in this loop.
                    s.setSpan(createHighlightSpan(groupPosition, groupText, isIndexed(index, groupText) ?
                            activity.getResources().getColor(R.color.holo_green_dark) :
                            activity.getResources().getColor(R.color.colorTextLarge)), start, end+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        // With this flag set, every bind shows the downward arrow. Otherwise the image stays as
        // the layout or the last toggle on this view left it.
        if (initiallyExpanded)
            holder.indicator.setImageResource(R.drawable.ic_arrow_downward_black_24dp);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which change when the data changes, so they are reported as not
        // stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
