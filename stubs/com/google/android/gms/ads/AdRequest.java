/*
 * Stand-in for Google Mobile Ads (AdRequest), written for this app: a request carries nothing;
 * every load made with it fails with ERROR_CODE_NO_FILL.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
