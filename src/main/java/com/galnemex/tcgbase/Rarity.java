/*
 * Maps the stored rarity number to an enum that carries the title resource shown for it; fromValue
 * turns bad numbers into Unknown instead of throwing.
 */
package com.galnemex.tcgbase;

/**
 * Card rarity; the ordinal is the value stored in cards.rarity.
 */
public enum Rarity {
    /**
     * Declaration order is the stored value: Unknown is 0 and Secret is 6. Reordering or inserting
     * changes what existing rows mean.
     */
    eRarity_Unknown(R.string.title_rairity_unknown),
    eRarity_Rare(R.string.title_rairity_rare),
    eRarity_Common(R.string.title_rairity_common),
    eRarity_Uncommon(R.string.title_rairity_uncommon),
    eRarity_Ultra(R.string.title_rairity_ultra),
    eRarity_Promo(R.string.title_rairity_promo),
    eRarity_Secret(R.string.title_rairity_secret);

    private final int titleRes;

    Rarity(int titleRes) {
        this.titleRes = titleRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    /**
     * Values outside 0..6 give eRarity_Unknown.
     */
    public static Rarity fromValue(int value) {
        // For example, 3 gives eRarity_Uncommon, while 7 or -1 gives eRarity_Unknown.
        Rarity[] all = values();
        if (value < 0 || value >= all.length) {
            return eRarity_Unknown;
        }
        return all[value];
    }
}
