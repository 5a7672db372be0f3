package org.tmatesoft.util.cache;

import org.jetbrains.annotations.NotNull;

/**
 * This interface should estimates size of cached objects
 */
public interface GxSizeEstimator<T> {

    /**
     * The returned value is summed into the cache total and compared against its limit, so it must
     * use the same unit as the limit.
     */
    long estimate(@NotNull T data);

}
