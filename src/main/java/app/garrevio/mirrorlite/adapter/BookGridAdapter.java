package app.garrevio.mirrorlite.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.model.Book;

import java.util.ArrayList;

// Adapter class for book grid view. It shows book details on the grid.
public class BookGridAdapter extends ArrayAdapter<Book>
{
	private Context context;

  	public BookGridAdapter(Context context, ArrayList<Book> list) {
  		super(context, -1, list);
  		this.context = context;
 	}
  	
  	// Create book details in the grid view
  	public LinearLayout createCellLayout(Context context) {
		// Get the screen's density scale
		final float scale = context.getResources().getDisplayMetrics().density;
	    // The linear layout that the cell is put in
	    LinearLayout ll = new LinearLayout(context);
	    // set the layout params
	    AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
	            AbsListView.LayoutParams.MATCH_PARENT, 
	            AbsListView.LayoutParams.MATCH_PARENT);
	    // Horizontal layout: the colour strip comes first, then the content container takes the
	    // rest of the cell.
	    ll.setOrientation(LinearLayout.HORIZONTAL);

	    ll.setLayoutParams(layoutParams);
	    // Colored strip at the start of the cell
	    RelativeLayout colorStrip = new RelativeLayout(context);
	    // set the layout params
	    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.WRAP_CONTENT,
	            LinearLayout.LayoutParams.MATCH_PARENT);
	    colorStrip.setBackgroundColor(context.getResources().getColor(R.color.colorPrimaryDark));
	    // The strip width is reused as the title's top margin: 20dp is 40px at density 2.0.
	    int blueTagWidth = (int) ((20) * scale + 0.5f);
	    params1.width = blueTagWidth;

	    ll.addView(colorStrip);
	    colorStrip.setLayoutParams(params1);
		// The relative layout where all elements of row are put
		RelativeLayout container = new RelativeLayout(context);
	    // set the layout params
	     LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
	             LinearLayout.LayoutParams.MATCH_PARENT,
	             LinearLayout.LayoutParams.MATCH_PARENT);
	    int dps = 10;
	    int padding_10dp = (int) (dps * scale + 0.5f);
	    container.setPaddingRelative(padding_10dp, padding_10dp, padding_10dp, padding_10dp);

	    // getView finds this container by id to colour it, so the id must stay unique within the
	    // cell.
	    container.setId(R.id.container);
	    ll.addView(container);
	    // apply the layout params

	    container.setLayoutParams(params2);
	    // book title
	    TextView titleView = new TextView(context);
	    RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.WRAP_CONTENT,
	            RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleView.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
		titleView.setTextColor(context.getResources().getColor(R.color.colorTextLarge));
	    // set id
	    titleView.setId(R.id.book_title);
	    // set the layout params
		params3.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		params3.topMargin = blueTagWidth;
		titleView.setTextSize(20);
		// Sets the title width to 40 ems at the current text size.
		titleView.setEms(40);

	    container.addView(titleView);
	    titleView.setLayoutParams(params3);
	    // book author
	    TextView authorView = new TextView(context);
	    RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.WRAP_CONTENT,
	            RelativeLayout.LayoutParams.WRAP_CONTENT);
	    // set the layout params
		params4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		authorView.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
		authorView.setTextColor(context.getResources().getColor(R.color.colorTextLarge));
	    // set id
	    authorView.setId(R.id.book_author);
	    // set the layout params
		params4.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		// The author sits on the container's bottom edge, lifted by 10dp.
		params4.bottomMargin = padding_10dp;
		authorView.setTextSize(12);
		authorView.setTypeface(Typeface.DEFAULT_BOLD);

	    container.addView(authorView);

	    authorView.setLayoutParams(params4);
	    
	    return ll;
	   }

	// This is what gets called every 
	// time ListView requests a row
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
		int columnWidth = ((GridView) parent).getColumnWidth();
        Book bookItem =  getItem(position);

        // Reference to the object inside the row layout.
		LinearLayout ll = createCellLayout(context);
        if (bookItem != null) {
        	// The relative layout where all elements of row are put
    		RelativeLayout container = ll.findViewById(R.id.container);

			TextView tv_title = ll.findViewById(R.id.book_title);
			TextView tv_author = ll.findViewById(R.id.book_author);
			// isExists() must return non-null. Only "1" gives the active blue; any other value
			// gives the inactive shade.
			if (bookItem.isExists().equals("1"))
				container.setBackgroundColor(context.getResources().getColor(R.color.blue));
			else
				container.setBackgroundColor(context.getResources().getColor(R.color.blueInActive));
			tv_title.setText(bookItem.getBookName());
			tv_author.setText(bookItem.getAuthor());
        }
      
        // Replaces the MATCH_PARENT params: the cell is one column wide and 1.4 times as tall, so
        // a 300px column gives a 420px cell. getView also casts parent to GridView, so this
        // adapter only works inside a GridView.
        ll.setLayoutParams(new AbsListView.LayoutParams(columnWidth, (int)(columnWidth * 1.4)));

		return ll;
	}

}
