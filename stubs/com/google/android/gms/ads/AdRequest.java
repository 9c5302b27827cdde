// Stand-in for Google Mobile Ads' ad request; it carries nothing, since no ad is ever fetched.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        /**
         * The Builder has no setters here, unlike the library's.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
