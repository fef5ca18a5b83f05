package com.galnemex.tcgbase;

/**
 * Card search over all sets: searchable, sortable (relevance by default), scroll kept.
 */
public class GlobalSearchState extends ViewState
{
    public GlobalSearchState(String query, SortBy sort)
    {
        super(ViewType.eViewType_GlobalSearch, R.string.title_view_search, query, sort);
    }

    @Override
    protected SortBy getDefaultSortBy() { return SortBy.eSortBy_Relevance; }
}
