/*
 * Stand-in for Google Mobile Ads (RewardedVideoAdListener), written for this app: the callbacks
 * of a rewarded video; the stand-in only ever calls onRewardedVideoAdFailedToLoad.
 */
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    void onRewarded(RewardItem rewardItem);

    void onRewardedVideoAdLeftApplication();

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    void onRewardedVideoCompleted();
}
