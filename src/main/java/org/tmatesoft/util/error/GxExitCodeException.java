/*
 * Exception that carries an integer code and optional standard-error text alongside its message
 * and cause.
 */
package org.tmatesoft.util.error;

import org.jetbrains.annotations.Nullable;

public class GxExitCodeException extends GxException {

    private final int code;

    @Nullable
    private final String stderr;

    public GxExitCodeException(int code, String message) {
        super(message);
        this.code = code;
        this.stderr = null;
    }

    public GxExitCodeException(int code, String message, Throwable cause) {
        super(cause, message);
        this.code = code;
        this.stderr = null;
    }

    /**
     * Only this constructor can set stderr; the other two leave it null, so getStderr callers must
     * handle null.
     */
    public GxExitCodeException(@Nullable String stderr, int code, String message, Throwable cause) {
        super(cause, message);
        this.code = code;
        this.stderr = stderr;
    }

    public int getCode() {
        return code;
    }

    @Nullable
    public String getStderr() {
        return stderr;
    }
}
