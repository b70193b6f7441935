// Stand-in for Google Mobile Ads: a banner size (full width, height in dp).
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int mHeightDp;

    private AdSize(int heightDp) {
        mHeightDp = heightDp;
    }

    public int getHeight() {
        return mHeightDp;
    }
}
