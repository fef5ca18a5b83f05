package com.galnemex.tcgbase;

/**
 * The wishlisted cards, always sorted by number; only the scroll is kept.
 */
public class WishlistState extends ViewState
{
    public WishlistState(SortBy sort)
    {
        super(ViewType.eViewType_WishlistCards, R.string.title_view_wishlist, null, sort);
    }
}
