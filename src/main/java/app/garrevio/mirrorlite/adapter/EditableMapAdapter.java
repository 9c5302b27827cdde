/*
 * Shows a list of labelled text fields and writes their typed values into a shared map. data
 * supplies each row's label and keys supplies the map key at the same position, so the two lists
 * are paired by index. getView builds a fresh row, restores any value already stored for the key,
 * then attaches a TextWatcher that writes the trimmed text back into edits on every change. The
 * map passed to the constructor is the one mutated, so the caller sees every edit in its own map.
 */
package app.garrevio.mirrorlite.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;

import java.util.HashMap;
import java.util.List;

public class EditableMapAdapter extends ArrayAdapter<String> {
        private Context context;
        private HashMap<String,String> edits;
        private List<String> keys;
        /**
         * keys must have at least as many entries as data, since getView reads keys.get(position)
         * for every position of data.
         */
        public EditableMapAdapter(List<String> data, List<String> keys, Context context, HashMap<String,String> edits) {
            super(context,-1,data);
            this.context=context;
            this.edits=edits;
            this.keys=keys;
        }
        /**
         * Produces a RelativeLayout with the label TextView (R.id.tv_key) on top and a transparent
         * EditText (R.id.et_data) placed under it by the BELOW rule. getView finds both views by
         * these ids.
         */
        public RelativeLayout buildEditRow(Context c){
            float scale = c.getResources().getDisplayMetrics().density;
            RelativeLayout row = new RelativeLayout(c);
            AbsListView.LayoutParams params1 = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            int pix = (int) (10*scale+0.5f);
            row.setPaddingRelative(pix,pix,pix,pix);
            row.setLayoutParams(params1);
            row.setFocusable(false);
            AppCompatTextView itv = new AppCompatTextView(c);
            RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // pix is reused: it first holds 10 dp for the row padding, then 5 dp for the gap under
            // the label and above the field.
            pix=(int) (5*scale+0.5f);
            itv.setPaddingRelative(0,0,0,pix);
            itv.setId(R.id.tv_key);
            itv.setTextSize(14);
            row.addView(itv);
            itv.setLayoutParams(lParams);
            AppCompatEditText itv2 = new AppCompatEditText(c);
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp2.addRule(RelativeLayout.BELOW,R.id.tv_key);
            itv2.setPaddingRelative(0,pix,0,0);
            itv2.setBackgroundColor(c.getResources().getColor(android.R.color.transparent));
            itv2.setId(R.id.et_data);
            itv2.setTextSize(18);
            itv2.setTextColor(c.getResources().getColor(R.color.black));
            row.addView(itv2);
            itv2.setLayoutParams(lp2);
            return row;
        }
        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            String item = getItem(position);
            final String key=keys.get(position);
            // A new row is built on each call, so each EditText carries exactly one watcher, bound
            // to this position's key.
            RelativeLayout ll= buildEditRow(context);
            TextView tv=ll.findViewById(R.id.tv_key);
            final EditText editText=ll.findViewById(R.id.et_data);
            // With a null label the stored value is not restored, yet the watcher below still
            // records edits under the key.
            if(item!=null) {
                tv.setText(item);
                String stored=edits.get(key);
                if(stored!=null) {
                    // The value is restored before the watcher is added, so restoring it does not
                    // write back into edits.
                    editText.setText(stored);
                }
            }
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Stores the trimmed text, so " abc " is kept as "abc". Clearing the field
                    // stores an empty string rather than removing the key.
                    String text=editText.getText().toString().trim();
                    edits.put(key, text);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            return ll;
        }
}
