/*
 * Drives progress monitors through listeners and cancellers. It covers nested sub-monitors and the
 * events they emit, field injection into published objects, progress against expected totals,
 * cancellation, listener failures, and logging of events at their levels. Listeners are plain
 * objects whose annotated methods receive published objects by parameter type.
 */
package org.tmatesoft.util.event;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.junit.jupiter.api.Test;
import org.tmatesoft.util.error.GxCancelException;
import org.tmatesoft.util.error.GxCancelReason;
import org.tmatesoft.util.error.GxException;

class GxProgressMonitorTest {

    enum Reason implements GxCancelReason { USER }

    static class GxCopyFilesActivity extends GxActivity { }

    static class FileActivity extends GxActivity { }

    static class Copied {
        final String path;
        /**
         * Filled in on publish: the activity is the one the event counts toward, even from a
         * nested monitor, and the monitor is the one that published it.
         */
        @Inject GxCopyFilesActivity activity;
        @Inject GxProgressMonitor monitor;

        Copied(String path) {
            this.path = path;
        }
    }

    static class Listener {
        final List<String> events = new ArrayList<>();
        final List<String> copied = new ArrayList<>();
        final List<String> own = new ArrayList<>();
        final List<String> warnings = new ArrayList<>();

        /**
         * The prefix names the activity of the monitor that emitted the event, so the monitor
         * without an activity shows as "root".
         */
        @EventListener
        void any(GxActivityAbstractEvent<?> event) {
            events.add(event.getMonitor().getActivity().getDisplayName() + " " + event);
        }

        @EventListener
        void copied(Copied event) {
            copied.add(event.path);
        }

        /**
         * Receives only events published on a monitor whose own activity is a GxCopyFilesActivity,
         * not events from monitors nested below it; that activity arrives as the second parameter.
         */
        @EventListener(currentActivityOnly = true)
        void own(Copied event, GxCopyFilesActivity activity) {
            own.add(event.path);
        }

        /**
         * At WARN, only the failed and cancelled finish events arrive here, as the assertions
         * below show.
         */
        @EventListener(level = GxLogLevel.WARN)
        void warnings(GxActivityFinishedEvent<?> event) {
            warnings.add(event.getActivity().getDisplayName() + " " + event);
        }
    }

    // job 7: progress monitoring
    @Test
    void nestedActivitiesReportToListeners() {
        Listener listener = new Listener();
        GxCopyFilesActivity copy = new GxCopyFilesActivity();
        // Four Copied events are expected. The two published below, one of them through a nested
        // monitor, bring the count to 2/4, which is 50 %.
        copy.expect(4, Copied.class);
        GxProgressMonitor root = GxProgressMonitor.newMonitor(listener);
        GxProgressMonitor copying = root.newSubMonitor(copy);
        Copied a = new Copied("a");
        copying.publish(a);
        assertSame(copy, a.activity);
        assertSame(copying, a.monitor);
        try (GxProgressMonitor file = copying.newSubMonitor(new FileActivity())) {
            // While file is open, a second sub-monitor on the same parent is refused.
            assertThrows(GxException.class, () -> copying.newSubMonitor(new FileActivity()));
            Copied b = new Copied("b");
            file.publish(b);
            assertSame(copy, b.activity);
            assertSame(file, b.monitor);
        }
        copying.close();
        assertEquals(50, copy.getPercents());
        assertEquals("Copy files | 2/4 | 50 %", copy.toString());

        // run returns the body's result. A checked exception thrown by the body comes back wrapped
        // in GxException with that exception as cause, and the activity ends as failed.
        assertEquals("done", root.run(new FileActivity(), () -> "done"));
        IOException io = new IOException("io");
        GxException failure = assertThrows(GxException.class, () -> root.run(new FileActivity(), () -> {
            throw io;
        }));
        assertSame(io, failure.getCause());
        root.close();

        // The display names seen here drop the Gx prefix and the Activity suffix and split the
        // camel case: GxCopyFilesActivity gives "Copy files".
        assertEquals(asList("root started", "Copy files started", "File started", "File completed",
                "Copy files completed", "File started", "File completed", "File started", "File failed: io",
                "root completed"), listener.events);
        assertEquals(asList("a", "b"), listener.copied);
        assertEquals(singletonList("a"), listener.own);
        assertEquals(singletonList("File failed: io"), listener.warnings);
    }

    static class Stopper {
        GxCancelException stop;

        @Canceller
        void check() {
            if (stop != null) {
                throw stop;
            }
        }
    }

    // job 8: cancellation
    @Test
    void cancellerThrowingCancelsTheWork() {
        Listener listener = new Listener();
        Stopper stopper = new Stopper();
        GxProgressMonitor root = GxProgressMonitor.newMonitor(listener, stopper);
        GxCancelException thrown = assertThrows(GxCancelException.class, () -> root.run(new GxCopyFilesActivity(), () -> {
            root.publish(new GxOutputMessage("first", false));
            stopper.stop = new GxCancelException(Reason.USER);
            // This publish is where the canceller throws, so "not cancelled" is never recorded.
            root.publish(new GxOutputMessage("second", false));
            listener.events.add("not cancelled");
        }));
        assertSame(stopper.stop, thrown);
        assertEquals(Reason.USER, thrown.getReason());
        // The cancellation sticks: a later check rethrows the same instance.
        assertSame(thrown, assertThrows(GxCancelException.class, root::checkCancelled));
        assertEquals(asList("root started", "Copy files started", "Copy files cancelled: task cancelled"), listener.events);
        assertEquals(singletonList("Copy files cancelled: task cancelled"), listener.warnings);
    }

    static class Failing {
        RuntimeException failure;

        @EventListener
        void strict(String event) {
            throw failure;
        }

        @EventListener(ignoreFailure = true)
        void lenient(Integer event) {
            throw failure;
        }
    }

    @Test
    void listenerFailures() {
        Failing failing = new Failing();
        GxProgressMonitor monitor = GxProgressMonitor.newMonitor(failing);
        failing.failure = new IllegalStateException("bad");
        // An ordinary listener failure reaches the publisher wrapped in GxException with the same
        // message, while the lenient listener's failure is swallowed.
        GxException wrapped = assertThrows(GxException.class, () -> monitor.publish("event"));
        assertEquals("bad", wrapped.getMessage());
        assertSame(failing.failure, wrapped.getCause());
        monitor.publish(1);

        failing.failure = new GxCancelException(Reason.USER);
        // A cancellation still escapes the lenient listener unwrapped.
        assertSame(failing.failure, assertThrows(GxCancelException.class, () -> monitor.publish(2)));
        monitor.removeListener(failing);
        monitor.publish("event");
        monitor.close();
    }

    /**
     * The annotation gives each published DiskLow the WARN level, so it is logged even under the
     * quiet activity.
     */
    @Level(GxLogLevel.WARN)
    static class DiskLow {
        @Override
        public String toString() {
            return "disk low";
        }
    }

    static class GxLoggedActivity extends GxActivity { }

    /**
     * At this level the activity's started and completed events and its INFO output are not
     * logged, while WARN events still are.
     */
    @Level(GxLogLevel.WARN)
    static class GxQuietActivity extends GxActivity { }

    private static void assertLogged(String log, String level, Class<?> logger, String message) {
        // "(?s)" lets ".*" span lines, the logger name is matched literally, and "\r?\n" accepts
        // either line ending.
        String regex = "(?s).*" + level + " " + Pattern.quote(logger.getName()) + " - " + message + "\r?\n.*";
        assertTrue(log.matches(regex), regex + " in " + log);
    }

    // job 9: event logging
    @Test
    void eventsAreLoggedAtTheirLevel() {
        // Enables DEBUG for this activity's logger so its started event, which is logged at DEBUG,
        // appears.
        System.setProperty("org.slf4j.simpleLogger.log." + GxLoggedActivity.class.getName(), "debug");
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The log output is captured from standard error, which is restored in the finally block.
        System.setErr(new PrintStream(buffer, true));
        try {
            GxProgressMonitor monitor = GxProgressMonitor.newMonitor(new GxLoggedActivity());
            monitor.publish(new GxOutputMessage("hello", false));
            // The flag selects an "error:" header instead of "output:"; both are logged at INFO,
            // with the text on the next line.
            monitor.publish(new GxOutputMessage("oops", true));
            monitor.publish(new DiskLow());
            // A plain string carries no level and is not logged.
            monitor.publish("unlevelled");
            monitor.close();
            GxProgressMonitor quiet = GxProgressMonitor.newMonitor(new GxQuietActivity());
            quiet.publish(new GxOutputMessage("hidden", false));
            quiet.publish(new DiskLow());
            quiet.close();
        } finally {
            System.setErr(err);
        }
        String log = buffer.toString();
        assertLogged(log, "DEBUG", GxLoggedActivity.class, "\\[\\d+ millis\\] Logged started");
        assertLogged(log, "INFO", GxLoggedActivity.class, "output:\r?\nhello");
        assertLogged(log, "INFO", GxLoggedActivity.class, "error:\r?\noops");
        assertLogged(log, "WARN", GxLoggedActivity.class, "\\[\\d+ millis\\] disk low");
        assertLogged(log, "INFO", GxLoggedActivity.class, "\\[\\d+ millis\\] Logged completed");
        assertLogged(log, "WARN", GxQuietActivity.class, "\\[\\d+ millis\\] disk low");
        assertFalse(log.contains("unlevelled"));
        assertFalse(log.contains("hidden"));
        assertFalse(log.contains("Quiet started"));
        assertFalse(log.contains("Quiet completed"));
    }
}
