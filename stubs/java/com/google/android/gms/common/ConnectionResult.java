// Stand-in for Google Play services base (not served by any registry here): only the members this app uses.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {}
}
