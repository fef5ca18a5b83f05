/*
 * Feeds a RecyclerView with card items built from a CardList, adding group headers and ad
 * separators as it goes. loadCards cancels any earlier load, works out separator spacing from the
 * row and column counts sent by the layout listener, and starts an AsyncTask over a clone of the
 * list. The task walks the cards in the background, copying stock data from the CardSource and
 * marking local cards, and publishes items one at a time; on the UI thread each is appended and
 * notified. Lookups by index share one lock with the card field.
 */
package com.galnemex.tcgbase;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ItemCardAdapter extends BaseItemAdapter {
    /**
     * Rarity title resource ids; each is mapped to its localized string in rarityNames, which the
     * rarity grouping reads by a card's title resource.
     */
    private static final int[] rarityTitleIds ={
            R.string.title_rairity_unknown,
            R.string.title_rairity_rare,
            R.string.title_rairity_common,
            R.string.title_rairity_uncommon,
            R.string.title_rairity_ultra,
            R.string.title_rairity_promo,
            R.string.title_rairity_secret};

    private CardSource cardSource = null;

    private final ReentrantLock lock = new ReentrantLock();
    private CardList cards = null;

    private LoadingTask loadingTask = null;

    private SparseArray<String> rarityNames = new SparseArray<>();

    /**
     * Items per separator row as a fraction; the separator spacing is divided by it.
     */
    private float itemRatio = 0.25f;
    private int columnCount = 0;
    private int rowCount = 0;

    public ItemCardAdapter(Context context, CardSource src) {
        super(context);

        cardSource = src;
        itemRatio = AppConfig.getInstance().getSettings().getLayoutSettings().itemRatio;

        AppConfig.getInstance().addLayoutListener(new AppConfig.LayoutListener() {
            @Override
            public void onLayoutChanged(AppConfig.LayoutInfo info) {
                ItemCardAdapter.this.columnCount = info.imagesPerRow;
                ItemCardAdapter.this.rowCount = info.imageRowCount;
            }
        });

        for(int key : rarityTitleIds) {
            rarityNames.put(key, context.getString(key));
        }
    }

    /**
     * Each accessor takes the lock and releases it on every branch before returning.
     */
    public int getCardCount() {
        lock.lock();
        if ( cards != null ) {
            int result = cards.size();
            lock.unlock();
            return result;
        } else {
            lock.unlock();
            return 0;
        }
    }

    public Card getItem(int position) {
        lock.lock();
        if (cards != null && position >= 0 && position < cards.size()) {
            Card card = cards.get(position);
            lock.unlock();
            return card;
        } else {
            lock.unlock();
            return null;
        }
    }

    /**
     * Wraps around: after the last card comes index 0. With no cards getItem gets index 0 and
     * returns null.
     */
    public Card getNextCard(int currentIndex) {
        int nextIndex = currentIndex + 1;
        if ( nextIndex >= getCardCount() ) {
            nextIndex = 0;
        }

        return getItem(nextIndex);
    }

    /**
     * Wraps from 0 to the last index; with no cards that is -1, and getItem returns null.
     */
    public Card getPrevCard(int currentIndex) {
        int prevIndex = currentIndex - 1;
        if ( prevIndex < 0 ) {
            prevIndex = getCardCount() - 1;
        }

        return getItem(prevIndex);
    }

    /**
     * Uses lastIndexOf, so when a card appears more than once the later position is returned; -1
     * with no list.
     */
    public int indexOfCard(Card card) {
        lock.lock();
        if ( cards != null ) {
            int result = cards.lastIndexOf(card);
            lock.unlock();
            return result;
        } else {
            lock.unlock();
            return -1;
        }
    }

    /**
     * Spacing is counted in cards. With 4 rows of 3 and itemRatio 0.25, (12-3)/0.25 = 36; a single
     * row of 3 gives 3/0.25 = 12; either is raised to at least 2 rows, here 6.
     */
    public void loadCards(CardList newCards, final Boolean addSeparators, SortBy sortBy) {
        Debug.check(recyclerView != null, "Adapter must been attached to RecyclerView first");
        // The old task is cancelled before cards is replaced, so the items it still publishes from
        // the old list are dropped in addItem.
        cancelLoading(true);

        cards = newCards;
        Integer seperatorSpacing = 0;
        if ( addSeparators ) {
            int count = rowCount * columnCount;
            if ( rowCount > 1 ) {
                // We see min half of the firs and last row.
                // There we Separator won't count for that total count
                seperatorSpacing = (int) Math.ceil( ((float)count - (float)columnCount) / itemRatio );
            } else {
                // A single row is laid out fully
                seperatorSpacing = (int) Math.ceil( (float)count/ itemRatio );
            }
            // Adjust to a minimum of 2 rows
            count = 2 * columnCount;
            if ( seperatorSpacing < count ) {
                seperatorSpacing = count;
            }
        }

        // A null or empty list starts no task and leaves the current items in place.
        if ( cards != null && cards.size() > 0 ) {
            items.clear(); // Wipe current adapter
            loadingTask = new LoadingTask();
            // Argument order must match the casts in buildItems: card list, sort order, separator
            // flag, spacing.
            loadingTask.execute(cards.clone(), sortBy, addSeparators, seperatorSpacing);
        }
    }

    @Override
    protected int getSpanCount() {
        return AppConfig.getInstance().getImagesPerRow();
    }

    private class LoadingTask extends AsyncTask<Object, BaseItem, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            return buildItems(params);
        }

        @Override
        protected void onProgressUpdate(BaseItem... values) {
            addItem(values);
        }

        @Override
        protected void onPostExecute(Void voids) {
            finishLoad(voids);
        }

        /**
         * Yields after each item so the UI thread can append items while the loop is still
         * running.
         */
        private void publishItem(BaseItem item) {
            publishProgress(item);
            Thread.yield();
        }

        /**
         * Each cast failure is logged and the default kept; a failed list cast leaves the list
         * null, so nothing is built.
         */
        protected Void buildItems(Object... params) {
            if (params != null && params.length == 4) {
                CardList cards = null;
                try {
                    cards = (CardList) params[0];
                } catch (Throwable ex) {
                    Debug.log("ItemCardAdapter::LoadingThread::doInBackground() Failed with message %s", ex.getMessage());
                }

                SortBy sortBy = SortBy.eSortBy_Number;
                Boolean seperators = null;
                try {
                    sortBy = (SortBy) params[1];
                    seperators = (Boolean)params[2];
                } catch (Throwable ex) {
                    Debug.log("ItemCardAdapter::LoadingThread::doInBackground() Failed with message %s", ex.getMessage());
                }
                Integer seperatorSpacing = 0;
                try {
                    seperatorSpacing = (Integer)params[3];
                } catch (Throwable ex) {
                    Debug.log("ItemCardAdapter::LoadingThread::doInBackground() Failed with message %s", ex.getMessage());
                }
                if ( cards != null && cards.size() > 0 ) {
                    int itemCount = cards.size();

                    String lastGroupTitle = "";
                    int lastSeparatorPosition = -1;
                    Boolean addSeparator = false;
                    Boolean addHeader = false;

                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            return null;
                        }

                        Card card = cards.get(i);
                        // Set-based sorts add a header whenever the group title changes. A
                        // separator goes with the first header, or a later header at least
                        // seperatorSpacing cards after the last separator, so separators fall only
                        // at group starts.
                        if ( sortBy.isSetBased() ) {
                            String currentGroup = "";
                            switch(sortBy) {
                                case eSortBy_Extensions:
                                    currentGroup = card.getExtensionUid();
                                    break;
                                case eSortBy_Illustrator:
                                    currentGroup = card.getIllustrator();
                                    break;
                                case eSortBy_Rarity:
                                    // Unknown rarities fall back to the literal "< ? >" title.
                                    currentGroup = rarityNames.get(card.getRarity().getTitleRes(),"< ? >");
                                    break;
                                default: {
                                    Debug.log("ItemCardAdapter::LoadingThread::doInBackground() Unsupported sorty type '%s'", sortBy.toString() );
                                }
                            }

                            if ( currentGroup.compareTo(lastGroupTitle) != 0 ) {
                                addHeader = true;
                                lastGroupTitle = currentGroup;

                                // First Header? Or Header after separator spacing position?
                                if ( seperators &&
                                        (lastSeparatorPosition == -1 ||
                                         (i - lastSeparatorPosition) >= seperatorSpacing) ) {
                                    addSeparator = true;
                                }
                            }
                        } else { // regular seperator
                            // Otherwise separators fall every seperatorSpacing cards starting at
                            // card 0, so with spacing 36 before cards 0, 36 and 72.
                            if ( seperators && (i % seperatorSpacing == 0) ) {
                                addSeparator = true;
                            }
                        }

                        // Order in the list is separator, then header, then the card.
                        if ( addSeparator ) {
                            publishItem( new AdsItem() );
                            addSeparator = false;
                            lastSeparatorPosition = i;
                        }

                        if (addHeader) {
                            publishItem( new HeaderItem(lastGroupTitle) );
                            addHeader = false;
                        }

                        // Cancellation is checked after each lookup, so a cancelled load stops
                        // without publishing the card.
                        Card remoteCard = cardSource.findRemoteCard(card);
                        if ( isCancelled() ) {
                            return null;
                        }

                        // Limit and quantity come from the remote record when one exists.
                        if ( remoteCard != null ) {
                            card.limit = remoteCard.limit;
                            card.quantity = remoteCard.quantity;
                        }

                        // Any local match marks the card as selected.
                        Card localCard = cardSource.findLocalCard(card);
                        if ( isCancelled() ) {
                            return null;
                        } else if ( localCard != null ) {
                            card.selected = true;
                        }

                        publishItem( new CardItem(card) );
                    }
                }
            } else {
                Debug.log("ItemCardAdapter::LoadingThread::doInBackground() Invalid values %s",params.toString());
            }

            return null;
        }

        /**
         * Runs on the UI thread; each item is appended at the end and announced at that position.
         */
        protected void addItem(BaseItem... values) {
            super.onProgressUpdate(values);
            if ( values != null && values.length > 0 && ! isCancelled() ) {
                BaseItem item = values[0];
                int position = items.size();
                items.add(item);
                notifyItemInserted(position);
            }
        }

        /**
         * Runs only after a load that was not cancelled, since AsyncTask calls onCancelled
         * instead; the pending scroll is applied once all items are present.
         */
        protected void finishLoad(Void v) {
            super.onPostExecute(v);
            applyPendingScroll();
        }
    }

    /**
     * cancel(true) also interrupts the background thread between lookups.
     */
    private void cancelLoading(boolean wait) {
        if ( loadingTask != null ) {
            // Cancel current loading task
            loadingTask.cancel(true);
            // A CancellationException from get is the normal outcome for a cancelled task and is
            // ignored; a timeout after 1000 ms or any other failure is logged.
            if ( wait ) {
                try {
                    // Wait for it to finish
                    loadingTask.get(1000, TimeUnit.MILLISECONDS);
                } catch (CancellationException ignore) {

                } catch (Throwable ex) {
                    Debug.logException(ex);
                }
            }

            // The field is cleared in every case, so a later call does nothing until a new load
            // starts.
            loadingTask = null;
        }
    }

    /**
     * Stops any running load before the card list is emptied.
     */
    @Override protected void resetItems() {
        cancelLoading(true);
        cards.clear();
    }
}
