/*
 * Finished event for an activity that succeeded, marked at info level and carrying Canceller; its
 * text is simply completed.
 */
package org.tmatesoft.util.event;

import org.jetbrains.annotations.NotNull;

/**
 * This event notifies that activity is successfully completed
 */
@Canceller
@Level(GxLogLevel.INFO)
public class GxActivityCompletedEvent<A extends GxActivity> extends GxActivityFinishedEvent<A> {

    protected GxActivityCompletedEvent(@NotNull A activity) {
        super(activity);
    }

    @Override
    public String toString() {
        return "completed";
    }

}
