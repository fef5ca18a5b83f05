package com.galnemex.tcgbase;

import android.content.Context;

/**
 * Creates the activity's ad provider and drives it as the ManagedComponent it is: attached at
 * creation, released on pause, refreshed on resume and reloaded on destroy.
 */
public class AdManager {
    public enum AdNetwork {
        AdMob
    }

    private final ManagedComponent provider = new AdProvider();

    public AdManager(MainActivity activity) {
        provider.attach(activity);
    }

    public void pause(Context context) {
        provider.release(context);
    }

    public void resume(Context context) {
        provider.refresh(context);
    }

    public void destroy(Context context) {
        provider.reload(context);
    }

    /**
     * Asks the provider, which shows an interstitial when one is loaded.
     */
    public boolean isReady(AdNetwork network) {
        return provider.isReady();
    }
}
