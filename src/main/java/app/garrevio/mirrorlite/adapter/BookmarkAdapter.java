/*
 * Shows each Bookmark as one line of text in a list. getView takes the item at the position,
 * builds a fresh row with buildItemView and fills the row's single TextView with a label. The
 * label joins the bookmark's book name, chapter name and line number with pieces read at fixed
 * indexes from the string list given to the constructor. That list must therefore be long enough
 * for every index used.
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
import app.garrevio.mirrorlite.model.Bookmark;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter extends ArrayAdapter<Bookmark> {
    private Context context;
    private ArrayList<String> strings;
    /**
     * Builds the row in code rather than from a layout resource. It is a full-width, wrap-height,
     * transparent RelativeLayout holding one TextView, which getView finds again by
     * R.id.tvcontent.
     */
    private RelativeLayout buildItemView(Context c) {
        float scale = c.getResources().getDisplayMetrics().density;
        RelativeLayout view = new RelativeLayout(c);
        AbsListView.LayoutParams params1 = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setLayoutParams(params1);
        TextView itv = new TextView(c);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        itv.setId(R.id.tvcontent);
        // Converts 10 dp to pixels, rounding to the nearest pixel: at density 1.5, 10*1.5+0.5 =
        // 15.5, which the cast turns into 15 px.
        int pix = (int) (10*scale+0.5f);
        itv.setPaddingRelative(pix,pix,0,pix);
        itv.setTextAppearance(c,android.R.style.TextAppearance_Holo_Medium);
        view.addView(itv);
        itv.setLayoutParams(lParams);
        return view;
    }

    public BookmarkAdapter(List<Bookmark> objects, Context c, ArrayList<String> s) {
        // This getView does not use the -1 layout resource, because it builds its own rows.
        super(c, -1, objects);
        context=c;
        strings=s;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        Bookmark bookmark = getItem(position);
        // contentView is ignored, so every call creates a new row and nothing from an earlier row
        // is reused.
        RelativeLayout view = buildItemView(context);
        TextView tv = view.findViewById(R.id.tvcontent);
        // A null item leaves the TextView empty.
        if (bookmark != null) {
            StringBuilder text = new StringBuilder();
            // Indexes up to 533 are read, so the string list needs at least 534 entries or get
            // throws IndexOutOfBoundsException. The entry at 367 is appended twice, once after
            // each name.
            text.append(strings.get(531)).append(bookmark.getBookName())
                    .append(strings.get(367)).append(strings.get(532)).append(bookmark.getChapterName()).append(strings.get(367))
                    .append(strings.get(533)).append(bookmark.getLineNumber());
            tv.setText(text.toString());
        }
        return view;
    }
}
