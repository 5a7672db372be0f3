/*
 * A task run against a progress monitor; NULL does nothing.
 */
package org.tmatesoft.util;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.event.GxProgressMonitor;

public interface GxRunnable {
    GxRunnable NULL = monitor -> {
    };

    void run(@NotNull GxProgressMonitor monitor);
}
