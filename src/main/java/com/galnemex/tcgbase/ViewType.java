package com.galnemex.tcgbase;

/**
 * Kinds of screen the activity can show: lists, the about page, overlays, and Prev, which only
 * means "go back".
 */
public enum ViewType
{
    eViewType_None,
    eViewType_Extensions,
    eViewType_Cards,
    eViewType_AvailableCards,
    eViewType_WishlistCards,
    eViewType_GlobalSearch,
    eViewType_About,
    eViewType_CardPreview,
    eViewType_CardPreviewAvailable,
    eViewType_CardPreviewWishlist,
    eViewType_Sort,
    eViewType_Filters,
    eViewType_Prev;

    /**
     * True for the types that show a grid of cards.
     */
    public static boolean isCardList(ViewType type)
    {
        return type == eViewType_Cards
                || type == eViewType_AvailableCards
                || type == eViewType_WishlistCards
                || type == eViewType_GlobalSearch;
    }

    /**
     * True for the three card preview types.
     */
    public static boolean isCardPreview(ViewType type)
    {
        return type == eViewType_CardPreview
                || type == eViewType_CardPreviewAvailable
                || type == eViewType_CardPreviewWishlist;
    }
}
