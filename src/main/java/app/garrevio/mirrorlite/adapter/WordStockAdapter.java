/*
 * Shows word entries in a list, each entry a single string split on labels.get(57) into a word and
 * two further fields. getView builds a new row with createRowLayout and shows the word on top.
 * Beneath it goes the second field when language equals labels.get(49), or the third field
 * otherwise. The second field is also the key looked up in the inventory and shortage maps, which
 * decide whether the green start icon and the red end icon show.
 */
package app.garrevio.mirrorlite.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class WordStockAdapter extends ArrayAdapter<String> {

    /**
     * Only the keys of both maps are read; the sets stored under them play no part here.
     */
    private HashMap<String, Set<String>> inventory,shortage;
    /**
     * Supplies the field separator and the label that language is compared with.
     */
    private ArrayList<String> labels;
    private String language;

    public WordStockAdapter(Context context, List<String> objects, HashMap<String, Set<String>> inventory,HashMap<String, Set<String>> shortage, ArrayList<String> labels, String language) {
        // The resource id is -1 because rows are built in code rather than inflated.
        super(context, -1, objects);
        this.inventory = inventory;
        this.shortage = shortage;
        this.labels = labels;
        this.language = language;
    }

    /**
     * Puts the inventory icon at the start edge and the shortage icon at the end edge, both
     * centred vertically, and stacks the word and meaning between them. Padding is 10 dp on every
     * side; with scale 3.0, 10 * 3.0 + 0.5 = 30.5, cast to 30 px.
     */
    private RelativeLayout createRowLayout(Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        RelativeLayout layout = new RelativeLayout(context);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams params_iv_inventory = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams params_iv_stock_shortage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams params_tv_word = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams params_tv_meaning = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        float dp= 10 * scale + 0.5F;

        layout.setPaddingRelative((int) (dp), (int) (dp), (int) (dp), (int) (dp));

        layout.setLayoutParams(layoutParams);

        // ImageView for inventory indicator.
        AppCompatImageView iv_inventory = new AppCompatImageView(context);
        params_iv_inventory.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        params_iv_inventory.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        iv_inventory.setImageResource(R.drawable.ic_check_circle_green_24dp);
        iv_inventory.setId(R.id.iv_inventory);
        layout.addView(iv_inventory);
        iv_inventory.setLayoutParams(params_iv_inventory);


        // ImageView for Stock shortage indicator.
        AppCompatImageView iv_stock_shortage = new AppCompatImageView(context);
        params_iv_stock_shortage.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        params_iv_stock_shortage.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        iv_stock_shortage.setId(R.id.iv_shortage);
        iv_stock_shortage.setImageResource(R.drawable.ic_check_circle_red_24dp);
        layout.addView(iv_stock_shortage);
        iv_stock_shortage.setLayoutParams(params_iv_stock_shortage);


        // TextView that will hold the word.
        AppCompatTextView tvWord = new AppCompatTextView(context);
        // The END_OF and START_OF rules bound the word by the two icon ids, so it stays between
        // the icons and is centred in that space.
        params_tv_word.addRule(RelativeLayout.END_OF, R.id.iv_inventory);
        params_tv_word.addRule(RelativeLayout.START_OF, R.id.iv_shortage);
        params_tv_word.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        tvWord.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tvWord.setId(R.id.tvword);
        tvWord.setTextColor(context.getResources().getColor(R.color.holo_red_dark));
        tvWord.setTextSize(18);
        layout.addView(tvWord);
        tvWord.setLayoutParams(params_tv_word);


        // TextView that will hold the meaning of the word.
        AppCompatTextView tvMeaning = new AppCompatTextView(context);
        params_tv_meaning.addRule(RelativeLayout.END_OF, R.id.iv_inventory);
        params_tv_meaning.addRule(RelativeLayout.START_OF, R.id.iv_shortage);
        // The meaning has the same side bounds as the word and sits directly under it.
        params_tv_meaning.addRule(RelativeLayout.BELOW, R.id.tvword);
        params_tv_meaning.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        tvMeaning.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tvMeaning.setId(R.id.tvmeaning);
        tvMeaning.setTextColor(context.getResources().getColor(R.color.holo_green_dark));
        tvMeaning.setTextSize(18);
        layout.addView(tvMeaning);
        tvMeaning.setLayoutParams(params_tv_meaning);

        return layout;
    }

    /**
     * Every call builds a new row and leaves convertView unused; a null item leaves word and
     * meaning empty and both icons visible, as created.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String entry = getItem(position);

        // Build the row layout programmatically
        RelativeLayout row = createRowLayout(getContext());

        // Get references to the views in the custom layout
        if (entry != null) {
            ImageView iv_inventory = row.findViewById(R.id.iv_inventory);
            ImageView iv_stock_shortage = row.findViewById(R.id.iv_shortage);
            TextView tvWord = row.findViewById(R.id.tvword);
            TextView tvMeaning = row.findViewById(R.id.tvmeaning);

            // split treats the separator as a regular expression and drops trailing empty fields.
            // The inventory check needs at least two fields, and the meaning needs three when
            // language differs from labels.get(49); fewer make the array read throw
            // ArrayIndexOutOfBoundsException.
            String[] fields  = entry.split(this.labels.get(57));

            String word = fields[0];
            String meaning = language.equals(this.labels.get(49)) ? fields[1] : fields[2];

            tvWord.setText(word);
            tvMeaning.setText(meaning);

            // INVISIBLE rather than GONE keeps the icon's space, so the text stays in the same
            // place whether or not the icon shows.
            if (inventory.containsKey(fields[1])) {
                iv_inventory.setVisibility(View.VISIBLE);
            } else {
                iv_inventory.setVisibility(View.INVISIBLE);
            }

            if (shortage.containsKey(fields[1])) {
                iv_stock_shortage.setVisibility(View.VISIBLE);
            } else {
                iv_stock_shortage.setVisibility(View.INVISIBLE);
            }
        }

        return row;
    }
}
