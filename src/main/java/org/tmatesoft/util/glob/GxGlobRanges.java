/*
 * Capture contract: add opens a range, complete closes it, reset rolls back to a tagged range,
 * apply reads one by index.
 */
package org.tmatesoft.util.glob;

import java.util.function.Function;

abstract class GxGlobRanges implements Function<Object, CharSequence> {
    public abstract int size();

    @Override
    public abstract CharSequence apply(Object key);

    public abstract GxGlobRanges add(int start);

    public abstract GxGlobRanges add(int start, int id);

    public abstract GxGlobRanges complete(int end);

    public abstract GxGlobRanges reset(int id);
}
