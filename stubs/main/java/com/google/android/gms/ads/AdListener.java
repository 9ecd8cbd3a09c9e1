// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (the ad service is not
// served here); only the callbacks MainActivity overrides. No ad is loaded, so none is called.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }
}
