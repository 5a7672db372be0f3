package org.tmatesoft.util.error;

/**
 * This exception is used in order to notify that activity should be cancelled
 */
public class GxCancelException extends GxException {

    private final GxCancelReason reason;

    public GxCancelException(GxCancelReason reason) {
        // Cancellation without an underlying cause.
        this(reason, null);
    }

    public GxCancelException(GxCancelReason reason, Throwable cause) {
        // The message is fixed; the reason carries the detail.
        super(cause, "task cancelled");
        this.reason = reason;
    }

    public GxCancelReason getReason() {
        return reason;
    }

}
