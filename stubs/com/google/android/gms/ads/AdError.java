// Stand-in for Google Mobile Ads' error; the app reads nothing from it.
package com.google.android.gms.ads;

/**
 * No code or message here, unlike the library's AdError.
 */
public class AdError {
}
