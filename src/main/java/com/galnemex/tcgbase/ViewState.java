package com.galnemex.tcgbase;

import android.support.v4.widget.DrawerLayout;

/**
 * One entry of the navigation stack: its view type, title, search query, sort and saved scroll.
 * What a state supports follows from its type; transient states are overlays that lock the drawer.
 */
public abstract class ViewState
{
    private final ViewType type;
    private final int titleRes;
    private String searchQuery;
    private SortBy sortBy;
    private final ScrollState scrollState = new ScrollState();

    protected ViewState(ViewType type, int titleRes, String query, SortBy sort)
    {
        this.type = type;
        this.titleRes = titleRes;
        this.searchQuery = query;
        this.sortBy = sort;
    }

    public ViewType getType()
    {
        return type;
    }

    /**
     * The sort panel and the card previews are overlays above the list.
     */
    public boolean isTransient()
    {
        return type == ViewType.eViewType_Sort || ViewType.isCardPreview(type);
    }

    public boolean supportsSort()
    {
        return supportsSearch();
    }

    /**
     * The sets, a set's cards and the global search have the search field and the sort panel.
     */
    public boolean supportsSearch()
    {
        return type == ViewType.eViewType_Extensions || type == ViewType.eViewType_Cards
                || type == ViewType.eViewType_GlobalSearch;
    }

    /**
     * Every list keeps its scroll.
     */
    public boolean supportsScroll()
    {
        return type == ViewType.eViewType_Extensions || ViewType.isCardList(type);
    }

    /**
     * A sort never set means the list's default sort.
     */
    public SortBy getSortBy()
    {
        return (sortBy != null) ? sortBy : getDefaultSortBy();
    }

    public void setSortBy(SortBy sortBy)
    {
        this.sortBy = sortBy;
    }

    protected SortBy getDefaultSortBy()
    {
        return SortBy.eSortBy_Number;
    }

    public SortOrder getSortOrder()
    {
        return SortOrder.eSortOrder_ASC;
    }

    public String getSearchQuery()
    {
        return searchQuery;
    }

    public void setSearchQuery(String query)
    {
        searchQuery = query;
    }

    public ScrollState getScrollState()
    {
        return scrollState;
    }

    /**
     * Toolbar title; empty for states without a title resource.
     */
    public String getTitle()
    {
        return (titleRes != 0) ? AppConfig.getInstance().getString(titleRes) : "";
    }

    public int getDrawerLockMode()
    {
        return isTransient() ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED;
    }
}
