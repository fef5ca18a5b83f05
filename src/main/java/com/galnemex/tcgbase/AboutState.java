package com.galnemex.tcgbase;

/**
 * The about page: no search, sort or scroll.
 */
public class AboutState extends ViewState
{
    public AboutState()
    {
        super(ViewType.eViewType_About, R.string.title_view_about, null, null);
    }
}
