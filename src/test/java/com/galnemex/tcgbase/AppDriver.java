/*
 * Wraps one MainActivity built by Robolectric and drives it through the activity's public entry
 * points, then waits for the main looper and the loading work to go quiet before a test checks
 * anything. Construction waits out the loading screen, switches the device offline and settles.
 * Each action (drawer, search, sortBy, back, tapRow) ends with settle or a looper idle, so the
 * next rows() or title() reads a finished state. rows() flattens the adapter into strings that
 * tests compare. putUserData writes straight into the app's database file, so tests reopen a page
 * or restart before expecting that data on screen.
 */
package com.galnemex.tcgbase;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs MainActivity in Robolectric as a user would: taps, drawer entries, the search field, and
 * waits for the background tasks that the app joins to the main looper.
 */
class AppDriver {
    /**
     * Kept so that tests can drive the lifecycle of this same activity, for restarts and
     * configuration changes.
     */
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    AppDriver() {
        // setup() creates, starts and resumes the activity and makes it visible before the driver
        // takes it.
        this(Robolectric.buildActivity(MainActivity.class).setup());
    }

    AppDriver(ActivityController<MainActivity> started) {
        controller = started;
        activity = controller.get();
        // The loading layout turns GONE once startup loading is done. Reading the list earlier
        // would find no rows.
        waitFor(() -> view(R.id.loading_layout).getVisibility() == View.GONE);
        // What a device's sticky connectivity broadcast tells at start; tests go online as they need.
        setOnline(false);
        // Waits for the rows to stop changing before the first test step runs.
        settle();
    }

    /**
     * Polls the condition. Each round advances the main looper's clock by 20 ms and sleeps 5 ms so
     * background threads can post their results, and the wait fails after 15 s of wall time.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Lets the list loading tasks finish: waits until the rows stop changing.
     */
    void settle() {
        // One-element arrays hold the state the lambda must change, because a lambda can only
        // capture effectively final locals.
        final List<String>[] last = new List[] {null};
        final int[] stable = {0};
        waitFor(() -> {
            List<String> now = rows();
            // The count drops back to 0 on any change. The first read never matches the null
            // start, so settling needs ten equal reads after it, which is at least 200 ms of
            // looper time.
            stable[0] = now.equals(last[0]) ? stable[0] + 1 : 0;
            last[0] = now;
            return stable[0] >= 10;
        });
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    RecyclerView list() {
        return view(R.id.itemsView);
    }

    /**
     * What the list holds, row by row: "# title" for a header, "ad" for an ad cell, a set's name,
     * or a card's key.
     */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = list().getAdapter();
        // A list that has no adapter or is not VISIBLE gives an empty list. settle treats that as
        // a stable value like any other.
        if (adapter == null || list().getVisibility() != View.VISIBLE) {
            return rows;
        }
        // Iterates over a copy, so changes to the adapter's list during the loop don't affect it.
        for (BaseItemAdapter.BaseItem item : new ArrayList<>(((BaseItemAdapter) adapter).items)) {
            if (item instanceof BaseItemAdapter.HeaderItem) {
                rows.add("# " + ((BaseItemAdapter.HeaderItem) item).getTitle(activity));
            } else if (item instanceof BaseItemAdapter.ExpansionItem) {
                rows.add(((BaseItemAdapter.ExpansionItem) item).item.name);
            } else if (item instanceof BaseItemAdapter.CardItem) {
                rows.add(((BaseItemAdapter.CardItem) item).card.getKey());
            } else {
                // Every item type not matched above is reported as "ad".
                rows.add("ad");
            }
        }
        return rows;
    }

    String title() {
        return String.valueOf(((Toolbar) view(R.id.toolbar)).getTitle());
    }

    void drawer(int itemId) {
        MenuItem item = ((NavigationView) view(R.id.nav_view)).getMenu().findItem(itemId);
        // Calls the activity's handler directly instead of tapping the drawer, so the drawer
        // doesn't need to be open.
        activity.onNavigationItemSelected(item);
        settle();
    }

    MenuItem menuItem(int id) {
        // Idles first, so any pending menu rebuild is done before the item is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
    }

    void search(String text) {
        MenuItem item = menuItem(R.id.toolbar_search_field);
        // The action view must be expanded before its query is set. Passing false for submit means
        // only the query-text-change callback runs.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
        settle();
    }

    void sortBy(int titleRes) {
        // Opens the panel the same way the toolbar's sort item does, idles so the rows get built,
        // then taps the row whose text is the sort's title.
        activity.onOptionsItemSelected(menuItem(R.id.options_sort));
        shadowOf(Looper.getMainLooper()).idle();
        clickText(view(R.id.sort_list), activity.getString(titleRes));
        settle();
    }

    static void clickText(android.view.ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // contentEquals compares the String with the CharSequence that the TextView returns.
            if (child instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) child).getText())) {
                child.performClick();
                return;
            }
        }
        fail("no row " + text);
    }

    /**
     * Scrolls the list to the row and taps its cell.
     */
    View tapRow(String row) {
        // Finds the position by the row's rows() string, for example a set's name or a card key
        // such as "ash_1".
        int position = rows().indexOf(row);
        if (position < 0) {
            fail("no row " + row + " in " + rows());
        }
        // Scrolling and idling let the RecyclerView bind a holder for a position that may be off
        // screen.
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View cell = cell(position);
        cell.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return cell;
    }

    View cell(int position) {
        // Forces a layout pass first, so the holder for the position exists before the lookup.
        layOut();
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        if (holder == null) {
            fail("row " + position + " not laid out");
        }
        return holder.itemView;
    }

    void layOut() {
        // Measures and lays out the list at its current width, height and position, so reads such
        // as findFirstVisibleItemPosition reflect recent scrolls.
        list().measure(View.MeasureSpec.makeMeasureSpec(list().getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list().getHeight(), View.MeasureSpec.EXACTLY));
        list().layout(list().getLeft(), list().getTop(), list().getRight(), list().getBottom());
    }

    /**
     * Sets the device on or off line and sends the connectivity broadcast the app listens to.
     */
    void setOnline(boolean online) {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // Offline means a null active network. Online means a connected Wi-Fi network.
        shadowOf(manager).setActiveNetworkInfo(online
                ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED)
                : null);
        // The broadcast prompts the app's receiver to read the network state that was just set.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void back() {
        activity.onBackPressed();
        settle();
    }

    /**
     * Closes the app and starts it again, as a user would to see data changed while it ran.
     */
    AppDriver restart() {
        // Fully tears down the old activity before a new one is built. The new activity sees what
        // the old one left in the database and preferences on disk.
        controller.pause().stop().destroy();
        return new AppDriver();
    }

    static void putUserData(String table, ContentValues values) {
        // Opens the app's database file by its configured path and closes it after the single
        // insert.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(AppConfig.getInstance().getDatabasePath(), null);
        db.insert(table, null, values);
        db.close();
    }

    /**
     * Builds a row for the mycards table. The tests read quantity as the "H:" count and card_limit
     * as the "P:" count.
     */
    static ContentValues owned(String uid, String number, int quantity, int limit) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("number", number);
        values.put("quantity", quantity);
        values.put("card_limit", limit);
        return values;
    }

    static ContentValues wished(String uid, String number) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("number", number);
        return values;
    }
}
