/*
 * Event for the start of an activity, marked at debug level; unlike the finished events, it
 * extends the abstract base directly.
 */
package org.tmatesoft.util.event;

import org.jetbrains.annotations.NotNull;

/**
 * This event notifies that activity is started
 */
@Level(GxLogLevel.DEBUG)
public class GxActivityStartedEvent<A extends GxActivity> extends GxActivityAbstractEvent<A> {

    protected GxActivityStartedEvent(@NotNull A activity) {
        super(activity);
    }

    @Override
    public String toString() {
        return "started";
    }

}
