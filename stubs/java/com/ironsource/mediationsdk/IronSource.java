// Stand-in for the IronSource SDK (not served by any registry here): only the members this app calls, as no-ops.
package com.ironsource.mediationsdk;

import android.app.Activity;

public final class IronSource {
    private IronSource() {}

    public static void onPause(Activity activity) {}

    public static void onResume(Activity activity) {}
}
