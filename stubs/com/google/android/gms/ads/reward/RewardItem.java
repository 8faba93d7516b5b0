/*
 * Stand-in for Google Mobile Ads (RewardItem), written for this app: the reward of a watched
 * video; the stand-in never grants one.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
