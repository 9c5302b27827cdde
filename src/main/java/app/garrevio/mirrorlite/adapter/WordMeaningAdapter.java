/*
 * Shows each list string as a word above its meaning, both centred in a vertical row. getView
 * splits the string on a separator taken from the supplied string list. It puts the first part in
 * the word view and the second part in the meaning view.
 */
package app.garrevio.mirrorlite.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;

import java.util.ArrayList;
import java.util.List;

        public class WordMeaningAdapter extends ArrayAdapter<String> {
            private ArrayList<String> strings;
            /**
             * Builds a vertical, horizontally centred LinearLayout with 10 dp padding. It holds
             * the word TextView (R.id.tvword) above the meaning TextView (R.id.tvmeaning), each
             * wrap-sized and in its own colour.
             */
            private LinearLayout buildPairView(Context c) {
                float scale = c.getResources().getDisplayMetrics().density;
                LinearLayout view = new LinearLayout(c);
                AbsListView.LayoutParams params1 = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.MATCH_PARENT);
                view.setOrientation(LinearLayout.VERTICAL);
                view.setGravity(Gravity.CENTER_HORIZONTAL);
                int pix = (int) (10*scale+0.5f);
                view.setPaddingRelative(pix,pix,pix,pix);
                view.setLayoutParams(params1);
                AppCompatTextView itv = new AppCompatTextView(c);
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                itv.setId(R.id.tvword);
                itv.setTextColor(c.getResources().getColor(R.color.holo_red_dark));
                itv.setTextSize(18);
                view.addView(itv);
                itv.setLayoutParams(lp1);
                AppCompatTextView itv2 = new AppCompatTextView(c);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Centring the text as well as the view keeps every line of a wrapped meaning
                // centred.
                itv2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                lp2.gravity=Gravity.CENTER_HORIZONTAL;
                itv2.setId(R.id.tvmeaning);
                itv2.setTextColor(c.getResources().getColor(R.color.holo_green_dark));
                itv2.setTextSize(18);
                view.addView(itv2);
                itv2.setLayoutParams(lp2);

                return view;
            }

            public WordMeaningAdapter(Context context, List<String> objects, ArrayList<String> strings) {
                // This getView does not use the -1 layout resource. The context is kept by
                // ArrayAdapter and read back through getContext.
                super(context,-1, objects);
                this.strings=strings;
            }

            @Override
            public View getView(int position, View contentView, ViewGroup parent) {
                String entry=getItem(position);
                // A new row is built on each call; convertView is ignored.
                LinearLayout ll=buildPairView(getContext());
                // A null entry leaves both views empty.
                if(entry!=null) {
                    TextView wordView=ll.findViewById(R.id.tvword);
                    TextView meaningView=ll.findViewById(R.id.tvmeaning);
                    // split takes a regular expression, so regex characters in the separator act
                    // as pattern syntax. An item without the separator, or with nothing after it,
                    // yields one element, and parts[1] throws. Parts past the second are not shown.
                    String[] parts=entry.split(strings.get(57));
                    wordView.setText(parts[0]);
                    meaningView.setText(parts[1]);
                }
                return ll;
            }
        }
