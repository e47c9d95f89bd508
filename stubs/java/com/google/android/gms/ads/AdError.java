// Stand-in for Google Mobile Ads (not served by any registry here): the app uses it only as a parameter type.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
