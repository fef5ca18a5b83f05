/*
 * Each test builds a fresh AppDriver and asserts on what a user would see: row strings, the
 * toolbar title, view visibility and cell text. The fixture catalogue holds four sets from 2016 to
 * 2018, whose cards have keys such as ash_1. User data is written straight into the database and
 * then shown by reopening a page or restarting. Steps within a test build on each other, so their
 * order matters: a sort, scroll or search set early changes what later checks expect.
 */
package com.galnemex.tcgbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The lists, search, sort, drawer pages, back and rotation, driven through MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The default sets list: year headers in ascending order, each followed by the sets of that
     * year.
     */
    private static final List<String> ALL_SETS =
            Arrays.asList("# 2016", "Ashen Dawn", "Tidal Echoes", "# 2017", "Stormwake", "# 2018", "Crystal Hollow");

    @Test
    public void setsSearchNarrowsByNameAndClearingShowsAll() {
        AppDriver app = new AppDriver();

        app.search("tid");
        // "tid" matches "Tidal Echoes" despite the difference in case, and only that set's year
        // header remains.
        assertEquals(Arrays.asList("# 2016", "Tidal Echoes"), app.rows());

        app.search("no such set");
        // With no match, the empty-list text is shown instead of rows.
        assertEquals(View.VISIBLE, app.view(R.id.itemsTextNothing).getVisibility());

        app.search("");
        // An empty query brings back the full list.
        assertEquals(ALL_SETS, app.rows());
    }

    @Test
    public void sortPanelShowsCurrentSortAndPickReSortsUnderNewHeaders() {
        AppDriver app = new AppDriver();

        app.activity.onOptionsItemSelected(app.menuItem(R.id.options_sort));
        app.settle();
        ViewGroup rows = app.view(R.id.sort_list);
        assertEquals(View.VISIBLE, app.view(R.id.sort_panel).getVisibility());
        // The sets list offers only the two set sorts, and the first row, year, is checked as the
        // current sort.
        assertEquals(2, rows.getChildCount());
        assertTrue(((CheckedTextView) rows.getChildAt(0)).isChecked());
        assertFalse(((CheckedTextView) rows.getChildAt(1)).isChecked());

        AppDriver.clickText(rows, app.activity.getString(R.string.title_sort_generation));
        app.settle();
        // Picking a row both closes the panel and re-sorts, here grouping the sets under
        // generation headers.
        assertEquals(View.GONE, app.view(R.id.sort_panel).getVisibility());
        assertEquals(Arrays.asList("# First", "Ashen Dawn", "Tidal Echoes", "# Second", "Stormwake", "Crystal Hollow"),
                app.rows());

        // A set's cards offer the card sorts; rarity groups them under the rarity titles.
        app.tapRow("Ashen Dawn");
        app.settle();
        app.sortBy(R.string.title_sort_rarity);
        // Number order is kept inside each rarity group, for example ash_1, ash_5, ash_9, ash_12
        // under Common.
        assertEquals(Arrays.asList("# Common", "ash_1", "ash_5", "ash_9", "ash_12", "# Uncommon", "ash_2", "ash_10"),
                app.rows());

        // The sort panel's close button leaves the list as it was.
        app.activity.onOptionsItemSelected(app.menuItem(R.id.options_sort));
        app.settle();
        app.view(R.id.sort_close).performClick();
        app.settle();
        assertEquals(View.GONE, app.view(R.id.sort_panel).getVisibility());
        // Position 1 is the first card under the Common header, so the rarity order is still in
        // place after closing.
        assertEquals("ash_1", app.rows().get(1));
    }

    @Test
    public void setOpensItsCardsWithCountsWishlistMarkAndSearch() {
        AppDriver app = new AppDriver();
        AppDriver.putUserData("mycards", AppDriver.owned("ash", "2", 3, 1));
        AppDriver.putUserData("wishlist", AppDriver.wished("ash", "2"));
        // The restart makes the new activity load the rows that were written directly to the
        // database.
        app = app.restart();

        app.tapRow("Ashen Dawn");
        app.settle();
        assertEquals("Ashen Dawn", app.title());
        // Cards are ordered by number as a number, not as text, so ash_10 comes after ash_9.
        assertEquals(Arrays.asList("ash_1", "ash_2", "ash_5", "ash_9", "ash_10", "ash_12"), app.rows());

        // Cell 1 is ash_2, stored above with quantity 3 and card_limit 1, and wishlisted.
        View owned = app.cell(1);
        assertEquals("2 Emberfox", ((TextView) owned.findViewById(R.id.item_card_textName)).getText().toString());
        assertEquals("H:3", ((TextView) owned.findViewById(R.id.item_card_textCountHolo)).getText().toString());
        assertEquals("P:1", ((TextView) owned.findViewById(R.id.item_card_textCountPlain)).getText().toString());
        assertEquals(View.VISIBLE, owned.findViewById(R.id.item_card_inWhishlist).getVisibility());
        View other = app.cell(0);
        assertEquals("H:0", ((TextView) other.findViewById(R.id.item_card_textCountHolo)).getText().toString());
        // On cards that aren't wishlisted, the wishlist mark is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, other.findViewById(R.id.item_card_inWhishlist).getVisibility());

        app.search("ember");
        assertEquals(Arrays.asList("ash_1", "ash_2", "ash_12"), app.rows());
    }

    @Test
    public void globalSearchRanksExactMatchesFirstAcrossSets() {
        AppDriver app = new AppDriver();

        app.drawer(R.id.nav_globalsearch);
        app.search("Emberfox");

        // The three cards named exactly Emberfox, one from each set that has one, come before the
        // cards that only partly match.
        assertEquals(Arrays.asList("ash_2", "stw_3", "tde_3", "ash_1", "cry_2", "cry_10"), app.rows());
    }

    @Test
    public void myCardsAndWishlistListTheUserDataOrTheEmptyText() {
        AppDriver app = new AppDriver();

        app.drawer(R.id.nav_mycards);
        // Before any user data exists, both pages show the empty text.
        assertEquals(View.VISIBLE, app.view(R.id.itemsTextNothing).getVisibility());
        app.drawer(R.id.nav_wishlist);
        assertEquals(View.VISIBLE, app.view(R.id.itemsTextNothing).getVisibility());

        AppDriver.putUserData("mycards", AppDriver.owned("stw", "3", 2, 4));
        AppDriver.putUserData("mycards", AppDriver.owned("ash", "10", 1, 0));
        AppDriver.putUserData("wishlist", AppDriver.wished("cry", "11"));

        app.drawer(R.id.nav_mycards);
        // Reopening the page through the drawer reloads it, and it now holds the two rows inserted
        // above.
        assertEquals(Arrays.asList("ash_10", "stw_3"), app.rows());
        // Cell 1 is stw_3, stored with quantity 2 and card_limit 4.
        assertEquals("H:2", ((TextView) app.cell(1).findViewById(R.id.item_card_textCountHolo)).getText().toString());
        assertEquals("P:4", ((TextView) app.cell(1).findViewById(R.id.item_card_textCountPlain)).getText().toString());

        app.drawer(R.id.nav_wishlist);
        assertEquals(Arrays.asList("cry_11"), app.rows());
        assertEquals(View.VISIBLE, app.cell(0).findViewById(R.id.item_card_inWhishlist).getVisibility());
    }

    @Test
    public void aboutPageShowsVersionAndWorkingLink() {
        AppDriver app = new AppDriver();

        app.drawer(R.id.nav_about);

        // The about page is the flipper's second child.
        assertEquals(1, ((ViewFlipper) app.view(R.id.main_vf)).getDisplayedChild());
        TextView about = app.view(R.id.about_text);
        assertTrue(about.getText().toString().contains("1.0 (r1)"));
        URLSpan[] links = ((Spanned) about.getText()).getSpans(0, about.length(), URLSpan.class);
        assertTrue(links.length > 0);
        // Clicking the span must start an ACTION_VIEW activity for that span's own URL.
        links[0].onClick(about);
        Intent opened = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(links[0].getURL(), opened.getDataString());
    }

    @Test
    public void backClosesDrawerThenOverlayThenReturnsWithSortAndScroll() {
        AppDriver app = new AppDriver();
        LinearLayoutManager layout = (LinearLayoutManager) app.list().getLayoutManager();
        // Sorting by generation and scrolling to row 4 set up state that the last back must bring
        // back.
        app.sortBy(R.string.title_sort_generation);
        layout.scrollToPositionWithOffset(4, 0);
        app.settle();
        app.layOut();

        app.tapRow("Stormwake");
        app.settle();
        assertEquals("Stormwake", app.title());

        DrawerLayout drawer = app.view(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        app.settle();
        // This first back only closes the open drawer, so the title stays Stormwake.
        app.back();
        // The drawer slides shut frame by frame as the screen is drawn.
        View decor = app.activity.getWindow().getDecorView();
        // Drawing the decor view into an offscreen bitmap on each polling round moves the drawer's
        // closing animation along.
        Canvas screen = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        AppDriver.waitFor(() -> {
            decor.draw(screen);
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        assertEquals("Stormwake", app.title());

        // The preview overlay closes and leaves the list under it as it was.
        List<String> cards = app.rows();
        app.tapRow("stw_3");
        assertEquals(View.VISIBLE, app.view(R.id.preview_layout).getVisibility());
        app.back();
        assertEquals(View.GONE, app.view(R.id.preview_layout).getVisibility());
        // Opening and closing the preview leaves the list beneath it unchanged.
        assertEquals(cards, app.rows());

        // The last back returns to the sets with the generation headers, and row 4 is first
        // visible again.
        app.back();
        assertEquals("Sets", app.title());
        assertEquals("# First", app.rows().get(0));
        app.layOut();
        assertEquals(4, layout.findFirstVisibleItemPosition());

        // A toolbar tap scrolls to the top.
        app.view(R.id.toolbar).performClick();
        // The explicit layout makes the scroll triggered by the tap show up in
        // findFirstVisibleItemPosition.
        app.layOut();
        assertEquals(0, layout.findFirstVisibleItemPosition());
    }

    @Test
    public void configurationChangeReReadsColumnsAndRedrawsThePage() {
        AppDriver app = new AppDriver();
        app.tapRow("Tidal Echoes");
        app.settle();
        GridLayoutManager grid = (GridLayoutManager) app.list().getLayoutManager();
        // The default portrait qualifiers give two columns.
        assertEquals(2, grid.getSpanCount());

        // Only the orientation and screen size change, which the manifest declares, so the running
        // activity handles the change itself instead of being recreated.
        Configuration portrait = new Configuration(app.activity.getResources().getConfiguration());
        Configuration landscape = new Configuration(portrait);
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        landscape.screenWidthDp = 1200;
        landscape.screenHeightDp = 700;
        // Switching the qualifiers changes which resources are read, so the column count comes
        // from the landscape values.
        RuntimeEnvironment.setQualifiers("w1200dp-h700dp-land");
        app.controller.configurationChange(landscape);
        app.settle();

        // The same instance means the activity was not recreated.
        assertSame(app.activity, app.controller.get());
        // The existing grid manager is updated in place to three columns.
        assertEquals(3, grid.getSpanCount());
        assertEquals("Tidal Echoes", app.title());
        assertEquals(Arrays.asList("tde_1", "tde_3", "tde_4", "tde_8", "tde_11"), app.rows());

        // A query in the field still selects the rows after turning back.
        app.search("puddle");
        RuntimeEnvironment.setQualifiers("w320dp-h470dp-port");
        app.controller.configurationChange(portrait);
        app.settle();

        // Back in portrait, the grid returns to two columns, and the field keeps both its query
        // and the filtered rows.
        assertEquals(2, grid.getSpanCount());
        assertEquals("puddle", ((SearchView) app.menuItem(R.id.toolbar_search_field).getActionView()).getQuery().toString());
        assertEquals(Arrays.asList("tde_1"), app.rows());
    }

    @Test
    @Config(qualifiers = "w540dp-h800dp-xhdpi")
    public void layoutAtHighDensityKeepsTheGridMetricsAndGivesTheBarInDp() {
        new AppDriver();
        final AppConfig.LayoutInfo[] reported = {null};
        // The checks below need the listener to be called with the current layout as soon as it is
        // added, because startup has already finished.
        AppConfig.getInstance().addLayoutListener(info -> reported[0] = info);

        // 1080 px in three columns, inside the Grid style's 8 dp paddings with 4 dp spacings.
        assertEquals(344, AppConfig.getInstance().getImageSize().x);
        // The 56 dp bar is 112 px at density 2.
        assertEquals(112, reported[0].actionBarPx);
        assertEquals(56, reported[0].actionBarDp);
    }
}
