/*
 * Builds one list row per Chapter in the chapter list: a title text on the start side and a label
 * on the end side, both made in code rather than inflated. getView makes a fresh row from
 * createRow on every call and never reuses convertView. It then styles the row from the chapter. A
 * chapter with content gets a yellow title background and shows the label. A title that starts
 * with certain entries of the shared strings list loses a few leading characters and gets a colour
 * or a highlight.
 */
package app.garrevio.mirrorlite.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.model.Chapter;

import java.util.ArrayList;
import java.util.List;

public class ContentAdapter extends ArrayAdapter<Chapter> {
	private Context context;
	/**
	 * Shared lookup list of display and marker text, read by fixed index; it must have more than
	 * 196 entries or createRow throws.
	 */
	private ArrayList<String> strings;
	
	public ContentAdapter(List<Chapter> list, Context context, ArrayList<String> strings) {
		super(context, -1, list);
		this.context = context;
	    this.strings = strings;
	}
	
	/**
	 * Content view is laid out START_OF the label, so the label is added first and given its id
	 * before the rule that refers to it.
	 */
	private RelativeLayout createRow(Context context, ArrayList<String> strings) {
		// Get the screen's density scale
		final float scale = context.getResources().getDisplayMetrics().density;
	    // The relative layout that the row is put in
	    RelativeLayout rl_row = new RelativeLayout(context);
	    // set the layout params
	    AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
	            AbsListView.LayoutParams.MATCH_PARENT,
	            AbsListView.LayoutParams.WRAP_CONTENT);

	    rl_row.setBackgroundColor(Color.TRANSPARENT);
	    rl_row.setLayoutParams(layoutParams);

	    TextView tv_next = new TextView(context);
	    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.WRAP_CONTENT,
	            RelativeLayout.LayoutParams.WRAP_CONTENT);
	    // set id
	     tv_next.setId(R.id.tvnext);
	     // set the layout params
		 params2.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
	     params2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
	     int dps = 10;
	     // Rounds dp to pixels; at density 2.0 this gives (int)(20 + 0.5) = 20 px.
	     int padding_10dp = (int) (dps * scale + 0.5f);
	     // next padding
	     tv_next.setPaddingRelative(0, padding_10dp, 0, padding_10dp);
	     tv_next.setText(strings.get(196));
	     tv_next.setTextAppearance(context, android.R.style.TextAppearance_Holo_Medium);

	     rl_row.addView(tv_next);
	     // apply the layout params
	     tv_next.setLayoutParams(params2);

	    TextView tv_content = new TextView(context);
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.MATCH_PARENT,
	            RelativeLayout.LayoutParams.WRAP_CONTENT);
	    // set id
	     tv_content.setId(R.id.tvcontent);
	     // set the layout params
	     params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
	     params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
	     // Stops the content text from running under the label on the end side.
	     params.addRule(RelativeLayout.START_OF, R.id.tvnext);
	     tv_content.setPaddingRelative(padding_10dp, padding_10dp, 0, padding_10dp);
	     tv_content.setTextAppearance(context, android.R.style.TextAppearance_Holo_Medium);

	     rl_row.addView(tv_content);
	     // apply the layout params
	     tv_content.setLayoutParams(params);

	    return rl_row;
	   }
	
	// This is what gets called every 
		// time ListView requests a row
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 // Get the data item for this position
			Chapter chapter =  getItem(position);

	        // Reference to the objects.
			RelativeLayout rl_row = createRow(context, strings);
			// Found by the ids set in createRow, so these lookups never return null for a row
			// built there.
			TextView tv_contentView = rl_row.findViewById(R.id.tvcontent);
			TextView tv_nextView = rl_row.findViewById(R.id.tvnext);

	        // A null chapter leaves the row blank, with the label still visible.
	        if (chapter != null) {
				String title = chapter.getTitle();
	        	// Build the row
	        	if (chapter.getContent() == null) {
					tv_contentView.setBackgroundColor(Color.TRANSPARENT);
					tv_nextView.setVisibility(View.GONE);
				}
	        	else {
	        		tv_contentView.setBackgroundColor(context.getResources().getColor(R.color.yellow));
					tv_nextView.setVisibility(View.VISIBLE);
				}
				// The sub-prefixes are tried in the order 193, 194, 195, and the first match wins,
				// so a title matching an earlier entry never reaches a later test.
				if (title.startsWith(strings.get(192))){
					if (title.startsWith(strings.get(193))) // Green chapter
					{
						// Drops the first four characters; a title shorter than the dropped count
						// throws StringIndexOutOfBoundsException.
						title = title.substring(4);
						tv_contentView.setTextColor(context.getResources().getColor(R.color.green));
					}
					else if (title.startsWith(strings.get(194))) // Red chapter
					{
						title = title.substring(3);
						tv_contentView.setTextColor(context.getResources().getColor(R.color.red));
					}
					else if (title.startsWith(strings.get(195))) // Blue chapter
					{
						title = title.substring(2);
						tv_contentView.setTextColor(context.getResources().getColor(R.color.blue));
					}
					else {
						title = title.substring(1);
						// This background replaces the yellow set above for chapters with content.
						// The text keeps its default colour, since no text colour is set on this
						// branch.
						tv_contentView.setBackgroundColor(context.getResources().getColor(R.color.colorHighlight));
					}
				}
				else
					tv_contentView.setTextColor(context.getResources().getColor(R.color.colorTextSmall));
	            tv_contentView.setText(title);
	        }
	       
	        return rl_row;
		}

}
