/*
 * Each sort key carries a title string resource and a set-based flag, and callers read both
 * through getters.
 */
package com.galnemex.tcgbase;

/**
 * Sort keys for set and card lists; set-based sorts group the list under headers.
 */
public enum SortBy {
    /**
     * Year and Generation are the only sorts ExtensionQuery tells apart: it orders by generation
     * only for Generation and by release date for every other key.
     */
    eSortBy_Year(R.string.title_sort_year, true),
    eSortBy_Generation(R.string.title_sort_generation, true),
    eSortBy_Number(R.string.title_sort_number, false),
    eSortBy_Health(R.string.title_sort_health, false),
    eSortBy_Resistance(R.string.title_sort_resistance, false),
    eSortBy_Weakness(R.string.title_sort_weakness, false),
    eSortBy_Retreat(R.string.title_sort_retreat, false),
    eSortBy_Illustrator(R.string.title_sort_illustrator, true),
    eSortBy_Extensions(R.string.title_sort_extensions, true),
    eSortBy_Rarity(R.string.title_sort_rarity, true),
    /**
     * Relevance is not set-based, so a global search in its default sort has no headers.
     */
    eSortBy_Relevance(R.string.title_sort_relevance, false);

    private final int titleRes;
    private final boolean setBased;

    SortBy(int titleRes, boolean setBased) {
        this.titleRes = titleRes;
        this.setBased = setBased;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public boolean isSetBased() {
        return setBased;
    }
}
