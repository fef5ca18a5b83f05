/*
 * A list cell holding a banner AdView from the grid_element_ads layout. inflate creates one for a
 * parent, loadAd requests a banner, and destroy releases the AdView.
 */
package com.galnemex.tcgbase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ItemAds extends RelativeLayout
{
    //----------------------------------------------------------------------------------------------

    public static ItemAds inflate(final ViewGroup parent)
    {
        // attachToRoot is false, so the caller adds the view itself. The cast requires the
        // item_ads root to be an ItemAds.
        return (ItemAds)LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ads, parent, false);
    }

    //----------------------------------------------------------------------------------------------

    public ItemAds(final Context context)
    {
        this(context, null);
    }

    public ItemAds(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ItemAds(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        final LayoutInflater inflater = LayoutInflater.from(context);
        // The child layout is inflated straight into this view, so bindViews can find ad_view
        // among its children.
        inflater.inflate(R.layout.grid_element_ads, this, true);
        bindViews();

        ViewGroup.LayoutParams layoutParameters = new ViewGroup.LayoutParams(AppConfig.getInstance().getGroupWidth(), AppConfig.getInstance().getGroupHeight());
    }

    //----------------------------------------------------------------------------------------------

    private void bindViews()
    {
        adView = (AdView)findViewById(R.id.ad_view);
    }

    public void loadAd() {
        // Each call builds a new request. Both loadAd and destroy need bindViews to have found
        // ad_view.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Call when the cell is discarded so the AdView releases its resources.
     */
    public void destroy() {
        adView.destroy();
    }

    private AdView adView = null;
    AdRequest adRequest = new AdRequest.Builder()
            .build();

}
