/*
 * Stand-in for the ad SDK's RewardedVideoAd: a request loads at once and reports loaded through
 * the listener. No video is fetched or played.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener = null;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        if (listener != null) {
            listener.onRewardedVideoAdLoaded();
        }
    }

    public void pause(Context context) {}

    public void resume(Context context) {}

    public void destroy(Context context) {
        listener = null;
    }
}
