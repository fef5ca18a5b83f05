/*
 * A synchronized, growable Vector of cards created with an initial capacity.
 */
package com.galnemex.tcgbase;

import java.util.Vector;

public class CardList extends Vector<Card> {
    public CardList(int capacity) {
        super(capacity);
    }
}
