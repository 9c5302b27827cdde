/*
 * Builds an about screen entirely in code: a padded RelativeLayout holds a ScrollView whose
 * vertical LinearLayout stacks the launcher icon and five text views. onCreate first switches the
 * default locale and resource configuration to langCode, then attaches the built layout to
 * contentFrame. Next it sets the title from an intent extra, fills the description from HTML text
 * and the version from the installed package's versionName, and finally hides progressBar. The
 * version and description views are found again through the ids buildLayout assigns, so the layout
 * must be attached before those findViewById calls run.
 */
package app.garrevio.mirrorlite.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;

import java.util.ArrayList;
import java.util.Locale;

public class AboutActivity extends BaseActivity {

    /**
     * Texts come from stringTable by fixed index. The version and description views are created
     * empty and are filled later by onCreate, which finds them by id.
     */
    private RelativeLayout buildLayout(Context context, ArrayList<String> stringTable) {

        // density is pixels per dp; each margin below is dp times density rounded to the nearest
        // pixel.
        float scale = context.getResources().getDisplayMetrics().density;

        RelativeLayout rl_content_about;
        ScrollView sv_about;
        LinearLayout ll_content_about;
        ImageView iv_about_logo;
        TextView tv_about_app_name, tv_about_version, tv_about_description,
                tv_about_offered_by, tv_about_developer;

        rl_content_about = new RelativeLayout(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rl_content_about.setId(R.id.activity_about);
        // Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 10 * 1.5 + 0.5
        // = 15.5 gives 15; at density 2.75, 28.0 gives 28.
        int padding10 = (int) (10 * scale + 0.5f);
        rl_content_about.setPadding(padding10, padding10, padding10, padding10);
        rl_content_about.setLayoutParams(layoutParams);

        sv_about = new ScrollView(context);
        // The params type must match the parent that lays the view out, so the ScrollView gets
        // RelativeLayout params here.
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rl_content_about.addView(sv_about);
        sv_about.setLayoutParams(layoutParams2);

        ll_content_about = new LinearLayout(context);
        // A ScrollView is a FrameLayout, so its single child takes FrameLayout params with wrapped
        // height, which lets the content grow past the screen and scroll.
        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ll_content_about.setGravity(Gravity.CENTER_HORIZONTAL);
        ll_content_about.setOrientation(LinearLayout.VERTICAL);
        sv_about.addView(ll_content_about);
        ll_content_about.setLayoutParams(layoutParams3);

        iv_about_logo = new AppCompatImageView(context);
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        iv_about_logo.setImageResource(R.mipmap.ic_launcher);
        iv_about_logo.setId(R.id.about_logo);
        ll_content_about.addView(iv_about_logo);
        iv_about_logo.setLayoutParams(layoutParams4);


        tv_about_app_name = new AppCompatTextView(context);
        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        tv_about_app_name.setText(stringTable.get(37));
        layoutParams5.topMargin = padding10;
        tv_about_app_name.setId(R.id.about_app_name);
        // The two-argument setTextAppearance with a Context works on every API level, unlike the
        // one-argument form used for the description below.
        tv_about_app_name.setTextAppearance(context, android.R.style.TextAppearance_Large);
        ll_content_about.addView(tv_about_app_name);
        tv_about_app_name.setLayoutParams(layoutParams5);


        tv_about_version = new AppCompatTextView(context);
        LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        int padding12 = (int) (12 * scale + 0.5f);
        layoutParams6.topMargin = padding12;
        tv_about_version.setId(R.id.about_version);
        tv_about_version.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        ll_content_about.addView(tv_about_version);
        tv_about_version.setLayoutParams(layoutParams6);


        tv_about_description = new AppCompatTextView(context);
        LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Widening to the parent width lets long description text wrap inside the column instead
        // of being measured as one line.
        layoutParams7.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams7.topMargin = padding10;
        tv_about_description.setId(R.id.about_description);
        // This 16sp size holds on every level, but on M and above the appearance applied next can
        // replace it if that style sets its own size.
        tv_about_description.setTextSize(16);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            tv_about_description.setTextAppearance(R.style.TextAppearance_AppCompat_Body1);
        }
        ll_content_about.addView(tv_about_description);
        tv_about_description.setLayoutParams(layoutParams7);


        tv_about_offered_by = new AppCompatTextView(context);
        LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT

        );
        tv_about_offered_by.setText(stringTable.get(55));
        int padding20 = (int) (20 * scale + 0.5f);
        layoutParams8.topMargin = padding20;
        tv_about_offered_by.setId(R.id.about_offered_by);
        tv_about_offered_by.setTextAppearance(context, android.R.style.TextAppearance_Holo_Small);
        ll_content_about.addView(tv_about_offered_by);
        tv_about_offered_by.setLayoutParams(layoutParams8);


        tv_about_developer = new AppCompatTextView(context);

        LinearLayout.LayoutParams layoutParams9 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT

        );
        tv_about_developer.setText(stringTable.get(56));
        tv_about_developer.setId(R.id.about_developer);
        tv_about_developer.setTextAppearance(context, android.R.style.TextAppearance_Holo_Medium);
        ll_content_about.addView(tv_about_developer);
        tv_about_developer.setLayoutParams(layoutParams9);

        return rl_content_about;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting the JVM default locale affects later locale-sensitive calls such as toLowerCase
        // and String.format, and updateConfiguration makes resource lookups use langCode.
        Locale myLocale = new Locale(langCode);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        activity.getResources().updateConfiguration(config,
                activity.getResources().getDisplayMetrics());
        RelativeLayout mainLayout = buildLayout(activity, stringTable);
        contentFrame.addView(mainLayout);

        Bundle bundle = getIntent().getExtras();
        // Without extras the title is left unchanged.
        if (bundle != null) {
            setTitle(bundle.getString(stringTable.get(40)));
        }

        String aboutDescription = stringTable.get(102);
        TextView version = findViewById(R.id.about_version);
        TextView description = findViewById(R.id.about_description);
        // FROM_HTML_MODE_LEGACY on N and above gives the same parsing as the one-argument call
        // used on older versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            description.setText(Html.fromHtml(aboutDescription, Html.FROM_HTML_MODE_LEGACY));
        } else {
            description.setText(Html.fromHtml(aboutDescription));
        }

        PackageManager manager = activity.getPackageManager();
        PackageInfo info = null;
        try {
            // Flags 0 asks for the basic package info, which already carries versionName.
            info = manager.getPackageInfo(
                    activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //noinspection ConstantConditions
        version.setText(info.versionName);

        // The spinner is hidden only after every view has its text.
        progressBar.setVisibility(View.GONE);
    }
}
