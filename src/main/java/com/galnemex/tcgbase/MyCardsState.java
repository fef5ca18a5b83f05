package com.galnemex.tcgbase;

/**
 * The owned cards, always sorted by number; only the scroll is kept.
 */
public class MyCardsState extends ViewState
{
    public MyCardsState(SortBy sort)
    {
        super(ViewType.eViewType_AvailableCards, R.string.title_view_mycards, null, sort);
    }
}
