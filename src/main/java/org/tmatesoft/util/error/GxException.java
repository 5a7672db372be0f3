/*
 * Unchecked base exception whose message is built by GxUtil.format from a pattern and its
 * arguments; wrap turns any throwable into this type.
 */
package org.tmatesoft.util.error;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.GxUtil;

/**
 * This is a gx-util toolkit base exception
 */
public class GxException extends RuntimeException {

    public GxException(String message, Object... args) {
        super(GxUtil.format(message, args));
    }

    public GxException(Throwable cause, String message, Object... args) {
        super(GxUtil.format(message, args), cause);
    }

    @NotNull
    public static GxException wrap(@NotNull Throwable th) {
        return wrap(th, null);
    }

    @NotNull
    public static GxException wrap(@NotNull Throwable th, String message, Object... args) {
        // An existing GxException is returned unchanged only when no new message is given, while a
        // GxCancelException is always returned as is, so its reason survives even if a message was
        // passed.
        if (th instanceof GxException && message == null) {
            return (GxException) th;
        }
        if (th instanceof GxCancelException) {
            return (GxCancelException) th;
        }
        if (message == null) {
            // Without a message, the wrapper reuses the cause's message as the format pattern.
            message = th.getMessage();
        }
        return new GxException(th, message, args);
    }

}
