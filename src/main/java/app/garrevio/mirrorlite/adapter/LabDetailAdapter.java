/*
 * Shows each lab result map as a vertical stack of five labelled text blocks. getView builds a
 * fresh layout with buildLayout, finds the five TextViews by their ids, and fills each one from
 * the map. The labels array does double duty: labels[0] to labels[4] are both the map keys and the
 * captions printed before each value, so it needs at least five entries. A field that is null or
 * blank leaves its TextView without text.
 */
package app.garrevio.mirrorlite.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.garrevio.mirrorlite.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LabDetailAdapter extends ArrayAdapter<HashMap<String, String>> {
    private Context context;
    /**
     * Read by index 0 to 4 in getView; the index chooses which of the five views a field fills.
     */
    private String[] labels;

    public LabDetailAdapter(ArrayList<HashMap<String, String>> labResults, Context aContext, String[] labels) {
        // The -1 layout id is never inflated; views are built in code in buildLayout.
        super(aContext, -1, labResults);
        this.context = aContext;
        this.labels = labels;
    }

    /**
     * Builds the five TextViews in a fixed top-to-bottom order: category, lab name, localized
     * name, full name and search name. Each gets the id that getView uses to look it up.
     */
    public LinearLayout buildLayout(Context context) {

        // Get the screen density
        float scale = context.getResources().getDisplayMetrics().density;
        LinearLayout mainLayout = new LinearLayout(context);
        AbsListView.LayoutParams mainParam = new AbsListView.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // The params are created with WRAP_CONTENT and then given a FILL_PARENT width, so the row
        // spans the list's width while its height still follows its content.
        mainParam.width = LayoutParams.FILL_PARENT;
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(mainParam);
        // Keeps the row itself from taking focus.
        mainLayout.setFocusable(false);

        /* Category name */
        TextView categoryView = new androidx.appcompat.widget.AppCompatTextView(context);
        LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // 10 dp start padding rounded to pixels; at density 1.5 this is (int)(15 + 0.5) = 15 px.
        // The same indent is applied to all five views.
        categoryView.setPaddingRelative((int) (10 * scale + 0.5f), 0, 0, 0);
        categoryView.setId(R.id.tv_category_name);

        categoryView.setTextAppearance(context, android.R.style.TextAppearance_Holo_Medium);
        /* Add the new Text View to Main Layout */
        mainLayout.addView(categoryView);
        /* Assign the Layout parameter */
        categoryView.setLayoutParams(categoryParams);

        /* Lab name */
        TextView labNameView = new androidx.appcompat.widget.AppCompatTextView(context);
        LinearLayout.LayoutParams labNameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        labNameView.setPaddingRelative((int) (10 * scale + 0.5f), 0, 0, 0);
        labNameView.setId(R.id.tv_lab_name);

        labNameView.setTextAppearance(context, android.R.style.TextAppearance_Holo_Medium);
        /* Add the new Text View to Main Layout */
        mainLayout.addView(labNameView);
        /* Assign the Layout parameter */
        labNameView.setLayoutParams(labNameParams);

        /* Localized lab name */
        TextView localizedNameView = new androidx.appcompat.widget.AppCompatTextView(context);
        LinearLayout.LayoutParams localizedNameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        localizedNameView.setPaddingRelative((int) (10 * scale + 0.5f), 0, 0, 0);
        localizedNameView.setId(R.id.tv_localized_lab_name);

        localizedNameView.setTextAppearance(context, android.R.style.TextAppearance_Holo_Medium);
        /* Add the new Text View to Main Layout */
        mainLayout.addView(localizedNameView);
        /* Assign the Layout parameter */
        localizedNameView.setLayoutParams(localizedNameParams);

        /* Localized lab full name */
        TextView fullNameView = new androidx.appcompat.widget.AppCompatTextView(context);
        // Only this view spans the full row width; the other four wrap their text.
        LinearLayout.LayoutParams fullNameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        fullNameView.setPaddingRelative((int) (10 * scale + 0.5f), 0, 0, 0);
        fullNameView.setId(R.id.tv_localized_lab_full_name);

        fullNameView.setTextAppearance(context, android.R.style.TextAppearance_Holo_Medium);
        /* Add the new Text View to Main Layout */
        mainLayout.addView(fullNameView);
        /* Assign the Layout parameter */
        fullNameView.setLayoutParams(fullNameParams);

        /* Localized lab search name */
        TextView searchNameView = new androidx.appcompat.widget.AppCompatTextView(context);
        LinearLayout.LayoutParams searchNameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        searchNameView.setPaddingRelative((int) (10 * scale + 0.5f), 0, 0, 0);
        searchNameView.setId(R.id.tv_localized_lab_search_name);

        searchNameView.setTextAppearance(context, android.R.style.TextAppearance_Holo_Medium);
        /* Add the new Text View to Main Layout */
        mainLayout.addView(searchNameView);
        /* Assign the Layout parameter */
        searchNameView.setLayoutParams(searchNameParams);


        return mainLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HashMap<String, String> labDetail = getItem(position);
        // A new layout is built on each call, so text left unset stays empty rather than carrying
        // over from an earlier row.
        LinearLayout viewLayout = buildLayout(context);
        TextView categoryView = viewLayout.findViewById(R.id.tv_category_name);
        TextView labNameView = viewLayout.findViewById(R.id.tv_lab_name);
        TextView localizedNameView = viewLayout.findViewById(R.id.tv_localized_lab_name);
        TextView fullNameView = viewLayout.findViewById(R.id.tv_localized_lab_full_name);
        TextView searchNameView = viewLayout.findViewById(R.id.tv_localized_lab_search_name);
        if (labDetail != null) {
            // A labels array shorter than five entries throws ArrayIndexOutOfBoundsException here,
            // but only for non-null items.
            String categoryName = labDetail.get(labels[0]);
            String labName = labDetail.get(labels[1]);
            String localizedName = labDetail.get(labels[2]);
            String fullName = labDetail.get(labels[3]);
            String searchName = labDetail.get(labels[4]);
            // Each value is shown as "label:" followed by the bold value, one line per "|"-separated part
            if (categoryName != null && categoryName.trim().length() > 0) {
                // For example, with label "Category" and value "A|B", the HTML becomes
                // "Category:<br/><b>A<br/>B</b><br/>", which shows the caption, then A and B in
                // bold on separate lines, then a blank line.
                categoryName = categoryName.replace("|", "<br/>");
                categoryView.setText(Html.fromHtml(labels[0] + ":<br/><b>" + categoryName + "</b><br/>"));
            }
            if (labName != null && labName.trim().length() > 0) {
                labName = labName.replace("|", "<br/>");
                labNameView.setText(Html.fromHtml(labels[1] + ":<br/><b>" + labName + "</b><br/>"));
            }
            if (localizedName != null && localizedName.trim().length() > 0) {
                localizedName = localizedName.replace("|", "<br/>");
                localizedNameView.setText(Html.fromHtml(labels[2] + ":<br/><b>" + localizedName + "</b><br/>"));
            }
            if (fullName != null && fullName.trim().length() > 0) {
                fullName = fullName.replace("|", "<br/>");
                fullNameView.setText(Html.fromHtml(labels[3] + ":<br/><b>" + fullName + "</b><br/>"));
            }
            if (searchName != null && searchName.trim().length() > 0) {
                searchName = searchName.replace("|", "<br/>");
                searchNameView.setText(Html.fromHtml(labels[4] + ":<br/><b>" + searchName + "</b><br/>"));
            }
        }

        return viewLayout;
    }
}
