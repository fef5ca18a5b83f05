package com.galnemex.tcgbase;

import java.util.Vector;

/**
 * A Vector of extensions, in query order.
 */
public class ExtensionList extends Vector<Extension> {
}
