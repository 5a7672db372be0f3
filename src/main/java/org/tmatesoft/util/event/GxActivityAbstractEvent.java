/*
 * Base event holding its activity plus a progress monitor that is filled by field injection, not
 * by the constructor, so getMonitor returns null until an injector has processed the event.
 */
package org.tmatesoft.util.event;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;

public class GxActivityAbstractEvent<A extends GxActivity> implements GxActivityEvent<A> {

    @NotNull private final A activity;
    @Inject private GxProgressMonitor monitor;

    protected GxActivityAbstractEvent(@NotNull A activity) {
        this.activity = activity;
    }

    @NotNull
    public GxProgressMonitor getMonitor() {
        return monitor;
    }

    @NotNull
    @Override
    public A getActivity() {
        return activity;
    }

}
