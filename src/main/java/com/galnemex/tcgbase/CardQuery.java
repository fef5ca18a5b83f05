/*
 * Builds an SQL SELECT over the cards, extensions, names and illustrators tables from a few
 * criteria. Setters return this, so calls chain. getSql runs buildSql, which writes the fixed
 * join, appends one AND clause per active filter and ends with ORDER BY. Every user value goes
 * through DatabaseUtils.appendValueToSql, which writes it as an escaped SQL literal. The string is
 * rebuilt on each getSql call, so setter calls made later change the next result.
 */
package com.galnemex.tcgbase;

import android.database.DatabaseUtils;
import android.text.TextUtils;

public class CardQuery {
    /**
     * -1 means no extension filter; any other id, 0 included, adds a clause.
     */
    private int _ExtensionId = -1;
    /**
     * Null or empty means no name filter; the same text also drives the relevance ranking.
     */
    private String _NameFilter = null;

    /**
     * These Any defaults add no clause at all.
     */
    private CardType _CardType = CardType.eCardType_Any;
    private ElementType _ElementType = ElementType.eElementType_Any;
    private CardRarity _Rarity = CardRarity.eCardRarity_Any;

    private SortBy _SortBy = SortBy.eSortBy_Number;
    private SortOrder _SortOrder = SortOrder.eSortOrder_ASC;

    public CardQuery setExtensionId(int id) {
        this._ExtensionId = id;
        return this;
    }

    public CardQuery setNameFilter(String filter) {
        this._NameFilter = filter;
        return this;
    }

    public CardQuery setSortBy(SortBy sort) {
        this._SortBy = sort;
        return this;
    }

    /**
     * Each clause starts with AND because the WHERE written by buildSql already holds the join
     * conditions. Enum values with no case, such as the Any values, fall through every switch and
     * add nothing.
     */
    private void appendFilters(StringBuilder b) {
        // The filter is wrapped in % so it matches anywhere in the name; char becomes AND
        // names.name LIKE '%char%'. A filter of only spaces still filters here, although
        // appendRelevance skips it.
        if (this._NameFilter != null && !this._NameFilter.isEmpty()) {
            b.append("AND names.name LIKE ");
            DatabaseUtils.appendValueToSql(b, "%" + this._NameFilter + "%");
            b.append(" ");
        }

        if (this._ExtensionId != -1) {
            b.append("AND cards.extension_id=");
            DatabaseUtils.appendValueToSql(b, this._ExtensionId);
            b.append(" ");
        }

        // A group value expands into an IN list of its member type ids, so the 1000, 2000 and 3000
        // values themselves never reach the SQL; a single type is matched by equality.
        switch (this._CardType) {
            case eCardType_PokemonAny:
                b.append("AND cards.cardtype_id IN (");
                DatabaseUtils.appendValueToSql(b, CardType.eCardType_PokemonBasic.getValue());
                b.append(",");
                DatabaseUtils.appendValueToSql(b, CardType.eCardType_PokemonEX.getValue());
                b.append(",");
                DatabaseUtils.appendValueToSql(b, CardType.eCardType_PokemonGX.getValue());
                b.append(",");
                DatabaseUtils.appendValueToSql(b, CardType.eCardType_PokemonStage1.getValue());
                b.append(",");
                DatabaseUtils.appendValueToSql(b, CardType.eCardType_PokemonStage2.getValue());
                b.append(",");
                DatabaseUtils.appendValueToSql(b, CardType.eCardType_PokemonMega.getValue());
                b.append(",");
                DatabaseUtils.appendValueToSql(b, CardType.eCardType_PokemonRestored.getValue());
                b.append(",");
                DatabaseUtils.appendValueToSql(b, CardType.eCardType_PokemonBreak.getValue());
                b.append(",");
                DatabaseUtils.appendValueToSql(b, CardType.eCardType_PokemonLegend.getValue());
                b.append(",");
                DatabaseUtils.appendValueToSql(b, CardType.eCardType_PokemonLevelUp.getValue());
                b.append(") ");
                break;
            case eCardType_TrainerAny:
                b.append("AND cards.cardtype_id IN (");
                DatabaseUtils.appendValueToSql(b, CardType.eCardType_TrainerSupporter.getValue());
                b.append(",");
                DatabaseUtils.appendValueToSql(b, CardType.eCardType_TrainerItem.getValue());
                b.append(",");
                DatabaseUtils.appendValueToSql(b, CardType.eCardType_TrainerStadium.getValue());
                b.append(",");
                DatabaseUtils.appendValueToSql(b, CardType.eCardType_TrainerPokemonTool.getValue());
                b.append(") ");
                break;
            case eCardType_EnergyAny:
                b.append("AND cards.cardtype_id IN (");
                DatabaseUtils.appendValueToSql(b, CardType.eCardType_EnergyBasic.getValue());
                b.append(",");
                DatabaseUtils.appendValueToSql(b, CardType.eCardType_EnergySpecial.getValue());
                b.append(") ");
                break;
            case eCardType_PokemonBasic:
            case eCardType_PokemonEX:
            case eCardType_PokemonGX:
            case eCardType_PokemonStage1:
            case eCardType_PokemonStage2:
            case eCardType_PokemonMega:
            case eCardType_PokemonRestored:
            case eCardType_PokemonBreak:
            case eCardType_PokemonLegend:
            case eCardType_PokemonLevelUp:
            case eCardType_TrainerSupporter:
            case eCardType_TrainerItem:
            case eCardType_TrainerStadium:
            case eCardType_TrainerPokemonTool:
            case eCardType_EnergyBasic:
            case eCardType_EnergySpecial:
                b.append("AND cards.cardtype_id=");
                DatabaseUtils.appendValueToSql(b, this._CardType.getValue());
                b.append(" ");
                break;
        }

        // A card matches when either of its two element columns holds the chosen id.
        switch (this._ElementType) {
            case eElementType_Colorless:
            case eElementType_Grass:
            case eElementType_Fire:
            case eElementType_Psychic:
            case eElementType_Metal:
            case eElementType_Fairy:
            case eElementType_Darkness:
            case eElementType_Lightning:
            case eElementType_Dragon:
            case eElementType_Water:
            case eElementType_Fightning:
                b.append("AND (cards.element1_id=");
                DatabaseUtils.appendValueToSql(b, this._ElementType.getValue());
                b.append(" OR cards.element2_id=");
                DatabaseUtils.appendValueToSql(b, this._ElementType.getValue());
                b.append(") ");
                break;
        }

        // Only the four concrete rarities filter.
        switch (this._Rarity) {
            case eCardRarity_Rare:
            case eCardRarity_Common:
            case eCardRarity_Uncommon:
            case eCardRarity_Ultra:
                b.append("AND cards.rarity=");
                DatabaseUtils.appendValueToSql(b, this._Rarity.getValue());
                b.append(" ");
                break;
        }
    }

    /**
     * Ranks how the name matches the filter, and the first true WHEN wins: exact match 0, prefix
     * 1, anywhere 2, suffix 3, otherwise 4; in ascending order lower ranks come first. Writes
     * nothing for a null or blank filter.
     */
    private void appendRelevance(StringBuilder b) {
        if (this._NameFilter != null && TextUtils.getTrimmedLength(this._NameFilter) > 0) {
            b.append("CASE ");
            b.append("WHEN names.name LIKE ");
            DatabaseUtils.appendValueToSql(b, this._NameFilter);
            b.append(" THEN 0 ");
            b.append("WHEN names.name LIKE ");
            DatabaseUtils.appendValueToSql(b, this._NameFilter + "%");
            b.append(" THEN 1 ");
            b.append("WHEN names.name LIKE ");
            DatabaseUtils.appendValueToSql(b, "%" + this._NameFilter + "%");
            b.append(" THEN 2 ");
            b.append("WHEN names.name LIKE ");
            DatabaseUtils.appendValueToSql(b, "%" + this._NameFilter);
            b.append(" THEN 3 ");
            b.append("ELSE 4 ");
            b.append("END ");
        }
    }

    /**
     * Writes the primary sort key, then the relevance rank as a second key when a name filter is
     * set, then one direction keyword.
     */
    private void appendOrder(StringBuilder b) {
        b.append("ORDER BY ");

        switch (this._SortBy) {
            case eSortBy_Health:
                b.append("cards.health ");
                break;
            case eSortBy_Resistance:
                b.append("cast(cards.resistance AS unsigned) ");
                break;
            case eSortBy_Weakness:
                b.append("cast(cards.weakness AS unsigned) ");
                break;
            case eSortBy_Retreat:
                b.append("cast(cards.retreat AS unsigned) ");
                break;
            case eSortBy_Illustrator:
                b.append("cards.illustrator ");
                break;
            case eSortBy_Extensions:
                b.append("cards.extension_id ");
                break;
            case eSortBy_Rarity:
                b.append("cards.rarity ");
                break;
            case eSortBy_Number:
                b.append("cast(cards.number AS unsigned) ");
                break;
            // A relevance sort needs a non-blank filter; without one it falls back to card number,
            // as any unlisted sort does.
            case eSortBy_Relevance:
                if (this._NameFilter != null && TextUtils.getTrimmedLength(this._NameFilter) > 0) {
                    appendRelevance(b);
                }
                else {
                    b.append("cast(cards.number AS unsigned) ");
                }
                break;
            default:
                b.append("cast(cards.number AS unsigned) ");
                break;
        }

        // Adds the rank as a tie-breaker only when it isn't already the first key, so the CASE
        // term never appears twice.
        if (this._NameFilter != null && TextUtils.getTrimmedLength(this._NameFilter) > 0 && this._SortBy != SortBy.eSortBy_Relevance) {
            b.append(",");
            appendRelevance(b);
        }

        // The keyword binds only to the last ORDER BY term. With a health sort, filter char and
        // DESC, the SQL ends ORDER BY cards.health ,CASE … END DESC, so health keeps SQL's default
        // ascending order.
        switch (this._SortOrder) {
            case eSortOrder_DESC:
                b.append("DESC");
                break;
            default:
                b.append("ASC");
                break;
        }
    }

    /**
     * Example: setExtensionId(5).setNameFilter("char") with the other defaults yields SELECT …
     * WHERE names.id = cards.name AND … AND names.name LIKE '%char%' AND cards.extension_id=…
     * ORDER BY cast(cards.number AS unsigned) ,CASE … END ASC; ending in a semicolon. Filters must
     * come before ORDER BY, hence the call order.
     */
    private String buildSql() {
        StringBuilder b = new StringBuilder(512);

        b.append("SELECT cards.number as 'number',extensions.uid as 'uid',names.name as 'name',");
        b.append("illustrators.name as 'illustrator',cards.rarity ");
        b.append("FROM cards, extensions, names, illustrators ");
        b.append("WHERE names.id = cards.name AND extensions.id = cards.extension_id AND illustrators.id = cards.illustrator ");

        appendFilters(b);
        appendOrder(b);

        b.append(";");
        return b.toString();
    }

    public String getSql() {
        return buildSql();
    }

    /**
     * Values are the cardtype_id ids written into the SQL; the group values 0, 1000, 2000 and 3000
     * only select a switch branch and are never written.
     */
    public enum CardType {
        eCardType_Any(0),
        eCardType_PokemonAny(1000),
        eCardType_PokemonBasic(1),
        eCardType_PokemonEX(4),
        eCardType_PokemonGX(17),
        eCardType_PokemonStage1(2),
        eCardType_PokemonStage2(3),
        eCardType_PokemonMega(5),
        eCardType_PokemonRestored(13),
        eCardType_PokemonBreak(14),
        eCardType_PokemonLegend(15),
        eCardType_PokemonLevelUp(16),
        eCardType_TrainerAny(2000),
        eCardType_TrainerSupporter(6),
        eCardType_TrainerItem(7),
        eCardType_TrainerStadium(9),
        eCardType_TrainerPokemonTool(10),
        eCardType_EnergyAny(3000),
        eCardType_EnergyBasic(12),
        eCardType_EnergySpecial(11);

        private int value = 0;

        CardType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Values are matched against element1_id and element2_id; eElementType_Any is never written.
     */
    public enum ElementType {
        eElementType_Any(1000),
        eElementType_Colorless(1),
        eElementType_Grass(2),
        eElementType_Fire(3),
        eElementType_Psychic(4),
        eElementType_Metal(5),
        eElementType_Fairy(6),
        eElementType_Darkness(7),
        eElementType_Lightning(8),
        eElementType_Dragon(9),
        eElementType_Water(10),
        eElementType_Fightning(11);

        private int value = 0;

        ElementType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Values are matched against cards.rarity; eCardRarity_Any is never written.
     */
    public enum CardRarity {
        eCardRarity_Any(0),
        eCardRarity_Rare(1),
        eCardRarity_Common(2),
        eCardRarity_Uncommon(3),
        eCardRarity_Ultra(4);

        private int value = 0;

        CardRarity(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
