// Stand-in for Google Mobile Ads' banner listener; n() is the loaded callback, never called here.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void n() {
    }
}
