package com.galnemex.tcgbase;

/**
 * Prepares catalogue text for display.
 */
public final class TextFormatter {
    private TextFormatter() {
    }

    /**
     * Null gives "", anything else the trimmed text.
     */
    public static String format(String text) {
        return text == null ? "" : text.trim();
    }
}
