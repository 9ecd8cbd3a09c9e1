// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdSize (the ad service is not
// served here): keeps the width and height it was given.
package com.google.android.gms.ads;

public class AdSize {
    /** Width that spans the whole screen. */
    public static final int FULL_WIDTH = -1;
    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
