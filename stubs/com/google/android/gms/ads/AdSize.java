/*
 * Stand-in for Google Mobile Ads (AdSize), written for this app: a banner size in dp; nothing is
 * shown at it.
 */
package com.google.android.gms.ads;

public class AdSize {
    public AdSize(int width, int height) {
    }
}
