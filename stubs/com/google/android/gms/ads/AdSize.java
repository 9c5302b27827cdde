// Stand-in for Google Mobile Ads' banner size; the app only names the one banner size.
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * No width or height here, unlike the library's AdSize.
     */
    public static final AdSize BANNER = new AdSize();
}
