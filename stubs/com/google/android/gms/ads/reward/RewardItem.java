/*
 * Stand-in for the ad SDK's RewardItem.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
