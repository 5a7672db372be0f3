/*
 * Tracks an activity's elapsed time and progress. expect adds to an expected total and registers
 * event classes, and update, called from within this package, counts each event that is an
 * instance of any registered class. Progress is count over total as a capped percentage, and
 * toString appends it once a total is set. The display name is derived from the class name unless
 * a subclass overrides it, as ROOT and WRAPPER do.
 */
package org.tmatesoft.util.event;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.GxUtil;

/**
 * This is a base class for any activity and implements some additional functionality:
 * - execution timer
 * - activity counter
 */
public abstract class GxActivity {

    public static GxActivity ROOT = new GxActivity() {
        @NotNull
        @Override
        public String getDisplayName() {
            return "root";
        }
    };

    public static GxActivity WRAPPER = new GxActivity() {
        @NotNull
        @Override
        public String getDisplayName() {
            return "wrapper";
        }
    };

    /**
     * Set when the object is created and again by resetTimer or reset.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * A negative value makes getDuration measure up to the current time; reset puts it back to -1.
     */
    private long endTime = -1L;
    private long count = 0;
    private long total = 0;
    private final Set<Class<?>> eventClasses = new HashSet<Class<?>>();

    public long getStartTime() {
        return startTime;
    }

    @SuppressWarnings("unused")
    public long getEndTime() {
        return endTime;
    }

    public void resetTimer() {
        startTime = System.currentTimeMillis();
    }

    public long getDuration() {
        final long end;
        if (endTime < 0L) {
            end = System.currentTimeMillis();
        }
        else {
            end = endTime;
        }
        // abs keeps the result non-negative even if the clock reading went backwards.
        return Math.abs(end - startTime);
    }

    @SuppressWarnings("unused")
    public String getDurationString() {
        return GxUtil.formatDuration(getDuration());
    }

    public long getCount() {
        return count;
    }

    @SuppressWarnings("unused")
    public long getTotal() {
        return total;
    }

    public int getPercents() {
        if (total <= 0) {
            return 0;
        }
        // Float division truncated to int, capped at 100 because count can exceed total; for
        // example, 1 of 3 gives 33, while 7 of 3 gives 233, which is capped to 100.
        return Math.min(100, (int) (count * 100.0f / total));
    }

    void update(@NotNull Object event) {
        for (Class<?> eventClass : eventClasses) {
            if (eventClass.isAssignableFrom(event.getClass())) {
                count++;
                // Stopping at the first match counts an event once even if it fits several
                // registered classes.
                break;
            }
        }
    }

    public void reset() {
        resetTimer();
        endTime = -1L;
        count = 0;
        total = 0;
        eventClasses.clear();
    }

    public void expect(long total, Class<?>... eventClasses) {
        // Calls accumulate: expect(5, A.class) then expect(3, B.class) gives a total of 8 and
        // counts events of either class.
        this.total += total;
        Collections.addAll(this.eventClasses, eventClasses);
    }

    @NotNull
    public String getDisplayName() {
        return getActivityNameByClass();
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(getDisplayName());
        appendProgress(buffer);
        return buffer.toString();
    }

    protected StringBuilder appendProgress(@NotNull StringBuilder buffer) {
        if (total > 0) {
            buffer.append(" | ");
            buffer.append(count);
            buffer.append("/");
            buffer.append(total);
            buffer.append(" | ");
            buffer.append(getPercents());
            buffer.append(" %");
        }
        return buffer;
    }

    private String getActivityNameByClass() {
        String name = getClass().getSimpleName();
        // Drops a two-character prefix when the third character is uppercase, so
        // GxDownloadActivity becomes DownloadActivity, and the suffix step then leaves Download.
        if (name.length() > 3 && Character.isUpperCase(name.charAt(2))) {
            name = name.substring(2);
        }
        if (name.endsWith("Activity")) {
            name = name.substring(0, name.length() - "Activity".length());
        }
        name = name.trim();
        // Anonymous subclasses have an empty simple name, and a class named GxActivity strips down
        // to nothing; both yield activity.
        if (name.isEmpty()) {
            return "activity";
        }
        final StringBuilder buffer = new StringBuilder();
        buffer.append(name.charAt(0));
        // Splits camel case: each later uppercase letter is lowercased and preceded by a space, so
        // FetchRemoteData becomes Fetch remote data.
        for (int i = 1; i < name.toCharArray().length; i++) {
            final char c = name.toCharArray()[i];
            if (Character.isUpperCase(c)) {
                buffer.append(' ');
                buffer.append(Character.toLowerCase(c));
            }
            else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

}
