package com.galnemex.tcgbase;

/**
 * The sort panel overlay.
 */
public class SortState extends ViewState
{
    public SortState()
    {
        super(ViewType.eViewType_Sort, 0, null, null);
    }
}
