/*
 * Lists SearchItem results as rows with a chapter name above a book name, both set in bold when
 * the item reports isDone. createItemLayout builds a new RelativeLayout row for each getView call.
 * getView then finds the two text views by id and fills them.
 */
package app.garrevio.mirrorlite.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.model.SearchItem;

import java.util.List;

public class SearchResultAdapter extends ArrayAdapter<SearchItem> {

    private Context context;

    public SearchResultAdapter(List<SearchItem> searchItems, Context context){
        super(context, -1, searchItems);

        this.context = context;
    }

    /**
     * The row is full width and wraps its height, with 10dp padding only above and below and a
     * transparent background. The book view is placed under the chapter view by a BELOW rule that
     * points at tvChapterName, so the chapter view must keep that id.
     */
    private RelativeLayout createItemLayout(Context context){

        float scale = context.getResources().getDisplayMetrics().density;

        RelativeLayout layout = new RelativeLayout(context);


        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        // 10dp in pixels, rounded; at density 3 this is (int)(30 + 0.5) = 30.
        int padding = (int) ((10 * scale) + 0.5f);
        layout.setPaddingRelative(0, padding, 0, padding);
        layout.setBackgroundColor(Color.TRANSPARENT); //transparent background
        layout.setLayoutParams(params);


        //set TextViews

        AppCompatTextView tvChapterName = new AppCompatTextView(context);

        RelativeLayout.LayoutParams chapterParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tvChapterName.setId(R.id.tvChapterName);
        tvChapterName.setTextAppearance(context, android.R.style.TextAppearance_Holo_Medium);

        layout.addView(tvChapterName);
        tvChapterName.setLayoutParams(chapterParams);


        TextView tvBookName = new TextView(context);
        RelativeLayout.LayoutParams bookParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        tvBookName.setId(R.id.tvBookName);
        bookParams.addRule(RelativeLayout.BELOW, R.id.tvChapterName);
        // The book name uses the small Holo text size and the chapter name the medium one.
        tvBookName.setTextAppearance(context, android.R.style.TextAppearance_Holo_Small);


        layout.addView(tvBookName);
        tvBookName.setLayoutParams(bookParams);

        return layout;

    }

    /**
     * Each call builds a new row and never uses convertView; a null item gives a row with empty
     * text.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchItem searchItem = getItem(position);
        RelativeLayout layout;



        layout = createItemLayout(context);
        TextView tvChapterName = layout.findViewById(R.id.tvChapterName);
        TextView tvBookName = layout.findViewById(R.id.tvBookName);

        if(searchItem != null) {
            String chapterName = searchItem.getChapterName();
            String bookName = searchItem.getBookName();

            tvChapterName.setText(chapterName);
            tvBookName.setText(bookName);

            // Both lines take the same weight: bold for done items, normal otherwise. Because the
            // row is new, the normal branch only restates the plain style of the current typeface.
            if(searchItem.isDone()) {
                tvChapterName.setTypeface(tvChapterName.getTypeface(), Typeface.BOLD);
                tvBookName.setTypeface(tvBookName.getTypeface(), Typeface.BOLD);
            }
            else {
                tvChapterName.setTypeface(tvChapterName.getTypeface(), Typeface.NORMAL);
                tvBookName.setTypeface(tvBookName.getTypeface(), Typeface.NORMAL);
            }
        }

        return layout;
    }
}
