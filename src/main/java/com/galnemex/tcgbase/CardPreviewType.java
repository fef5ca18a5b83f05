package com.galnemex.tcgbase;

/**
 * Which list a card preview was opened from: a set or search list, my cards, or the wishlist.
 */
public enum CardPreviewType
{
    eCardPreviewType_Default,
    eCardPreviewType_Available,
    eCardPreviewType_Whishlist
}
