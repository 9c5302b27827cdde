// Stand-in for Google Mobile Ads' banner listener; onAdLoaded() is never called here.
package com.google.android.gms.ads;

/**
 * Only onAdLoaded is here, unlike the library's fuller listener.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
