/*
 * Records capture ranges over one text while a glob is matched. add opens a range with an id and
 * end -1, complete closes the newest open range, and reset(id) rolls back to the last range with
 * that id and reopens it for backtracking. apply maps key 0 to the whole text and key n to the nth
 * range's substring, which is what template interpolation reads.
 */
package org.tmatesoft.util.glob;

import java.util.LinkedList;
import java.util.stream.Collectors;

class GxCaptureGlobRanges extends GxGlobRanges {
    private final LinkedList<Range> ranges;
    private final CharSequence text;
    private final char separator;

    public GxCaptureGlobRanges(CharSequence text, char separator) {
        this.text = text;
        this.separator = separator;
        ranges = new LinkedList<>();
    }

    @Override
    public int size() {
        return ranges.size();
    }

    @Override
    public CharSequence apply(Object key) {
        if (key instanceof Integer) {
            int index = (Integer) key;
            if (index == 0) {
                return text;
            }
            // Key n maps to list element n-1; with two ranges, keys 1 and 2 resolve, while key 3,
            // negative keys and non-Integer keys give null.
            if (index > 0 && index - 1 < ranges.size()) {
                Range range = ranges.get(index - 1);
                return text.subSequence(range.start, range.end);
            }
        }
        return null;
    }

    @Override
    public GxCaptureGlobRanges add(int start) {
        return add(start, 0);
    }

    @Override
    public GxCaptureGlobRanges add(int start, int id) {
        ranges.add(new Range(start, -1, id));
        return this;
    }

    @Override
    public GxCaptureGlobRanges complete(int end) {
        if (!ranges.isEmpty()) {
            Range range = ranges.getLast();
            // Only an open range is closed, so repeated complete calls after it is closed leave it
            // unchanged.
            if (range.end < 0) {
                range.end = end;
                if (end > range.start) {
                    // An end just past a separator is pulled back by one: closing a range over
                    // "a/" at 2 leaves it at 0..1, and an empty range is never trimmed.
                    if (end - 1 >= 0 && text.charAt(end - 1) == separator) {
                        range.end--;
                    }
                }
            }
        }
        return this;
    }

    @Override
    public GxCaptureGlobRanges reset(int id) {
        if (!ranges.isEmpty()) {
            // Ranges opened after the last one tagged id are dropped, then that range is reopened
            // so the matcher can close it at a new position.
            while (ranges.getLast().id != id) {
                ranges.removeLast();
            }
        }
        if (!ranges.isEmpty()) {
            ranges.getLast().end = -1;
        }
        return this;
    }

    public GxCaptureGlobRanges reset() {
        ranges.clear();
        return this;
    }

    @Override
    public String toString() {
        // Valid ranges print as their text, empty ones as a marker, and open or out-of-bounds ones
        // as <start:end>.
        return ranges.stream()
                .map((r) -> (r.start >= 0 && r.end >= r.start && r.end <= text.length()) ?
                        (r.start == r.end ? "<empty string>" : text.subSequence(r.start, r.end)) :
                        String.format("<%s:%s>", r.start, r.end))
                .collect(Collectors.joining(","));
    }

    private static class Range {
        final int id;
        final int start;
        /**
         * Mutable because a range is created open with -1 and closed later; start and id stay
         * fixed.
         */
        int end;

        public Range(int start, int end, int id) {
            this.start = start;
            this.end = end;
            this.id = id;
        }
    }
}
