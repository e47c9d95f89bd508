// Stand-in for Google Mobile Ads (not served by any registry here): only the members this app calls. No ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {}

    /**
     * Does nothing, unlike the SDK, which starts its initialisation here.
     */
    public static void initialize(Context context) {}
}
