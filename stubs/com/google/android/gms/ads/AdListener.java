/*
 * Stand-in for the ad SDK's AdListener (the real SDK is not served by any registry here).
 * Ad events are reported to it by the stand-in ads of this folder.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdOpened() {}

    public void onAdClosed() {}

    public void onAdLoaded() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdLeftApplication() {}
}
