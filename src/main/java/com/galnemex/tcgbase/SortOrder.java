package com.galnemex.tcgbase;

/**
 * Direction of a sort.
 */
public enum SortOrder {
    eSortOrder_ASC,
    eSortOrder_DESC
}
