/*
 * Pins the helpers that work on "/"-separated path strings: ancestry, prefix removal, joining and
 * splitting, normalization and relative paths. The cases include empty paths and prefixes that end
 * in a slash.
 */
package org.tmatesoft.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GxPathUtilTest {

    // job 15: path strings
    @Test
    void pathStrings() {
        // Ancestry is checked per segment, so "a" is no ancestor of "ab". With the flag true a
        // path is not its own ancestor, with false it is; "" is an ancestor of "a" but not of
        // itself.
        assertTrue(GxPathUtil.isAncestor("a/b", "a", true));
        assertFalse(GxPathUtil.isAncestor("ab", "a", false));
        assertFalse(GxPathUtil.isAncestor("a", "a", true));
        assertTrue(GxPathUtil.isAncestor("a", "a", false));
        assertTrue(GxPathUtil.isAncestor("a", "", true));
        assertFalse(GxPathUtil.isAncestor("", "", true));
        assertFalse(GxPathUtil.isAncestor("a/b/", "a", true));

        assertEquals("b/c", GxPathUtil.removePrefix("a", "a/b/c"));
        assertEquals("", GxPathUtil.removePrefix("a", "a"));
        assertEquals("a/b", GxPathUtil.removePrefix("", "a/b"));
        // "ab" does not begin with the whole segment "a", so the prefix is refused rather than cut
        // mid-segment.
        assertThrows(IllegalArgumentException.class, () -> GxPathUtil.removePrefix("a", "ab"));

        assertEquals("a/b", GxPathUtil.concat("a", "b"));
        assertEquals("b", GxPathUtil.concat("", "b"));
        assertEquals("a", GxPathUtil.concat("a", ""));
        // A leading slash yields an empty first segment, while "" yields no segments at all.
        assertArrayEquals(new String[]{"", "a", "b"}, GxPathUtil.splitIntoSegments("/a/b"));
        assertArrayEquals(new String[0], GxPathUtil.splitIntoSegments(""));
        assertEquals("c", GxPathUtil.getName("a/b/c"));
        assertEquals("c", GxPathUtil.getName("c"));
        assertEquals("a/b", GxPathUtil.getParent("a/b/c"));
        assertEquals("", GxPathUtil.getParent("c"));
        assertEquals("b", GxPathUtil.instantChild("a", "a/b/c"));
        assertEquals("a", GxPathUtil.instantChild("", "a/b"));
        assertEquals(3, GxPathUtil.getDepth("a/b/c"));
        assertEquals(0, GxPathUtil.getDepth(""));
        assertEquals("''", GxPathUtil.maybeQuote(""));
    }

    @Test
    void prefixOrParentEndingInSlash() {
        assertTrue(GxPathUtil.isAncestor("a/b", "a/", false));
        assertEquals("b", GxPathUtil.removePrefix("a/", "a/b"));
        assertEquals("b/c", GxPathUtil.removePrefix("a/", "a/b/c"));
        assertEquals("b", GxPathUtil.instantChild("a/", "a/b/c"));
        assertEquals("bc", GxPathUtil.instantChild("a/", "a/bc"));
        assertEquals("x", GxPathUtil.instantChild("/", "/x/y"));
    }

    @Test
    void normalizePath() {
        // Trace of "a/../../../b": the first ".." cancels "a", the next two have nothing left to
        // cancel and are kept, giving "../../b". Empty segments and a trailing slash survive.
        assertEquals("a/b", GxPathUtil.normalizePath("a/./b"));
        assertEquals("a/b/", GxPathUtil.normalizePath("a/./b/"));
        assertEquals("b", GxPathUtil.normalizePath("a/../b"));
        assertEquals("a//b", GxPathUtil.normalizePath("a//b"));
        assertEquals("../b", GxPathUtil.normalizePath("a/../../b"));
        assertEquals("/..", GxPathUtil.normalizePath("/a/../.."));
        assertEquals("../../a", GxPathUtil.normalizePath("../../a"));
        assertEquals("../../b", GxPathUtil.normalizePath("a/../../../b"));
    }

    @Test
    void relativePath() {
        // A base ending in "/" is a directory, while "b/f.txt" is a file whose parent serves as
        // the base, so both cases give "../c/g". Paths with no common start come back unchanged.
        assertEquals("../c/g", GxPathUtil.getRelativePath("no-such-root/a/c/g", "no-such-root/a/b/"));
        assertEquals("../c/g", GxPathUtil.getRelativePath("no-such-root/c/g", "no-such-root/b/f.txt"));
        assertEquals("c", GxPathUtil.getRelativePath("no-such-root/a/b/c", "no-such-root/a/b/"));
        assertEquals("x/y", GxPathUtil.getRelativePath("x/y", "z/w"));
    }
}
