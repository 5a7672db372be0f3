/*
 * Static checks that throw the unchecked GxException when a condition does not hold, so callers
 * need no throws clauses; both assertNotNull forms return their argument for inline use.
 */
package org.tmatesoft.util.error;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GxAssert {

    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new GxException("Assertion failed");
        }
    }

    /**
     * Objects.equals treats two nulls as equal and fails on a single null without a
     * NullPointerException.
     */
    public static <T> void assertEquals(T x, T y) {
        if (!Objects.equals(x, y)) {
            throw new GxException("Assertion failed: %s != %s", x, y);
        }
    }

    @NotNull
    public static <T> T assertNotNull(@Nullable T o) {
        if (o == null) {
            throw new GxException("Assertion failed: null");
        }
        return o;
    }

    @NotNull
    public static <T> T assertNotNull(@Nullable T o, @NotNull String message) {
        if (o == null) {
            throw new GxException(message);
        }
        return o;
    }

    @SuppressWarnings("unused")
    public static void assertNull(@Nullable Object o) {
        if (o != null) {
            throw new GxException("Assertion failed: %s != null", o);
        }
    }

    /**
     * Always throws, so nothing after a call to it runs.
     */
    public static void fail(String message) {
        throw new GxException("Assertion failed: %s", message);
    }

}
