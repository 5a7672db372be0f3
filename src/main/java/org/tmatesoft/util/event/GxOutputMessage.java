/*
 * Holds one piece of text and a flag saying whether it is error output, which GxLogLevel.format
 * reads to choose an "error:" or "output:" header.
 */
package org.tmatesoft.util.event;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

@Canceller
@Level(GxLogLevel.INFO)
public class GxOutputMessage implements Serializable {

    @NotNull
    private final String message;
    private final boolean isError;

    public GxOutputMessage(@NotNull String message, boolean isError) {
        this.message = message;
        this.isError = isError;
    }

    @NotNull
    public String getMessage() {
        return message;
    }

    public boolean isError() {
        return isError;
    }

    /**
     * Returns the bare text, which format appends below its header line.
     */
    @Override
    public String toString() {

        return message;
    }

}
