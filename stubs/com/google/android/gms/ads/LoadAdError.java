// Stand-in for Google Mobile Ads' load error; every interstitial load ends with one.
package com.google.android.gms.ads;

/**
 * No response info, unlike the library's LoadAdError.
 */
public class LoadAdError extends AdError {
}
