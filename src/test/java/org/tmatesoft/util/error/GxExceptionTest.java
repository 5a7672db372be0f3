/*
 * Pins the message and cause rules of the exception types: when wrap reuses an exception and when
 * it creates one, when a message is formatted, and the texts the assertion helpers produce.
 */
package org.tmatesoft.util.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class GxExceptionTest {

    enum Reason implements GxCancelReason { USER }

    // job 17: errors and assertions
    @Test
    void wrapRules() {
        GxException plain = new GxException("plain %d", 1);
        assertEquals("plain 1", plain.getMessage());
        // Wrapping a GxException with no new message returns the same instance; giving a message
        // creates a new exception with the original as its cause.
        assertSame(plain, GxException.wrap(plain));
        GxException rewrapped = GxException.wrap(plain, "outer");
        assertEquals("outer", rewrapped.getMessage());
        assertSame(plain, rewrapped.getCause());

        GxCancelException cancel = new GxCancelException(Reason.USER);
        // A cancel exception is returned as is even when a message is given, so it still
        // propagates as a cancellation.
        assertSame(cancel, GxException.wrap(cancel, "ignored"));
        assertEquals("task cancelled", cancel.getMessage());

        IOException io = new IOException("disk %s");
        GxException wrapped = GxException.wrap(io);
        // With no arguments the cause's message is copied literally, "%s" included. With a null
        // format the cause's message becomes the pattern, so "full" fills it.
        assertEquals("disk %s", wrapped.getMessage());
        assertSame(io, wrapped.getCause());
        assertEquals("disk full", GxException.wrap(io, null, "full").getMessage());
        assertEquals("failed: x", GxException.wrap(io, "failed: %s", "x").getMessage());
    }

    @Test
    void assertions() {
        assertEquals("Assertion failed", assertThrows(GxException.class, () -> GxAssert.assertTrue(false)).getMessage());
        GxAssert.assertTrue(true);
        GxAssert.assertEquals("a", "a");
        assertEquals("Assertion failed: 1 != 2", assertThrows(GxException.class, () -> GxAssert.assertEquals(1, 2)).getMessage());
        assertEquals("x", GxAssert.assertNotNull("x"));
        assertEquals("Assertion failed: null", assertThrows(GxException.class, () -> GxAssert.assertNotNull(null)).getMessage());
        assertEquals("no value", assertThrows(GxException.class, () -> GxAssert.assertNotNull(null, "no value")).getMessage());
        GxAssert.assertNull(null);
        assertEquals("Assertion failed: v != null", assertThrows(GxException.class, () -> GxAssert.assertNull("v")).getMessage());
        // The lone "%" in the failure text survives into the message.
        assertEquals("Assertion failed: 100%", assertThrows(GxException.class, () -> GxAssert.fail("100%")).getMessage());
    }

    @Test
    void exitCodeAndNotImplemented() {
        RuntimeException root = new RuntimeException("root");
        GxExitCodeException exit = new GxExitCodeException(3, "exit %d", root);
        assertEquals(3, exit.getCode());
        // This constructor keeps the message as given, unformatted, and leaves stderr null; the
        // four-argument form takes stderr first.
        assertEquals("exit %d", exit.getMessage());
        assertSame(root, exit.getCause());
        assertNull(exit.getStderr());

        GxExitCodeException withStderr = new GxExitCodeException("no such file", 2, "ls failed", root);
        assertEquals(2, withStderr.getCode());
        assertEquals("no such file", withStderr.getStderr());
        assertEquals("ls failed", withStderr.getMessage());
        assertSame(root, withStderr.getCause());

        assertEquals("3 left", new GxNotImplementedException("%d left", 3).getMessage());
    }
}
