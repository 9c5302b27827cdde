/*
 * Shows a help page in a WebView that fills the padded screen, titled from the launching intent's
 * extras. onCreate applies the locale, builds the layout, loads the page address held in string
 * table entry 649 and installs a WebViewClient. Any link the page tries to follow is opened in
 * ViewImage instead, with the entry-651 text removed from the URL and the result passed under
 * extra key 650.
 */
package app.garrevio.mirrorlite.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import app.garrevio.mirrorlite.R;

import java.util.Locale;

public class HelpActivity extends BaseActivity {

	public RelativeLayout createLayout(Context context) {
		RelativeLayout.LayoutParams layoutParams;

		final float scale = context.getResources().getDisplayMetrics().density;

		RelativeLayout layout = new RelativeLayout(context);
		LayoutParams rootParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// 10 dp rounded to pixels: density 3.0 gives (int)(30.5) = 30 px of padding on every side.
		int dp10 = (int) (10 * scale + 0.5f);
		layout.setPaddingRelative(dp10, dp10, dp10, dp10);
		layout.setLayoutParams(rootParams);
		{
			WebView webView = new WebView(context);
			layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			webView.setId(R.id.webView);
			 // The WebView's background is transparent, so whatever lies behind the padded layout
			 // shows through where the page does not paint.
			 webView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			layout.addView(webView);
			webView.setLayoutParams(layoutParams);			
		}
		return layout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// change locale
		Locale locale = new Locale(langCode);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
		
		RelativeLayout layout = createLayout(activity);
		contentFrame.addView(layout);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			setTitle(extras.getString(stringTable.get(40)));
		}
		WebView webView = findViewById(R.id.webView);
		webView.loadUrl(stringTable.get(649));
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				final Intent intent = new Intent(activity, ViewImage.class);
				// The WebView never navigates by itself: each requested URL becomes an extra for
				// ViewImage, with every occurrence of entry 651 removed by replace.
				intent.putExtra(stringTable.get(650), url.replace(stringTable.get(651), ""));
				startActivity(intent);
				return true; // true if the host application wants to handle
								// the URL itself, otherwise return false
			}
		});
		progressBar.setVisibility(View.GONE);
	}
}
