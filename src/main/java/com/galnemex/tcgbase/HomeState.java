package com.galnemex.tcgbase;

/**
 * "Go back" request: never pushed, it pops the top state.
 */
public class HomeState extends ViewState
{
    public HomeState()
    {
        super(ViewType.eViewType_Prev, 0, null, null);
    }
}
