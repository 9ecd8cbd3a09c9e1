// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (the ad service is not
// served here): an empty request made by its Builder.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
