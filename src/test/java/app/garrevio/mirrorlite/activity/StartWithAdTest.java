/*
 * Uses a stub interstitial that reports it could not be shown, and checks that
 * BaseActivity.startWithAd still starts the requested screen and clears the shared interstitialAd
 * field.
 */
package app.garrevio.mirrorlite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartWithAdTest {

    /** A loaded ad whose callback reports that it could not be shown. */
    private static class AdThatFailsToShow extends InterstitialAd {
        /**
         * Showing does nothing; the failure is reported from the callback registration instead.
         */
        @Override
        public void show(Activity activity) {
        }

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            // The failure fires at once, while the callback is being registered and before show is
            // called.
            callback.onAdFailedToShowFullScreenContent(new AdError());
        }
    }

    @Test
    public void anAdThatFailsToShowStillStartsTheScreenAndIsDropped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = new Intent(activity, HelpActivity.class);
        // The static field is shared by every caller, so the test sets it directly.
        BaseActivity.interstitialAd = new AdThatFailsToShow();

        BaseActivity.startWithAd(activity, intent);

        // The intent must still be started even though the ad failed.
        assertEquals(intent, shadowOf(activity).getNextStartedActivity());
        assertNull(BaseActivity.interstitialAd);
    }
}
