/*
 * Fills the base adapter with expansion entries from an ExtensionList, building them on a
 * background AsyncTask and adding them one at a time so rows appear as they are made. When the
 * sort mode is set-based, a header entry is put before each run of expansions sharing a release
 * year or generation. loadItems needs the adapter attached, stops any running task, then starts a
 * new one on the list. A pending scroll is applied when the task finishes, and detaching stops the
 * task and empties the source list. The constructor caches the rarity titles keyed by their string
 * resource id.
 */
package com.galnemex.tcgbase;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

public class ItemExpansionAdapter extends BaseItemAdapter {

    /**
     * The list most recently given to loadItems; resetItems empties it on detach.
     */
    private ExtensionList extensions = null;
    /**
     * The task that is running, or null; only one is kept at a time.
     */
    private LoadingTask loadingTask = null;

    private SparseArray<String> rarityNames = new SparseArray<String>();
    private static final int[] rarityTitleIds = {
            R.string.title_rairity_unknown, R.string.title_rairity_rare,
            R.string.title_rairity_common, R.string.title_rairity_uncommon,
            R.string.title_rairity_ultra, R.string.title_rairity_promo,
            R.string.title_rairity_secret
    };

    public ItemExpansionAdapter(Context context) {
        super(context);

        // Keys are the resource ids themselves, so a lookup uses the same id as the array.
        for (int rarityId : rarityTitleIds) {
            rarityNames.put(rarityId, context.getString(rarityId));
        }
    }

    public void loadItems(ExtensionList list, SortBy sortBy) {
        Debug.check(recyclerView != null, "Adapter must been attached to RecyclerView first");

        // The old task is cancelled, so the items it still publishes are dropped in addItem.
        cancelLoading(true);

        extensions = list;
        // For a null or empty list the current items are kept and no task starts.
        if (extensions != null && extensions.size() > 0) {
            items.clear();

            loadingTask = new LoadingTask();
            // The task walks its own copy, so clearing extensions on detach cannot race with it.
            loadingTask.execute(extensions.clone(), sortBy);
        }
    }

    /**
     * Stop item loading, optionally waiting for the running task to end.
     */
    private void cancelLoading(boolean waitEnd) {
        if (loadingTask != null) {
            // Passing true also interrupts the background thread; buildItems checks isCancelled
            // once per expansion.
            loadingTask.cancel(true);

            if (waitEnd) {
                try {
                    // Max 1 sec
                    loadingTask.get(1000, TimeUnit.MILLISECONDS);
                } catch (CancellationException e) {
                    // It's ok, show what you have
                } catch (Throwable t) {
                    // Exceptions other than cancellation, such as a timeout or an interruption,
                    // are logged and not rethrown.
                    Debug.log(t);
                }
            }

            loadingTask = null;
        }
    }

    // must override

    @Override
    protected int getSpanCount() {
        // Sets how many expansion tiles share a row before headers and ads span it.
        return AppConfig.getInstance().getGroupsPerRow();
    }

    @Override
    protected void resetItems() {
        // Called on detach: the load is stopped and the source list cleared; the task iterates its
        // own copy.
        cancelLoading(true);

        // Null when loadItems has never been called.
        if (extensions != null) {
            extensions.clear();
        }
    }

    private class LoadingTask extends AsyncTask {

        /**
         * Each call sends a one-element array, and addItem reads only its first element.
         */
        private void publishItem(BaseItem item) {
            publishProgress(new BaseItem[]{item});

            // Let other threads run between published items
            Thread.yield();
        }

        protected Void buildItems(Object... params) {
            boolean createGroup = false;

            // Expects exactly the list and the SortBy passed by loadItems; any other shape is
            // logged and publishes nothing.
            if (params != null && params.length == 2) {
                ExtensionList list = null;
                SortBy sortBy = SortBy.eSortBy_Year;

                // If a cast fails, list stays null and the loop below is skipped.
                try {
                    list = (ExtensionList) params[0];
                    sortBy = (SortBy) params[1];
                } catch (Throwable t) {
                    Debug.log("ItemExpansionAdapter::LoadingThread::doInBackground() Failed with message %s",
                            t.getMessage());
                }

                if (list != null && list.size() > 0) {
                    Calendar calendar = new GregorianCalendar();
                    String groupTitle = "";
                    String key = "";

                    for (Extension expansion : list) {
                        // Stops within one item after cancelLoading, so an interrupted task does
                        // not keep publishing.
                        if (isCancelled()) break;

                        // For other sort modes createGroup is never set, so the result is a flat
                        // list of expansions.
                        if (sortBy.isSetBased()) {
                            // Sort modes other than year and generation leave key at its last
                            // value, which starts empty, so they make no headers.
                            switch (sortBy) {
                                case eSortBy_Year:
                                    calendar.setTime(expansion.releaseDate);
                                    key = String.valueOf(calendar.get(Calendar.YEAR));
                                    break;
                                case eSortBy_Generation:
                                    key = expansion.generation;
                                    break;
                                default:
                                    break;
                            }

                            // Example: releases in 2019, 2019, 2020 sorted by year give header
                            // "2019", two expansions, header "2020", one expansion; a header is
                            // only added when the key changes from the previous one.
                            if (key.compareTo(groupTitle) != 0) {
                                groupTitle = key;
                                createGroup = true;
                            }
                        }

                        if (createGroup) {
                            publishItem(new HeaderItem(groupTitle));
                            createGroup = false;
                        }

                        publishItem(new ExpansionItem(expansion));
                    }
                }
            } else {
                Debug.log("ItemExpansionAdapter::LoadingThread::doInBackground() Invalid values %s",
                        params.toString());
            }

            return null;
        }

        protected void addItem(BaseItem... newItems) {
            super.onProgressUpdate(newItems);

            // Runs on the main thread; entries that arrive after cancellation are dropped here.
            if (newItems != null && newItems.length > 0 && !isCancelled()) {
                BaseItem newItem = newItems[0];
                // Entries are always appended, so the old size is the new entry's position.
                int position = items.size();
                items.add(newItem);

                notifyItemInserted(position);
            }
        }

        /**
         * AsyncTask does not call onPostExecute for a cancelled task, so the scroll is only
         * applied after a full load.
         */
        protected void finishLoading(Void aVoid) {
            super.onPostExecute(aVoid);

            applyPendingScroll();
        }

        /**
         * The raw AsyncTask overrides pass straight through to the typed helpers above.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return buildItems(objects);
        }

        @Override
        protected void onProgressUpdate(Object[] objects) {
            addItem((BaseItem[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            finishLoading((Void) o);
        }
    }
}
