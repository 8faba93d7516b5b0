/*
 * Stand-in for Google Mobile Ads (MobileAds), written for this app: hands out a rewarded video ad
 * whose loads all fail with no fill.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
