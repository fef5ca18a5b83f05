package com.galnemex.tcgbase;

import android.database.DatabaseUtils;

/**
 * Builds one SQL SELECT over extensions with an optional name filter and ordering.
 */
public class ExtensionQuery {
    private String searchText = null;
    private SortBy sortBy = SortBy.eSortBy_Year;

    /**
     * A null or empty text adds no filter.
     */
    public ExtensionQuery setSearchText(String text) {
        this.searchText = text;
        return this;
    }

    public ExtensionQuery setSortBy(SortBy sort) {
        this.sortBy = sort;
        return this;
    }

    /**
     * Generation sorts by generation, then release date; every other sort (and null) by release
     * date.
     */
    public String toSql() {
        StringBuilder b = new StringBuilder(256);

        b.append("SELECT id, uid, name, name_eng, release_date, cards_count, format, generation ");
        b.append("FROM extensions ");

        if (this.searchText != null && !this.searchText.isEmpty()) {
            b.append("WHERE name LIKE ");
            // Quoted and escaped as in CardQuery; the % signs make it a substring match.
            DatabaseUtils.appendValueToSql(b, "%" + this.searchText + "%");
            b.append(" ");
        }

        if (this.sortBy == SortBy.eSortBy_Generation) {
            b.append("ORDER BY generation, release_date");
        }
        else {
            b.append("ORDER BY release_date");
        }

        b.append(";");
        return b.toString();
    }
}
