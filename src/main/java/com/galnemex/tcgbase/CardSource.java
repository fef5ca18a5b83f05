package com.galnemex.tcgbase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Stack;

/**
 * The user's own data from user.db: owned cards (with quantity and limit) and the wishlist. Each
 * refresh() reads both into a new snapshot on a stack and pop() returns to the previous one;
 * lookups use the newest snapshot.
 */
public class CardSource {
    private static final String CREATE_MYCARDS =
            "CREATE TABLE IF NOT EXISTS mycards (uid TEXT, number TEXT, quantity INTEGER, card_limit INTEGER)";
    private static final String CREATE_WISHLIST =
            "CREATE TABLE IF NOT EXISTS wishlist (uid TEXT, number TEXT)";
    private static final String SELECT_MYCARDS =
            "SELECT uid, number, quantity, card_limit FROM mycards ORDER BY uid, CAST(number AS INTEGER), number";
    private static final String SELECT_WISHLIST =
            "SELECT uid, number FROM wishlist ORDER BY uid, CAST(number AS INTEGER), number";

    /**
     * Never changed after it is pushed, so readers only need the stack lock to fetch it.
     */
    private static class Snapshot {
        final CardList myCards = new CardList(16);
        final CardList wishlist = new CardList(16);
    }

    private static final Snapshot NO_DATA = new Snapshot();

    private final Stack<Snapshot> snapshots = new Stack<>();

    /**
     * Always pushes a snapshot, empty when user.db cannot be read, so every refresh() has its
     * pop().
     */
    public void refresh() {
        Snapshot snapshot = new Snapshot();

        try {
            File file = new File(AppConfig.getInstance().getDatabasePath());
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                Debug.log("CardSource: failed to create %s", dir.getPath());
            }

            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
            try {
                db.execSQL(CREATE_MYCARDS);
                db.execSQL(CREATE_WISHLIST);

                try (Cursor cursor = db.rawQuery(SELECT_MYCARDS, null)) {
                    while (cursor.moveToNext()) {
                        snapshot.myCards.add(new Card(cursor.getString(1), cursor.getString(0),
                                cursor.getInt(2), cursor.getInt(3)));
                    }
                }

                try (Cursor cursor = db.rawQuery(SELECT_WISHLIST, null)) {
                    while (cursor.moveToNext()) {
                        snapshot.wishlist.add(new Card(cursor.getString(1), cursor.getString(0), 0, 0));
                    }
                }
            }
            finally {
                db.close();
            }
        }
        catch (Exception e) {
            Debug.logException(e);
            snapshot = new Snapshot();
        }

        synchronized (snapshots) {
            snapshots.push(snapshot);
        }
    }

    /**
     * Drops the newest snapshot; the last one is kept.
     */
    public void pop() {
        synchronized (snapshots) {
            if (snapshots.size() > 1) {
                snapshots.pop();
            }
        }
    }

    public CardList myCards() {
        return copy(current().myCards);
    }

    public CardList wishlist() {
        return copy(current().wishlist);
    }

    /**
     * The owned copy of the card (same key), or null.
     */
    public Card findRemoteCard(Card card) {
        return find(current().myCards, card);
    }

    /**
     * The wishlisted copy of the card (same key), or null.
     */
    public Card findLocalCard(Card card) {
        return find(current().wishlist, card);
    }

    /**
     * Index of the following card in the owned list, or else the wishlist, holding this card; -1
     * when the card is last or in neither.
     */
    public int nextOf(Card card) {
        return neighbourOf(card, 1);
    }

    public int prevOf(Card card) {
        return neighbourOf(card, -1);
    }

    private int neighbourOf(Card card, int step) {
        Snapshot snapshot = current();

        CardList list = snapshot.myCards;
        int index = indexOf(list, card);
        if (index == -1) {
            list = snapshot.wishlist;
            index = indexOf(list, card);
        }
        if (index == -1) {
            return -1;
        }

        int neighbour = index + step;
        return (neighbour >= 0 && neighbour < list.size()) ? neighbour : -1;
    }

    /**
     * Before the first refresh() there is no data: an empty snapshot.
     */
    private Snapshot current() {
        synchronized (snapshots) {
            return snapshots.isEmpty() ? NO_DATA : snapshots.peek();
        }
    }

    private static Card find(CardList list, Card card) {
        int index = indexOf(list, card);
        return index == -1 ? null : list.get(index);
    }

    private static int indexOf(CardList list, Card card) {
        if (card == null || card.getKey() == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            if (card.getKey().equals(list.get(i).getKey())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * New cards too, so the caller may clear the list or change the cards freely.
     */
    private static CardList copy(CardList source) {
        CardList result = new CardList(source.size());
        for (Card card : source) {
            result.add(new Card(card.getNumber(), card.getExtensionUid(), card.quantity, card.limit));
        }
        return result;
    }
}
