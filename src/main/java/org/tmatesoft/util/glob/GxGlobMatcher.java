/*
 * Pairs a match outcome with its captured ranges. group and apply(Object) look captures up by
 * index through those ranges, and apply(template, target) expands a GxStringTemplate from them.
 */
package org.tmatesoft.util.glob;

import java.util.function.Function;

public class GxGlobMatcher implements Function<Object, CharSequence> {
    private final boolean matches;
    private final GxGlobRanges ranges;

    public GxGlobMatcher(boolean matches, GxGlobRanges ranges) {
        this.matches = matches;
        this.ranges = ranges;
    }

    public boolean matches() {
        return matches;
    }

    public int groupCount() {
        return ranges.size();
    }

    public CharSequence group(int index) {
        return apply(index);
    }

    /**
     * Returns false when any numbered placeholder had no capture, though the template is still
     * written out.
     */
    public boolean apply(CharSequence template, Appendable target) {
        GxStringTemplate stringTemplate = new GxStringTemplate(template);
        return stringTemplate.interpolate(target, this);
    }

    @Override
    public CharSequence apply(Object key) {
        // A null key gives null without consulting the ranges.
        return key != null ? ranges.apply(key) : null;
    }

    @Override
    public String toString() {
        return "matches: " + matches + ", captures: " + ranges.toString();
    }
}
