// Stand-in for Google Mobile Ads (not served by any registry here): the app uses it only as a parameter type.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
