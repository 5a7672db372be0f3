/*
 * Keeps a size-bounded set of cached values. add wraps each value in a GxCacheEntry, hands that
 * strong entry back to the caller, and keeps only a weak reference to it, tagged with the size the
 * estimator reported. After each add, the running total of sizes is compared with the limit, and
 * the largest entries are disposed until the total fits. Entries whose GxCacheEntry was garbage
 * collected show up on a reference queue, and their sizes are taken off the total at the start of
 * the next add.
 */
package org.tmatesoft.util.cache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.PriorityQueue;

import org.jetbrains.annotations.NotNull;

/**
 * This class implements limited-size thread-unsafe cache
 */
public class GxCache<T> {

    @NotNull private final GxSizeEstimator<T> estimator;
    private final long limit;
    private long total;
    @NotNull private final PriorityQueue<WeakEntry<T>> queue;
    @NotNull private final ReferenceQueue<GxCacheEntry<T>> garbageCollectedEntries;

    public GxCache(@NotNull GxSizeEstimator<T> estimator, long limit) {
        this.estimator = estimator;
        this.limit = limit;
        // Reversing WeakEntry's ascending size order makes poll return the largest entry, so
        // eviction removes big entries first; for example, sizes 10, 40 and 25 leave in the order
        // 40, 25, 10.
        this.queue = new PriorityQueue<WeakEntry<T>>(Comparator.reverseOrder());
        this.garbageCollectedEntries = new ReferenceQueue<GxCacheEntry<T>>();
    }

    public long getLimit() {
        return limit;
    }

    public long getTotal() {
        return total;
    }

    /**
     * The caller must keep the returned entry reachable, since the cache holds it only weakly. If
     * the new entry is the largest and the total exceeds the limit, it is evicted at once, so its
     * data can already be null on return.
     */
    public GxCacheEntry<T> add(@NotNull T data) {
        // Purging first means entries already collected do not count against the limit when the
        // overflow check runs.
        removeGarbageCollectedEntries();
        final long size = estimator.estimate(data);
        final GxCacheEntry<T> strongEntry = new GxCacheEntry<T>(data);
        final WeakEntry<T> weakEntry = new WeakEntry<T>(strongEntry, size, garbageCollectedEntries);
        queue.add(weakEntry);
        total += size;
        removeOverflowEntries();
        return strongEntry;
    }

    private void removeGarbageCollectedEntries() {
        while (true) {
            final WeakEntry<T> weakEntry = (WeakEntry<T>) garbageCollectedEntries.poll();
            if (weakEntry == null) {
                break;
            }
            final GxCacheEntry<T> strongEntry = weakEntry.get();
            // get usually returns null here because weak references are cleared before they are
            // enqueued, so the check covers both cases.
            if (strongEntry != null) {
                strongEntry.dispose();
            }
            // remove returns false when overflow eviction already polled this entry out, which
            // keeps its size from being subtracted twice.
            final boolean removed = queue.remove(weakEntry);
            if (removed) {
                total = Math.max(0L, total - weakEntry.size);
            }
        }
    }

    private void removeOverflowEntries() {
        // Evicts largest first until the total fits; for example, with limit 100 and entries of 60
        // and 50 (total 110), the 60 goes and the total becomes 50.
        while (total > limit) {
            final WeakEntry<T> weakEntry = queue.poll();
            if (weakEntry == null) {
                break;
            }
            final GxCacheEntry<?> strongEntry = weakEntry.get();
            if (strongEntry != null) {
                strongEntry.dispose();
            }
            // The size is subtracted even when the referent was already cleared, because the entry
            // was still counted in the total.
            total = Math.max(0L, total - weakEntry.size);
        }
    }

    @SuppressWarnings("unused")
    public void dispose() {
        while (true) {
            final WeakEntry<T> weakEntry = queue.poll();
            if (weakEntry == null) {
                break;
            }
            final GxCacheEntry<T> strongEntry = weakEntry.get();
            if (strongEntry != null) {
                strongEntry.dispose();
            }
        }
        while (garbageCollectedEntries.poll() != null);
        this.total = 0L;
    }

    private static class WeakEntry<T>
        extends WeakReference<GxCacheEntry<T>>
        implements Comparable<WeakEntry<T>> {

        /**
         * Fixed at add time from the estimator; it is used both for ordering and for subtracting
         * from the total.
         */
        private final long size;

        public WeakEntry(
                @NotNull GxCacheEntry<T> strongEntry,
                long size,
                @NotNull ReferenceQueue<? super GxCacheEntry<T>> referenceQueue) {
            super(strongEntry, referenceQueue);
            this.size = size;
        }

        @Override
        public int compareTo(@NotNull WeakEntry<T> other) {
            // Ascending by estimated size; the cache's queue reverses this order.
            return Long.compare(this.size, other.size);
        }

    }

}
