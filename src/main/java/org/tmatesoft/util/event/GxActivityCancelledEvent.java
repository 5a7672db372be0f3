/*
 * Finished event for an activity stopped by a GxCancelException, marked at warning level; it keeps
 * the exception so listeners can read its reason, and its message appears in toString.
 */
package org.tmatesoft.util.event;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.error.GxCancelException;

@Level(GxLogLevel.WARN)
public class GxActivityCancelledEvent<A extends GxActivity> extends GxActivityFinishedEvent<A> {

    @NotNull private final GxCancelException cancelException;

    protected GxActivityCancelledEvent(@NotNull A activity, @NotNull GxCancelException cancelException) {
        super(activity);
        this.cancelException = cancelException;
    }

    @NotNull
    public GxCancelException getCancelException() {
        return cancelException;
    }

    @Override
    public String toString() {
        return "cancelled: " + cancelException.getMessage();
    }

}
