/*
 * Abstract shared parent of the completed, failed and cancelled events, so a listener can match
 * all three with one type.
 */
package org.tmatesoft.util.event;

import org.jetbrains.annotations.NotNull;

public abstract class GxActivityFinishedEvent<E extends GxActivity> extends GxActivityAbstractEvent<E> {

    protected GxActivityFinishedEvent(@NotNull E activity) {
        super(activity);
    }

}
