/*
 * Holds one cached value that dispose releases, after which getData returns null even though
 * callers may still hold the entry.
 */
package org.tmatesoft.util.cache;

import org.jetbrains.annotations.Nullable;

/**
 * This class implements cache entry that can be disposed
 */
public class GxCacheEntry<T> {

    @Nullable private T data;

    public GxCacheEntry(@Nullable T data) {
        this.data = data;
    }

    @Nullable
    @SuppressWarnings("unused")
    public T getData() {
        return data;
    }

    @SuppressWarnings("unused")
    public boolean dispose() {
        final T tmp = this.data;
        this.data = null;
        return tmp != null;
    }

}
