/*
 * Checks the size-limited cache, with string length as each entry's weight. It covers evicting the
 * largest entry once the limit is passed, disposing the cache, and removing entries whose handles
 * are dropped.
 */
package org.tmatesoft.util.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class GxCacheTest {

    // job 12: size-limited cache
    @Test
    void totalStaysUnderTheLimitByEvictingTheLargest() {
        GxCache<String> cache = new GxCache<>(String::length, 10);
        GxCacheEntry<String> small = cache.add("aaaa");
        GxCacheEntry<String> large = cache.add("bbbbbb");
        assertEquals(10, cache.getTotal());
        // 4 + 6 already equals the limit of 10. Adding 2 gives 12, and evicting the entry of
        // weight 6 leaves 6.
        GxCacheEntry<String> added = cache.add("cc");
        assertEquals(6, cache.getTotal());
        assertNull(large.getData());
        assertEquals("aaaa", small.getData());
        assertEquals("cc", added.getData());

        cache.dispose();
        assertEquals(0, cache.getTotal());
        assertNull(small.getData());
        assertNull(added.getData());
    }

    @Test
    void droppedEntriesAreReclaimed() throws InterruptedException {
        GxCache<String> cache = new GxCache<>(String::length, 100);
        GxCacheEntry<String> kept = cache.add("kept");
        cache.add("dropped");
        assertEquals(11, cache.getTotal());
        // The second entry's handle is never stored, so it can be collected. Each add of the
        // weightless "" leaves the total unchanged while the loop waits, at most 100 rounds, for
        // the total to fall from 11 to 4.
        for (int i = 0; i < 100 && cache.getTotal() != 4; i++) {
            System.gc();
            Thread.sleep(10);
            cache.add("");
        }
        assertEquals(4, cache.getTotal());
        assertEquals("kept", kept.getData());
    }
}
