// Stand-in for Google Mobile Ads' full-screen callback: a() dismissed, d() shown. Never called
// here, since no interstitial ever loads.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void a() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void d() {
    }
}
