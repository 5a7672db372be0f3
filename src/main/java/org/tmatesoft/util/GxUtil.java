/*
 * Static helpers shared across the code: message formatting that never throws, duration text,
 * UTF-8 conversion, name-based UUIDs, identifier cleanup, stream copying, quoting, cause lookup,
 * caller-state assertions, daemon thread factories and polling waits. Parsing and I/O failures are
 * rethrown through GxException.wrap, so callers deal with one exception type. The only shared
 * state is immutable. The static block fills RAW_NAMESPACE as the 16-byte form of NAMESPACE, and
 * uuid puts those bytes in front of every name.
 */
package org.tmatesoft.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.error.GxException;

@SuppressWarnings("ALL")
public class GxUtil {

    /**
     * Sink that discards every byte written to it.
     */
    public static final OutputStream DUMMY_OUT = new OutputStream() {
        public void write(int b) {
        }
    };
    /**
     * Source that is always at end of stream: every read returns -1.
     */
    public static final InputStream DUMMY_IN = new InputStream() {
        public int read() {
            return -1;
        }
    };

    public static final Charset DEFAULT_ENCODING = StandardCharsets.UTF_8;

    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("\\w+");
    private static final Pattern NOT_PART_OF_IDENTIFIER_PATTERN = Pattern.compile("\\W+");

    /**
     * Namespace for uuid, so the same name always maps to the same UUID.
     */
    public static final UUID NAMESPACE = UUID.fromString("8dbc2486-f836-3913-9a42-55b4469d9fcb");
    /**
     * Assigned only by the static block.
     */
    public static final byte[] RAW_NAMESPACE;

    /**
     * Calls String.format only when there is a message and at least one value, so a message
     * without values comes back as-is even if it holds a stray percent sign. Any failure, for
     * example "%d" with a String argument, falls back to emergencyFormat, so the message text is
     * never lost. A null message yields "<null>".
     */
    public static @NotNull String format(@Nullable String message, Object... values) {
        if (message != null && values != null && values.length > 0) {
            try {
                return String.format(message, values);
            } catch (Throwable t) {
                return emergencyFormat(message, values);
            }
        }
        return message == null ? "<null>" : message;
    }

    public static @NotNull String getFirstLine(@Nullable String message) {
        if (message == null) {
            return "<no message>";
        }
        BufferedReader reader = new BufferedReader(new StringReader(message));
        String line;
        try {
            line = reader.readLine();
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
        // readLine returns null when there is no line at all: an empty message has an empty first line.
        return line == null ? "" : line;
    }

    /**
     * Appends each value after a space and puts a semicolon between values: ("count", 1, 2) gives
     * "count 1; 2". Placeholders stay unreplaced.
     */
    private static @NotNull String emergencyFormat(@NotNull String message, Object... values) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(message);
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                Object value = values[i];
                buffer.append(" ");
                buffer.append(value);
                if (i != values.length - 1) {
                    buffer.append(";");
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Splits millis into days, hours, minutes and seconds by subtracting each whole unit in turn.
     * Units that come to zero are left out, but the millis remainder is always written: 90061001
     * gives "1 days 1 hours 1 minutes 1 seconds 1 millis", and 0 gives "0 millis".
     */
    public static String formatDuration(long millis) {
        long _days = TimeUnit.MILLISECONDS.toDays(millis);
        millis -= TimeUnit.DAYS.toMillis(_days);
        long _hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(_hours);
        long _minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        millis -= TimeUnit.MINUTES.toMillis(_minutes);
        long _seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        millis -= TimeUnit.SECONDS.toMillis(_seconds);
        StringBuilder buffer = new StringBuilder();
        if (_days > 0) {
            buffer.append(_days);
            buffer.append(" days ");
        }
        if (_hours > 0) {
            buffer.append(_hours);
            buffer.append(" hours ");
        }
        if (_minutes > 0) {
            buffer.append(_minutes);
            buffer.append(" minutes ");
        }
        if (_seconds > 0) {
            buffer.append(_seconds);
            buffer.append(" seconds ");
        }
        buffer.append(millis);
        buffer.append(" millis");
        return buffer.toString();
    }

    public static @NotNull byte[] encode(@NotNull String content) {
        return content.getBytes(DEFAULT_ENCODING);
    }

    public static String decode(@NotNull byte[] bytes) {
        return new String(bytes, DEFAULT_ENCODING);
    }

    /**
     * Builds a version 3 (MD5) name-based UUID from RAW_NAMESPACE followed by the name bytes, so
     * equal names always give equal UUIDs.
     */
    public static @NotNull UUID uuid(@NotNull byte[] name) {
        byte[] data = new byte[RAW_NAMESPACE.length + name.length];
        System.arraycopy(RAW_NAMESPACE, 0, data, 0, RAW_NAMESPACE.length);
        System.arraycopy(name, 0, data, RAW_NAMESPACE.length, name.length);
        return UUID.nameUUIDFromBytes(data);
    }

    /**
     * Returns raw unchanged if it is already all word characters. Otherwise it trims raw and turns
     * each run of non-word characters into one underscore: " my-file name " becomes
     * "my_file_name". An empty string stays empty and still fails isIdentifier.
     */
    public static @NotNull String toIdentifier(@NotNull String raw) {
        if (isIdentifier(raw)) {
            return raw;
        }
        Matcher matcher = NOT_PART_OF_IDENTIFIER_PATTERN.matcher(raw.trim());
        return matcher.replaceAll("_");
    }

    /**
     * Needs at least one word character, so null and "" are not identifiers.
     */
    public static boolean isIdentifier(@Nullable String identifier) {
        return identifier != null && IDENTIFIER_PATTERN.matcher(identifier).matches();
    }

    public static int parseInteger(@NotNull String line) {
        try {
            return Integer.parseInt(line);
        } catch (NumberFormatException e) {
            throw GxException.wrap(e);
        }
    }

    /**
     * Reads in 128 KiB chunks until read returns -1, then flushes out. Neither stream is closed;
     * that is left to the caller.
     */
    public static void copy(@NotNull InputStream in, @NotNull OutputStream out) throws GxException {
        byte[] buffer = new byte[128 * 1024];
        int len;
        try {
            len = in.read(buffer);
            while (len >= 0) {
                out.write(buffer, 0, len);
                len = in.read(buffer);
            }
            out.flush();
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    /**
     * Returns array1 itself, not a copy, when array2 is null. The result keeps array1's runtime
     * component type, so the elements of array2 must fit that type.
     */
    public static @NotNull <T> T[] concatArrays(@NotNull T[] array1, @Nullable T[] array2) {
        if (array2 == null) {
            return array1;
        }
        T[] result = Arrays.copyOf(array1, array1.length + array2.length);
        System.arraycopy(array2, 0, result, array1.length, array2.length);
        return result;
    }

    /**
     * Joins args from fromIndex inclusive to toIndex exclusive with '/': ({"a","b","c"}, 0, 2)
     * gives "a/b". Equal indices give an empty string.
     */
    public static @NotNull String concatSegments(String[] args, int fromIndex, int toIndex) {
        if (fromIndex == toIndex) {
            return "";
        }
        StringBuilder buffer = new StringBuilder();
        for (int i = fromIndex; i < toIndex; i++) {
            buffer.append(args[i]);
            if (i != toIndex - 1) {
                buffer.append('/');
            }
        }
        return buffer.toString();
    }

    /**
     * Accepts null and swallows an IOException from close, so it can run in cleanup code without
     * replacing an earlier error.
     */
    public static void close(@Nullable Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // ignore by design
        }
    }

    public static boolean isWindows() {
        String os = System.getProperty("os.name");
        return os.startsWith("Win");
    }

    public static @NotNull ThreadFactory newDaemonThreadFactory() {
        return newDaemonThreadFactory("Thread");
    }

    /**
     * Each factory has its own counter, so its threads are named baseName-1, baseName-2 and so on.
     * They are daemon threads, so they do not keep the JVM alive.
     */
    public static @NotNull ThreadFactory newDaemonThreadFactory(@NotNull String baseName) {
        AtomicInteger counter = new AtomicInteger(0);
        return runnable -> {
            Thread thread = new Thread(runnable);
            thread.setName(String.format("%s-%s", baseName, counter.incrementAndGet()));
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Walks the getCause chain and returns the first throwable the predicate accepts, or null. A
     * null predicate returns t itself. The set stops the walk when a throwable repeats, so a
     * cyclic cause chain ends with null instead of looping forever.
     */
    public static @Nullable Throwable findCause(Throwable t, Predicate<Throwable> predicate) {
        if (predicate == null) {
            return t;
        }
        Set<Throwable> throwables = new HashSet<>();
        while (t != null) {
            if (predicate.test(t)) {
                return t;
            }
            if (!throwables.add(t)) {
                return null;
            }
            t = t.getCause();
        }
        return null;
    }

    /**
     * Throws when the getter's current value differs from the expected one under Objects.equals.
     * Stack element 0 is normally getStackTrace and element 1 is this method, so element 2 names
     * the caller that ran in the wrong state. The length check covers a VM that omits frames.
     */
    public static <T> void assertCallState(Supplier<T> getter, T value, String message) {
        if (!Objects.equals(getter.get(), value)) {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            if (elements.length > 2) {
                String _class = elements[2].getClassName();
                String _method = elements[2].getMethodName();
                throw new GxException("Call to %s.%s(...) when %s", _class, _method, message);
            } else {
                throw new GxException(message);
            }
        }
    }

    /**
     * Returns the full printed stack trace, or null for null input. Closing the PrintWriter
     * flushes it into the StringWriter before the text is read.
     */
    public static String toString(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        StringWriter writer = new StringWriter();
        try (PrintWriter pw = new PrintWriter(writer)) {
            throwable.printStackTrace(pw);
        }
        return writer.toString();
    }

    /**
     * Wraps raw in double quotes when enforce is set or raw holds a space, tab, line feed or
     * carriage return, so "a b" comes back with quotes around it.
     */
    public static @NotNull String quoteString(@NotNull String raw, boolean enforce) {
        if (!enforce && raw.indexOf(' ') < 0 && raw.indexOf('\t') < 0 && raw.indexOf('\n') < 0 && raw.indexOf('\r') < 0) {
            return raw;
        }
        return '"' + raw + '"';
    }

    /**
     * Strips one pair of matching double or single quotes. The length check keeps a lone quote
     * character unchanged, and mismatched ends are not stripped.
     */
    public static String unquoteString(@NotNull String raw) {
        if (raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"")) {
            return raw.substring(1, raw.length() - 1);
        } else if (raw.length() >= 2 && raw.startsWith("'") && raw.endsWith("'")) {
            return raw.substring(1, raw.length() - 1);
        } else {
            return raw;
        }
    }

    /**
     * Wraps the condition so the untimed loop throws GxException once more than timeoutMillis have
     * passed since this call. The condition is tested before the clock, so a condition that is
     * true at the deadline still wins. Because polling runs every 100 ms, the wait can run past
     * the timeout by up to one poll.
     */
    public static void waitUntil(BooleanSupplier stopCondition, long timeoutMillis) {
        long startTime = System.currentTimeMillis();
        waitUntil(() -> {
            if (stopCondition.getAsBoolean()) {
                return true;
            }
            long timeElapsed = System.currentTimeMillis() - startTime;
            if (timeElapsed > timeoutMillis) {
                throw new GxException("Timeout waiting for condition");
            }
            return false;
        });
    }

    /**
     * Polls the condition every 100 ms with no limit. An interrupt sets the thread's interrupt
     * flag again but does not end the wait.
     */
    public static void waitUntil(BooleanSupplier stopCondition) {
        while (true) {
            if (stopCondition.getAsBoolean()) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // static block is the last

    static {
        // Must run after NAMESPACE is assigned, since static initializers run in textual order.
        // ByteBuffer writes big-endian, most significant long first, which matches the UUID's
        // textual byte order.
        ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
        buffer.putLong(NAMESPACE.getMostSignificantBits());
        buffer.putLong(NAMESPACE.getLeastSignificantBits());
        RAW_NAMESPACE = buffer.array();
    }

}
