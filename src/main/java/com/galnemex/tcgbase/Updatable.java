/*
 * Contract for objects with a single parameterless update operation.
 */
package com.galnemex.tcgbase;

public interface Updatable {

    public void update();
}
