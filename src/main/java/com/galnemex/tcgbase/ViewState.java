package com.galnemex.tcgbase;

import android.support.v4.widget.DrawerLayout;

/**
 * One entry of the navigation stack: its view type, title, search query, sort and saved scroll.
 * Subclasses only say what they support; transient states are overlays that lock the drawer.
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

    public boolean isTransient()
    {
        return false;
    }

    public boolean supportsSort()
    {
        return false;
    }

    public boolean supportsSearch()
    {
        return false;
    }

    public boolean supportsScroll()
    {
        return false;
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
        return (titleRes != 0) ? AppConfig.getInstance().getString2(titleRes) : "";
    }

    public int getDrawerLockMode()
    {
        return isTransient() ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED;
    }
}
