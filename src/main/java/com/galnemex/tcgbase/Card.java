/*
 * Represents one card of an extension, identified by extension uid and card number. The full
 * constructor describes a catalogue card. The short one describes a collection entry that carries
 * quantity and limit, with an empty name and illustrator and unknown rarity.
 */
package com.galnemex.tcgbase;

public class Card {
    private String number;
    private String name;
    private String illustrator;
    private Rarity rarity;
    private String extensionUid;
    private String key;

    /**
     * Public and mutable, so callers update counts and selection directly; both argument
     * constructors start with selected false.
     */
    public int quantity;
    public int limit;
    public boolean selected;

    /**
     * Leaves every field null, zero or false, including key.
     */
    public Card() {}

    public Card(String number, String name, String illustrator, Rarity rarity, String extensionUid) {
        // The required strings are asserted through Debug.check; rarity is not checked.
        Debug.check(name != null && !name.isEmpty(), "Card name is required");
        Debug.check(number != null && !number.isEmpty(), "Card number is required");
        Debug.check(extensionUid != null && !extensionUid.isEmpty(), "Extansion uid is required");
        Debug.check(illustrator != null && !illustrator.isEmpty(), "Illustrator name is required");

        this.number = number;
        this.name = name;
        this.illustrator = illustrator;
        this.rarity = rarity;

        this.extensionUid = extensionUid;

        // Joins uid and number with an underscore, e.g. uid xy1 and number 12 give xy1_12; both
        // constructors build the key the same way, so a catalogue card and a collection entry
        // match.
        this.key = String.format("%s_%s", this.extensionUid, this.number);

        this.quantity = 0;
        this.limit = 0;
        this.selected = false;
    }

    public Card(String number, String extensionUid, int quantity, int limit) {
        this.number = number;

        this.name = "";
        this.illustrator = "";
        this.rarity = Rarity.eRarity_Unknown;

        this.extensionUid = extensionUid;

        this.key = String.format("%s_%s", this.extensionUid, this.number);

        this.quantity = quantity;
        this.limit = limit;
        this.selected = false;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Rarity getRarity() {
        return rarity;
    }

    public String getIllustrator() {
        return illustrator;
    }

    public String getExtensionUid() {
        return extensionUid;
    }

    public String getKey() {
        return key;
    }
}
