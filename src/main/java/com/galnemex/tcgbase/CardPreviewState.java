/*
 * Holds one card preview: the list type it came from, fixed at construction, plus a card and
 * bitmap that can be swapped while the preview stays open. The constructor turns the preview type
 * into a view type before calling super, because ViewState needs it there.
 */
package com.galnemex.tcgbase;

import android.graphics.Bitmap;

/**
 * The full-screen preview overlay of one card, with the bitmap shown until the full image loads.
 */
public class CardPreviewState extends ViewState
{
    private final CardPreviewType previewType;
    private Card card;
    private Bitmap bitmap;

    public CardPreviewState(CardPreviewType type, Card card, Bitmap bitmap)
    {
        // The preview passes no title resource, search text or sort to ViewState.
        super(typeOf(type), 0, null, null);
        this.previewType = type;
        this.card = card;
        this.bitmap = bitmap;
    }

    /**
     * This is static because it runs inside the super call, before the object exists. For example,
     * eCardPreviewType_Whishlist gives eViewType_CardPreviewWishlist, and Default gives
     * eViewType_CardPreview.
     */
    private static ViewType typeOf(CardPreviewType type)
    {
        switch(type)
        {
            case eCardPreviewType_Available:
                return ViewType.eViewType_CardPreviewAvailable;

            case eCardPreviewType_Whishlist:
                return ViewType.eViewType_CardPreviewWishlist;

            default:
                return ViewType.eViewType_CardPreview;
        }
    }

    public CardPreviewType getPreviewType()
    {
        return previewType;
    }

    public Card getCard()
    {
        return card;
    }

    public void setCard(Card card)
    {
        this.card = card;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }
}
