// Stand-in for Google Mobile Ads (not served by any registry here): only the members this app calls. No ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int widthDp;

    private AdSize(int widthDp) {
        this.widthDp = widthDp;
    }

    /**
     * Keeps only the width. The real call also works out a banner height for the device.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        return new AdSize(widthDp);
    }
}
