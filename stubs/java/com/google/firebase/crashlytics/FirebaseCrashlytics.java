// Stand-in for Firebase Crashlytics (not served by any registry here): only the members this app calls.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** Reports nothing anywhere: the exception is only written to the log. */
    public void recordException(Throwable throwable) {
        Log.e("FirebaseCrashlytics", "recorded exception", throwable);
    }
}
