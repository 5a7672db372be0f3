package org.tmatesoft.util.error;

/**
 * This exception is just a stub used in order to mark code as incomplete
 */
public class GxNotImplementedException extends GxException {

    public GxNotImplementedException() {
        // The message states that the code path is not implemented yet.
        super("Not implemented");
    }

    public GxNotImplementedException(String message) {
        super(message);
    }

    /**
     * The message is a format string filled from args.
     */
    public GxNotImplementedException(String message, Object... args) {
        super(message, args);
    }

}
