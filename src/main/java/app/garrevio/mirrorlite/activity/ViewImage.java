/*
 * Shows one bitmap from the app's assets in a zoomable view added to the inherited content frame,
 * after applying langCode as the locale. The asset path comes from the intent extra keyed by
 * stringTable entry 650; without extras the view stays empty. The up arrow acts as back.
 */
package app.garrevio.mirrorlite.activity;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;

import app.garrevio.mirrorlite.storage.ZoomImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class ViewImage extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        activity.getResources().updateConfiguration(
                config, activity.getResources().
                        getDisplayMetrics());

        ZoomImageView imageView = new ZoomImageView(this);
        contentFrame.addView(imageView);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String path = extras.getString(stringTable.get(650));
            imageView.setImageBitmap(loadAssetBitmap(
                    getBaseContext(), path));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home: {
                onBackPressed();
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Opens the asset by path and decodes it, returning null when the asset cannot be opened;
     * BitmapFactory also returns null for data it cannot decode, so callers can receive null.
     */
    public static Bitmap loadAssetBitmap(Context context, String asset){
        AssetManager mngr = context.getAssets();
        try (InputStream in = mngr.open(asset)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
