package com.galnemex.tcgbase;

import java.util.Date;

/**
 * One card set (extension) as read from the catalogue's extensions table.
 */
public class Extension {
    /**
     * Play format; the ordinal is the value stored in extensions.format.
     */
    public enum Format {
        eFormat_Standard(R.string.title_format_standard, R.color.format_standard),
        eFormat_Expanded(R.string.title_format_expanded, R.color.format_expanded),
        eFormat_Unlimited(R.string.title_format_unlimited, R.color.format_unlimited);

        private final int titleRes;
        private final int colorRes;

        Format(int titleRes, int colorRes) {
            this.titleRes = titleRes;
            this.colorRes = colorRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public int getColorRes() {
            return colorRes;
        }
    }

    public int id;
    public String uid;
    public String name;
    public String nameEng;
    public Date releaseDate;
    public int cardsCount;
    public Format format;
    public String generation;
}
