/*
 * Exercises GxGlob as a path matcher: test decides whether a slash-separated path matches a glob,
 * testParent decides whether a directory could still hold matches below it, and match returns a
 * GxGlobMatcher whose numbered groups fill templates through apply. The assertions fix the rules:
 * a pattern with no slash is tried against the last segment, a leading slash anchors at the root,
 * "**" spans whole segments only, a leading "!" inverts and a trailing slash marks
 * directories-only. The rewrite helper checks apply's completeness flag together with the text it
 * writes.
 */
package org.tmatesoft.util.glob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GxGlobTest {

    // job 3: glob matching
    @Test
    void globMatching() {
        // With no slash in the pattern only the last segment "C.java" is tested, so any
        // directories may precede it.
        assertTrue(new GxGlob("*.java").test("a/b/C.java"));
        assertFalse(new GxGlob("*.java").test("a/b/C.txt"));
        assertTrue(new GxGlob("src/**/*.java").test("src/a/b/C.java"));
        // "**" may cover zero segments, so nothing is needed between "src/" and "D.java".
        assertTrue(new GxGlob("src/**/*.java").test("src/D.java"));
        assertFalse(new GxGlob("src/**/*.java").test("lib/D.java"));
        // A single "*" never crosses a separator, so it cannot cover "a/D.java".
        assertFalse(new GxGlob("src/*.java").test("src/a/D.java"));
        assertTrue(new GxGlob("src/**").test("src/a/b"));

        // The leading slash anchors the pattern at the root; "?" takes exactly one character but
        // not the separator, as the next assertion shows.
        assertTrue(new GxGlob("/a?c").test("abc"));
        assertFalse(new GxGlob("/a?c").test("a/c"));
        assertTrue(new GxGlob("/[a-c]x").test("bx"));
        assertTrue(new GxGlob("/[a-c]x").test("cx"));
        assertFalse(new GxGlob("/[a-c]x").test("dx"));
        assertTrue(new GxGlob("/[!a]x").test("bx"));
        assertFalse(new GxGlob("/[!a]x").test("ax"));
        // "^" negates only as the first character of a class; in "[a^]" it is a literal member.
        assertTrue(new GxGlob("/[^a]").test("b"));
        assertFalse(new GxGlob("/[^a]").test("a"));
        assertTrue(new GxGlob("/[a^]").test("a"));
        assertFalse(new GxGlob("/[a^]").test("b"));
        assertTrue(new GxGlob("/[-]x").test("-x"));
        // An unterminated class matches nothing here, not even the literal "a".
        assertFalse(new GxGlob("/[a").test("a"));
        assertTrue(new GxGlob("/\\*x").test("*x"));
        assertFalse(new GxGlob("/\\*x").test("ax"));

        GxGlob inverted = new GxGlob("!*.tmp");
        assertTrue(inverted.isInverted());
        assertFalse(inverted.test("a/b.tmp"));
        assertTrue(inverted.test("a/b.txt"));

        assertTrue(new GxGlob("/a/*").test("a/b"));
        // "/b" and "./b" are both anchored at the root, while bare "b" may match the last segment
        // at any depth.
        assertFalse(new GxGlob("/b").test("a/b"));
        assertFalse(new GxGlob("./b").test("a/b"));
        assertTrue(new GxGlob("b").test("a/b"));
        assertTrue(new GxGlob("build/").isDirectoriesOnly());
        assertFalse(new GxGlob("**/").isDirectoriesOnly());

        // With ':' as the separator, each '/' in the pattern stands for ':'; "a/x.c" has no ':' so
        // it fails, and "a:b:x.c" fails because "*" cannot span ':'.
        assertTrue(new GxGlob("a/*.c", ':').test("a:x.c"));
        assertFalse(new GxGlob("a/*.c", ':').test("a:b:x.c"));
        assertFalse(new GxGlob("a/*.c", ':').test("a/x.c"));
    }

    @Test
    void doubleStarRetriesOnlyAtASegmentStart() {
        // "**" is only tried at a segment start, so "ab.txt" is never split into "a" plus "b.txt".
        assertFalse(new GxGlob("docs/**/b.txt").test("docs/ab.txt"));
        assertTrue(new GxGlob("docs/**/b.txt").test("docs/b.txt"));
        assertTrue(new GxGlob("docs/**/b.txt").test("docs/x/y/b.txt"));
        assertFalse(new GxGlob("/**/c").test("a/bc"));
        assertFalse(new GxGlob("src/**/test/*.java").test("src/mytest/A.java"));
        assertFalse(new GxGlob("a/**/x*").test("a/bc"));
        assertFalse(new GxGlob("a/**/x").test("a/b/c"));
        assertTrue(new GxGlob("a/**/").test("a/b/c"));

        // Groups follow the wildcards from left to right: group 1 is what "**" covered ("a"),
        // group 2 what "*" covered before ".java" ("A").
        GxGlobMatcher matcher = new GxGlob("src/**/test/*.java").match("src/a/test/A.java");
        assertTrue(matcher.matches());
        assertEquals("a", matcher.group(1).toString());
        assertEquals("A", matcher.group(2).toString());
    }

    // job 4: parent pruning
    @Test
    void testParentOnlyWhereTheGlobReachesBelow() {
        // For "a/b/c", the prefixes "", "a" and "a/b" can hold a match, the full path is itself
        // the match rather than a parent, and "ax" or "a/bx" break a segment boundary.
        GxGlob glob = new GxGlob("a/b/c");
        assertTrue(glob.testParent(""));
        assertTrue(glob.testParent("a"));
        assertTrue(glob.testParent("a/b"));
        assertFalse(glob.testParent("a/b/c"));
        assertFalse(glob.testParent("ax"));
        assertFalse(glob.testParent("a/bx"));
        assertFalse(new GxGlob("a/b").testParent("ax"));
        assertTrue(new GxGlob("a/*/c").testParent("a/x"));

        GxGlob recursive = new GxGlob("src/**/*.java");
        assertTrue(recursive.testParent("src/x/y"));
        assertFalse(recursive.testParent("srcx/C.java"));
        // A slashless pattern can match at any depth, so every directory is a possible parent.
        assertTrue(new GxGlob("*.java").testParent("any/dir"));

        // Under ':' the path "a/b" is one segment named "a/b", which is not "a", while "a" still
        // leads toward the pattern.
        assertFalse(new GxGlob("a/b", ':').testParent("a/b"));
        assertTrue(new GxGlob("a/b", ':').testParent("a"));
        // The escaped "*" is literal, so a directory named "a" cannot lead to a match.
        assertFalse(new GxGlob("\\*/x").testParent("a"));
    }

    private static String rewrite(GxGlobMatcher matcher, String template, boolean complete) {
        StringBuilder target = new StringBuilder();
        assertEquals(complete, matcher.apply(template, target));
        return target.toString();
    }

    // job 5: captures and rewriting
    @Test
    void capturesRewriteThroughTemplates() {
        GxGlob glob = new GxGlob("src/**/*.java");
        GxGlobMatcher matcher = glob.match("src/a/b/C.java");
        assertTrue(matcher.matches());
        assertEquals(2, matcher.groupCount());
        assertEquals("src/a/b/C.java", matcher.group(0).toString());
        assertEquals("a/b", matcher.group(1).toString());
        assertEquals("C", matcher.group(2).toString());
        assertNull(matcher.group(3));
        assertEquals("out/a/b/C.class", rewrite(matcher, "out/{1}/{2}.class", true));
        // Each "{?}" takes the next group in order: the first gives group 1 "a/b", the second
        // group 2 "C".
        assertEquals("a/b-C", rewrite(matcher, "{?}-{?}", true));
        // "{02}" reads as group 2; "{x}" and the absent "{3}" are copied verbatim, and apply
        // reports false.
        assertEquals("C {x} {3}", rewrite(matcher, "{02} {x} {3}", false));
        assertEquals("{1}:a/b", rewrite(matcher, "\\{1\\}:{1}", true));

        // "**" covered no segments in "src/D.java", so group 1 is empty and the output holds "//".
        assertEquals("out//D.class", rewrite(glob.match("src/D.java"), "out/{1}/{2}.class", true));

        GxGlobMatcher lastSegment = new GxGlob("*.java").match("a/b/C.java");
        // For a slashless glob, group 1 holds the directories before the matched segment and group
        // 2 what "*" covered.
        assertEquals("a/b|C", rewrite(lastSegment, "{1}|{2}", true));

        GxGlobMatcher missed = glob.match("lib/C.java");
        assertFalse(missed.matches());
        assertEquals(0, missed.groupCount());
        // A failed match has no groups, so the template comes back unchanged and apply returns
        // false.
        assertEquals("{1}", rewrite(missed, "{1}", false));
        // Even when an inverted glob accepts a path, its matcher exposes no groups.
        assertEquals(0, new GxGlob("!*.tmp").match("a.txt").groupCount());
    }
}
