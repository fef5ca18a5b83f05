/*
 * Shows interstitial and rewarded video ads through the Google Mobile Ads SDK as a managed
 * component. attach initializes the SDK, creates both ad objects with this instance as their
 * listener, and starts loading each one. Until attach runs, both fields are null, so every load,
 * show and lifecycle call does nothing. When an interstitial closes, or a rewarded video closes or
 * completes, the matching load runs again so another ad is on its way. The release, refresh and
 * reload lifecycle calls act only on the rewarded video.
 */
package com.galnemex.tcgbase;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

@SuppressWarnings("FieldCanBeLocal")
public class AdProvider extends AdListener implements RewardedVideoAdListener, ManagedComponent
{
    //----------------------------------------------------------------------------------------------

    private final String TAG = "AdModProviderI";

    //----------------------------------------------------------------------------------------------

    public AdProvider() {}

    //----------------------------------------------------------------------------------------------

    @Override
    public void attach(Context context)
    {
        Context app = context.getApplicationContext();

        // The SDK gets the application context and is initialized before either ad object is
        // created or loaded.
        MobileAds.initialize(app, appId);

        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(interstitialAdUnitId);
        // The listener is set before the first load, so a load failure reaches onAdFailedToLoad
        // and a later close reaches onAdClosed.
        interstitialAd.setAdListener(this);
        loadInterstitial();

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        // Same order as for the interstitial: the listener is in place before the first rewarded
        // load.
        rewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideo();
    }

    //----------------------------------------------------------------------------------------------

    private AdRequest createAdRequest()
    {
        // Each load gets a new, default request.
        return new AdRequest.Builder().build();
    }

    //----------------------------------------------------------------------------------------------

    public void loadInterstitial()
    {
        if(interstitialAd != null) {
            AdRequest adRequest = createAdRequest();
            if(adRequest != null) {
                interstitialAd.loadAd(adRequest);
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public boolean isReady()
    {
        // Showing is a side effect here. When an interstitial is loaded it is displayed and true
        // is returned. Otherwise, including before attach, nothing is shown and false is returned.
        if(isInterstitialLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }

    //----------------------------------------------------------------------------------------------

    public boolean isInterstitialLoaded()
    {
        // The null test makes this false before attach instead of throwing.
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    //----------------------------------------------------------------------------------------------

    public void loadRewardedVideo()
    {
        if(rewardedVideoAd != null) {
            AdRequest adRequest = createAdRequest();
            if(adRequest != null) {
                // The rewarded instance takes its ad unit ID on every load, whereas the
                // interstitial's ID was set once in attach.
                rewardedVideoAd.loadAd(rewardedAdUnitId, adRequest);
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void release(Context context)
    {
        if(rewardedVideoAd != null) {
            // Pauses the rewarded video along with the host; refresh resumes it.
            rewardedVideoAd.pause(context);
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void refresh(Context context)
    {
        if(rewardedVideoAd != null) {
            rewardedVideoAd.resume(context);
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void reload(Context context)
    {
        if(rewardedVideoAd != null) {
            // Destroys the rewarded video object for the given context and leaves the interstitial
            // as it is.
            rewardedVideoAd.destroy(context);
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onAdOpened()
    {
        super.onAdOpened();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onAdClosed()
    {
        super.onAdClosed();
        // Requesting the next interstitial as soon as one is dismissed lets isReady show again
        // later.
        loadInterstitial();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onAdLoaded()
    {
        super.onAdLoaded();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onAdFailedToLoad(int errorCode)
    {
        super.onAdFailedToLoad(errorCode);

        // Failures are only logged and nothing retries, so the interstitial stays unloaded until
        // loadInterstitial runs again.
        Log.d(TAG, String.format("Failed to load interstitial ad (%d)", errorCode));
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onAdLeftApplication()
    {
        super.onAdLeftApplication();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onRewardedVideoAdLoaded()
    {

    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onRewardedVideoAdOpened()
    {

    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onRewardedVideoStarted()
    {

    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onRewardedVideoAdClosed()
    {

        // Requests the next rewarded video when the current one closes. onRewardedVideoCompleted
        // does the same, so one viewing can start two loads.
        loadRewardedVideo();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onRewarded(RewardItem rewardItem)
    {
        // The reward is passed on only as a completion signal, and the item's type and amount are
        // not read. Nothing is called while rewardListener is null.
        if(rewardListener != null) {
            rewardListener.onComplete();
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onRewardedVideoAdLeftApplication()
    {

    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode)
    {
        // Only logged; no retry.
        Log.d(TAG, String.format("Failed to load rewarded video ad (%d)", errorCode));
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onRewardedVideoCompleted()
    {
        loadRewardedVideo();
    }

    //----------------------------------------------------------------------------------------------

    private InterstitialAd interstitialAd = null;
    /**
     * Both stay null until attach, and the null checks in every load and lifecycle method rely on
     * that.
     */
    private RewardedVideoAd rewardedVideoAd = null;

    //----------------------------------------------------------------------------------------------

    private final String appId = "ca-app-pub-0000000000000000~0000000000";
    /**
     * appId goes to MobileAds.initialize. The interstitial unit ID is set once on the
     * InterstitialAd, and the rewarded one is passed with each rewarded load.
     */
    private final String interstitialAdUnitId = "ca-app-pub-0000000000000000/1111111111";
    private final String rewardedAdUnitId = "ca-app-pub-0000000000000000/2222222222";
    private final String bannerAdUnitId = "ca-app-pub-0000000000000000/3333333333";

    //----------------------------------------------------------------------------------------------

    private ManagedComponent.Callback rewardListener = null;
}
