/*
 * Runs the catalogue and cache classes directly against the Robolectric application context, with
 * no activity. The first test checks that quote characters in search text are treated as data: a
 * name carrying a quote and an OR clause matches nothing, while the plain set name matches one
 * set. The second test fills the image cache with ten entries, touches the oldest one, and checks
 * that an eleventh entry pushes out the least recently used entry and deletes its file.
 */
package com.galnemex.tcgbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules under the lists and the preview: query text with quotes, and the image cache's limit.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void searchTextWithQuotesIsMatchedAsText() {
        DatabaseHelper catalogue = new DatabaseHelper(context);

        assertEquals(0, catalogue.queryExtensions(new ExtensionQuery().setSearchText("Dawn' OR '1'='1").toSql()).size());
        assertEquals(1, catalogue.queryExtensions(new ExtensionQuery().setSearchText("Dawn").toSql()).size());
        assertEquals(0, catalogue.queryCards(new CardQuery().setNameFilter("fox' OR '1'='1")
                .setSortBy(SortBy.eSortBy_Relevance).getSql()).size());
    }

    @Test
    public void imageCacheEvictsTheLeastRecentlyUsedEntryAtTen() throws Exception {
        FileCache cache = FileCache.getInstance();
        cache.init(context);
        File[] files = new File[10];
        for (int i = 0; i < 10; i++) {
            files[i] = cache.getOrCreate("card_" + i).getFile();
            // Spaces the entries out in time, so their order of use is unambiguous.
            Thread.sleep(2);
        }
        // Reading card_0 leaves card_1 as the least recently used of the ten.
        cache.get("card_0");

        cache.getOrCreate("card_10");

        assertNull(cache.get("card_1"));
        assertFalse(files[1].exists());
        assertNotNull(cache.get("card_0"));
        assertTrue(files[0].exists());
    }
}
