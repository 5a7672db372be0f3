/*
 * Finished event for an activity that ended with an error, marked at error level; toString uses
 * the throwable's message and reads failed: null when that message is absent.
 */
package org.tmatesoft.util.event;

import org.jetbrains.annotations.NotNull;

@Level(GxLogLevel.ERROR)
public class GxActivityFailedEvent<A extends GxActivity> extends GxActivityFinishedEvent<A> {

    @NotNull private final Throwable error;

    protected GxActivityFailedEvent(@NotNull A activity, @NotNull Throwable error) {
        super(activity);
        this.error = error;
    }

    @NotNull
    public Throwable getError() {
        return error;
    }

    @Override
    public String toString() {
        return "failed: " + error.getMessage();
    }

}
