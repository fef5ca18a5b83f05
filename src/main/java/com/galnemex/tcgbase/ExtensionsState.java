package com.galnemex.tcgbase;

/**
 * The sets list: searchable, sortable by year or generation (year by default), scroll kept.
 */
public class ExtensionsState extends ViewState
{
    public ExtensionsState(String query, SortBy sort)
    {
        super(ViewType.eViewType_Extensions, R.string.title_view_sets, query, sort);
    }

    @Override
    protected SortBy getDefaultSortBy() { return SortBy.eSortBy_Year; }
}
