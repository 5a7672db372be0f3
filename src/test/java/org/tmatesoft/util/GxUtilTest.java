/*
 * Covers the general helpers: lenient formatting, duration text, byte encoding, identifiers and
 * quoting, array joins, name-based UUIDs, stream copying and tee streams, cause search, thread
 * naming, call-state checks and polling waits.
 */
package org.tmatesoft.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.tmatesoft.util.error.GxException;

class GxUtilTest {

    // job 16: general utilities
    @Test
    void stringsAndValues() {
        assertEquals("1-a", GxUtil.format("%d-%s", 1, "a"));
        // A lone "%" with no arguments is returned as is. When "x" does not fit "%d", the pattern
        // is kept and the arguments follow after a space, joined by "; ".
        assertEquals("100%", GxUtil.format("100%"));
        assertEquals("%d x; y", GxUtil.format("%d", "x", "y"));
        assertEquals("<null>", GxUtil.format(null));
        assertEquals("a", GxUtil.getFirstLine("a\nb"));
        assertEquals("<no message>", GxUtil.getFirstLine(null));
        assertEquals("", GxUtil.getFirstLine(""));
        // 3723004 ms is 3600000 + 120000 + 3000 + 4, one of each unit; 86400005 is one day plus 5
        // ms, and the zero units in between are left out.
        assertEquals("1 hours 2 minutes 3 seconds 4 millis", GxUtil.formatDuration(3723004));
        assertEquals("1 days 5 millis", GxUtil.formatDuration(86400005));
        assertEquals(2, GxUtil.encode("\u00fc").length);
        assertEquals("\u00fc", GxUtil.decode(GxUtil.encode("\u00fc")));

        // The surrounding blanks are trimmed and the run " - " collapses into one underscore.
        assertEquals("a_b", GxUtil.toIdentifier(" a - b "));
        assertEquals("ok_1", GxUtil.toIdentifier("ok_1"));
        assertFalse(GxUtil.isIdentifier(""));
        assertEquals(12, GxUtil.parseInteger("12"));
        assertThrows(GxException.class, () -> GxUtil.parseInteger("x"));

        // Without the flag only "a b", which holds a blank, gets quotes. Unquoting strips a
        // matching pair of either quote character, and a lone quote is left alone.
        assertEquals("\"a b\"", GxUtil.quoteString("a b", false));
        assertEquals("ab", GxUtil.quoteString("ab", false));
        assertEquals("\"ab\"", GxUtil.quoteString("ab", true));
        assertEquals("a", GxUtil.unquoteString("'a'"));
        assertEquals("a b", GxUtil.unquoteString("\"a b\""));
        assertEquals("\"", GxUtil.unquoteString("\""));

        String[] ab = {"a", "b"};
        assertArrayEquals(new String[]{"a", "b", "c"}, GxUtil.concatArrays(ab, new String[]{"c"}));
        // A null second array returns the first array instance itself. concatSegments joins the
        // segments from the start index up to, but not including, the end index with "/".
        assertSame(ab, GxUtil.concatArrays(ab, null));
        assertEquals("b/c", GxUtil.concatSegments(new String[]{"a", "b", "c"}, 1, 3));
        assertEquals("", GxUtil.concatSegments(ab, 1, 1));
    }

    @Test
    void nameBasedUuids() {
        assertEquals((byte) 0x8d, GxUtil.RAW_NAMESPACE[0]);
        assertEquals((byte) 0xcb, GxUtil.RAW_NAMESPACE[15]);
        // The UUID is version 3 and repeatable, but it differs from UUID.nameUUIDFromBytes on the
        // same bytes, so more than the name goes into it.
        UUID uuid = GxUtil.uuid(GxUtil.encode("name"));
        assertEquals(uuid, GxUtil.uuid(GxUtil.encode("name")));
        assertEquals(3, uuid.version());
        assertNotEquals(UUID.nameUUIDFromBytes(GxUtil.encode("name")), uuid);
        assertNotEquals(GxUtil.uuid(GxUtil.encode("other")), uuid);
    }

    @Test
    void streamsCausesAndThreads() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GxUtil.copy(new ByteArrayInputStream(GxUtil.encode("copied")), out);
        assertEquals("copied", GxUtil.decode(out.toByteArray()));

        ByteArrayOutputStream first = new ByteArrayOutputStream();
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        try (GxTeeInputStream tee = new GxTeeInputStream(new ByteArrayInputStream(GxUtil.encode("tee")), first, second)) {
            // The byte read directly still reaches both sinks, so each receives all of "tee" while
            // the copy sees only "ee".
            assertEquals('t', tee.read());
            GxUtil.copy(tee, whole);
        }
        assertEquals("ee", GxUtil.decode(whole.toByteArray()));
        assertEquals("tee", GxUtil.decode(first.toByteArray()));
        assertEquals("tee", GxUtil.decode(second.toByteArray()));
        assertEquals(-1, new GxTeeInputStream(null).read());

        IOException io = new IOException("io");
        RuntimeException outer = new RuntimeException(io);
        assertSame(io, GxUtil.findCause(outer, t -> t instanceof IOException));
        assertSame(outer, GxUtil.findCause(outer, null));
        Exception a = new Exception("a");
        Exception b = new Exception("b", a);
        // a and b are each other's cause. The search must still end and return null when nothing
        // matches, and a null predicate matches the starting throwable.
        a.initCause(b);
        assertNull(GxUtil.findCause(a, t -> false));
        assertTrue(GxUtil.toString(io).startsWith("java.io.IOException: io"));

        ThreadFactory factory = GxUtil.newDaemonThreadFactory("worker");
        Thread thread = factory.newThread(() -> { });
        assertEquals("worker-1", thread.getName());
        assertTrue(thread.isDaemon());
        assertEquals("worker-2", factory.newThread(() -> { }).getName());
    }

    @Test
    void callStateAndWaiting() {
        GxUtil.assertCallState(() -> 1, 1, "never");
        // The call passes when the supplier returns the expected value. Otherwise the message
        // names the caller's class and method, then "(...) when" and the state text.
        GxException e = assertThrows(GxException.class, () -> GxUtil.assertCallState(() -> 1, 2, "closed"));
        assertTrue(e.getMessage().startsWith("Call to " + GxUtilTest.class.getName() + "."), e.getMessage());
        assertTrue(e.getMessage().endsWith("(...) when closed"), e.getMessage());

        AtomicInteger polls = new AtomicInteger();
        // The condition is polled until it first holds, here on the third call; a zero timeout
        // with a false condition fails with the fixed message.
        GxUtil.waitUntil(() -> polls.incrementAndGet() == 3, 10_000);
        assertEquals(3, polls.get());
        assertEquals("Timeout waiting for condition",
                assertThrows(GxException.class, () -> GxUtil.waitUntil(() -> false, 0)).getMessage());
    }
}
