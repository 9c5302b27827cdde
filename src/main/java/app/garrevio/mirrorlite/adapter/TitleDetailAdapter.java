/*
 * Fills a GridView with TopicDetail cards, each a shaded RelativeLayout holding a centered title
 * above centered details. createItemLayout builds a new card for each getView call, and getView
 * sets both texts by view id.
 */
package app.garrevio.mirrorlite.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.model.TopicDetail;

import java.util.ArrayList;

public class TitleDetailAdapter extends ArrayAdapter<TopicDetail> {

    private Context context;

    public TitleDetailAdapter(ArrayList<TopicDetail> detailList, Context context) {
        super(context, -1, detailList);

        this.context = context;
    }

    /**
     * Both text views wrap their content and are centered horizontally; the details view sits
     * below the title through a BELOW rule on the title's id. The title gets 10dp on its left and
     * the details 10dp at the bottom; every other outer margin is 5dp.
     */
    private RelativeLayout createItemLayout(Context context){
        float scale = context.getResources().getDisplayMetrics().density;

        RelativeLayout layout = new RelativeLayout(context);
        layout.setBackgroundColor(context.getResources().getColor(R.color.colorShade));

        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);

        //set TextViews

        AppCompatTextView title = new AppCompatTextView(context);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        title.setId(R.id.tv_title);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        title.setGravity(Gravity.CENTER);
        // dp to pixels with rounding; at density 2, largeMargin is (int)(20 + 0.5) = 20 and
        // marginPixels is (int)(10 + 0.5) = 10.
        int largeMargin = (int) ((10 * scale) + 0.5f);
        int marginPixels = (int) ((5 * scale) + 0.5f);

        titleParams.setMargins(largeMargin, marginPixels, marginPixels, marginPixels);
        title.setTextAppearance(context, android.R.style.TextAppearance_Holo_Medium);

        title.setTextColor(context.getResources().getColor(R.color.colorTextLarge));

        layout.addView(title);
        title.setLayoutParams(titleParams);


        AppCompatTextView details = new AppCompatTextView(context);
        RelativeLayout.LayoutParams detailsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        details.setId(R.id.tv_details);
        detailsParams.addRule(RelativeLayout.BELOW, R.id.tv_title);
        detailsParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        details.setGravity(Gravity.CENTER);
        detailsParams.setMargins(marginPixels, marginPixels, marginPixels, largeMargin);
        details.setTextAppearance(context, android.R.style.TextAppearance_Holo_Small);

        details.setTextColor(context.getResources().getColor(R.color.colorTextLarge));


        layout.addView(details);
        details.setLayoutParams(detailsParams);






        return layout;

    }

    /**
     * parent is cast to GridView, so using this adapter with any other parent throws
     * ClassCastException. A new card is built on each call and convertView is not reused; a null
     * item leaves both texts empty.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ((GridView)parent).getColumnWidth();

        TopicDetail details = getItem(position);
        RelativeLayout layout;

        layout = createItemLayout(context);

        if(details != null) {
            ((TextView)layout.findViewById(R.id.tv_title)).setText(details.getTitle());
            ((TextView) layout.findViewById(R.id.tv_details)).setText(details.getDetails());
        }

        return layout;
    }


}
