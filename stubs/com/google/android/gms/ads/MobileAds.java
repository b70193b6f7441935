// Stand-in for Google Mobile Ads: SDK start-up; this stand-in needs none.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
