/*
 * Tests GxParser grammars: each rule binds a GxParserSymbolId to a sequence of symbols built with
 * terminal, and, or, optional, atLeast, flatten, assume and eof, and parse turns a
 * GxParserReaderInput into a GxParserNode tree. Evaluations registered per id run children first
 * when evaluate is called, so the calculator uses one shared deque as an operand stack. The
 * remaining tests fix backtracking behaviour: failed repetitions rewind the input, exhaustive
 * parsing rejects leftovers, a node reused by a later alternative keeps its input span and
 * flattening, and toString prints a fixed indented layout.
 */
package org.tmatesoft.util.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tmatesoft.util.parser.GxParserSymbol.and;
import static org.tmatesoft.util.parser.GxParserSymbol.eof;
import static org.tmatesoft.util.parser.GxParserSymbol.or;
import static org.tmatesoft.util.parser.GxParserSymbol.symbol;
import static org.tmatesoft.util.parser.GxParserSymbol.terminal;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.tmatesoft.util.error.GxException;

class GxParserTest {

    enum R implements GxParserSymbolId { EXPR, ADD, SUB, TERM, MUL, DIV, FACTOR, NUM, S, CALL, P1, P2, P3, X, DECL, GAP, NAME, TYPE, INT }

    /**
     * The constants act as keyword terminals through terminal(Kw.values()), and the matched
     * constant becomes the node value that findValue(Kw.class) returns.
     */
    enum Kw { LET, VAR }

    private static final GxParserSymbol NUM = terminal(Pattern.compile("[0-9]+"));

    /**
     * EXPR is a TERM followed by any number of ADD or SUB, and TERM a FACTOR followed by MUL or
     * DIV, which gives "*" and "/" higher precedence; the evaluations all push onto and pop from
     * the caller's stack.
     */
    private static GxParser<CharSequence> calculator(Deque<Integer> stack) {
        GxParser<CharSequence> parser = new GxParser<>();
        parser.rule(R.EXPR, R.TERM, or(R.ADD, R.SUB).atLeast(0));
        parser.rule(R.ADD, terminal("+"), R.TERM);
        parser.rule(R.SUB, terminal("-"), R.TERM);
        parser.rule(R.TERM, R.FACTOR, or(R.MUL, R.DIV).atLeast(0));
        parser.rule(R.MUL, terminal("*"), R.FACTOR);
        parser.rule(R.DIV, terminal("/"), R.FACTOR);
        parser.rule(R.FACTOR, or(R.NUM, and(terminal("("), R.EXPR, terminal(")"))));
        parser.rule(R.NUM, NUM);
        // children are evaluated first, so each operator finds both operands on the stack
        parser.evaluation(R.NUM, n -> stack.offerFirst(Integer.parseInt(n.getInput().toString())));
        parser.evaluation(R.ADD, n -> stack.offerFirst(stack.pop() + stack.pop()));
        // The right operand was pushed last and pops first, so it is negated before adding the
        // left: for "5-3" the pops give 3 then 5, and -3+5 is 2.
        parser.evaluation(R.SUB, n -> stack.offerFirst(-stack.pop() + stack.pop()));
        parser.evaluation(R.MUL, n -> stack.offerFirst(stack.pop() * stack.pop()));
        // The divisor is popped first for the same reason: for "8/2" it pops 2, then 8, and pushes
        // 4.
        parser.evaluation(R.DIV, n -> {
            int divisor = stack.pop();
            return stack.offerFirst(stack.pop() / divisor);
        });
        // An EXPR's result stays on top of the stack; peek leaves it there so a parenthesised EXPR
        // still serves as an operand of the enclosing operator.
        parser.evaluation(R.EXPR, n -> stack.peek());
        return parser;
    }

    private static int calculate(GxParserInput<CharSequence> input) {
        // A new deque for each call keeps operands from one input out of the next.
        Deque<Integer> stack = new ArrayDeque<>();
        return calculator(stack).parse(input, R.EXPR, true).evaluate();
    }

    // job 6: grammar parsing
    @Test
    void calculatorGrammarEvaluatesStringAndReaderInput() {
        // "2*3" reduces first and pushes 6, then ADD pops 6 and 1 and pushes 7.
        assertEquals(7, calculate(new GxParserReaderInput("1+2*3")));
        assertEquals(9, calculate(new GxParserReaderInput("2*(3+4)-5")));
        // A reader with a buffer of 2 characters yields the same results as the string input.
        assertEquals(7, calculate(new GxParserReaderInput(new StringReader("1+2*3"), 2)));
        assertEquals(9, calculate(new GxParserReaderInput(new StringReader("2*(3+4)-5"), 2)));
        assertEquals(3, calculate(new GxParserReaderInput("8/2-1")));
        // MUL requires a FACTOR after "*", so "2*" cannot parse and a GxException is thrown.
        assertThrows(GxException.class, () -> calculate(new GxParserReaderInput("2*")));
    }

    /**
     * Reports a successful exhaustive parse as true and a thrown GxException as false.
     */
    private static boolean parses(GxParser<CharSequence> parser, GxParserSymbolId start, String text) {
        try {
            return parser.parse(new GxParserReaderInput(text), start, true) != null;
        } catch (GxException e) {
            return false;
        }
    }

    @Test
    void failedRepetitionRewindsToWhereItBegan() {
        GxParser<CharSequence> parser = new GxParser<>();
        // In "f(1,...)" the repetition consumes "," and then fails on "...", so it must rewind to
        // before that comma for the optional ",..." to match.
        parser.rule(R.CALL, terminal("f("), NUM, and(terminal(","), NUM).atLeast(0),
                and(terminal(","), terminal("...")).optional(), terminal(")"));
        assertTrue(parses(parser, R.CALL, "f(1,2)"));
        assertTrue(parses(parser, R.CALL, "f(1,...)"));
        assertTrue(parses(parser, R.CALL, "f(1,2,...)"));

        // The repetition takes ",1", then tries ",end" as a comma and number and fails; rewinding
        // to the second comma leaves it for the literal "," and "end".
        parser.rule(R.S, and(terminal(","), NUM).atLeast(0), terminal(","), terminal("end"));
        assertTrue(parses(parser, R.S, ",1,end"));
    }

    @Test
    void exhaustiveParsingRejectsLeftovers() {
        GxParser<CharSequence> parser = new GxParser<>();
        parser.rule(R.S, NUM, and(or(terminal("+"), terminal("-")), NUM).atLeast(0));
        assertTrue(parses(parser, R.S, "1+2"));
        // Each text ends in an operator the repetition cannot complete, so an exhaustive parse
        // finds input left over.
        for (String text : new String[]{"1+", "1-", "1+2+"}) {
            GxException e = assertThrows(GxException.class,
                    () -> parser.parse(new GxParserReaderInput(text), R.S, true), text);
            assertEquals("syntax error: input data remains", e.getMessage());
        }
        // With exhaustive parsing off, the leftover "+" is allowed and the tree covers only "1".
        assertEquals("1", parser.parse(new GxParserReaderInput("1+"), R.S, false).getInput().toString());
        assertThrows(GxException.class, () -> parser.parse(new GxParserReaderInput("1+")));
    }

    @Test
    void reusedRuleNodeMovesTheInputToo() {
        GxParser<CharSequence> parser = new GxParser<>();
        // P1 parses X over "abc" and then fails on ";"; when P3 reuses that X node, the input must
        // also move past "abc" so that ";" is read next.
        parser.rule(R.S, or(R.P1, R.P2, R.P3));
        parser.rule(R.P1, R.X, terminal("!"));
        parser.rule(R.P2, terminal("a"), terminal("z"));
        parser.rule(R.P3, R.X, terminal(";"));
        parser.rule(R.X, terminal("a"), terminal("b"), terminal("c"));
        assertEquals("abc;", parser.parse(new GxParserReaderInput("abc;"), R.S, true).getInput().toString());

        // Once P3 expects "bc" again after X, the parse fails, showing that the reused X really
        // consumed those characters.
        parser.rule(R.P3, R.X, terminal("b"), terminal("c"), terminal(";"));
        assertThrows(GxException.class, () -> parser.parse(new GxParserReaderInput("abc;"), R.S, true));
    }

    @Test
    void alternativeMatchingNothingFallsThroughToTheNextRule() {
        GxParser<CharSequence> parser = new GxParser<>();
        parser.rule(R.S, or(R.P1, R.P2));
        // On "d" the optional "a" succeeds with no input and "c" then fails, so P1 fails as a
        // whole and S falls through to P2.
        parser.rule(R.P1, or(terminal("a").optional(), terminal("b")), terminal("c"));
        parser.rule(R.P2, terminal("d"));
        assertEquals(R.P2, parser.parse(new GxParserReaderInput("d"), R.S, true).find(GxParserNode.byId(R.P2)).getId());
        assertTrue(parses(parser, R.S, "ac"));
    }

    @Test
    void nonPositiveBufferSizeStillReads() {
        GxParser<CharSequence> parser = new GxParser<>();
        parser.rule(R.NUM, NUM);
        assertEquals("12", parser.parse(new GxParserReaderInput(new StringReader("12"), -1)).getInput().toString());
    }

    private static String tree(GxParser<CharSequence> parser, String text) {
        return parser.parse(new GxParserReaderInput(text), R.S, true).toString();
    }

    @Test
    void minimumCountsPassesNotNodes() {
        GxParser<CharSequence> parser = new GxParser<>();
        parser.rule(R.S, and(terminal("a"), terminal("b")).atLeast(2));
        assertThrows(GxException.class, () -> tree(parser, "ab"));
        // Rule nodes print their id and matched text; terminals print only their indented, quoted
        // text.
        assertEquals("S  'S'\n   'a'\n   'b'\n   'a'\n   'b'", tree(parser, "abab"));

        // flatten lifts GAP's children straight into S, so no GAP node appears, and on "xy" the
        // empty GAP adds nothing.
        parser.rule(R.S, terminal("x"), symbol(R.GAP).flatten(), terminal("y"));
        parser.rule(R.GAP, terminal(" ").atLeast(0));
        assertEquals("S  'S'\n   'x'\n   'y'", tree(parser, "xy"));
        assertEquals("S  'S'\n   'x'\n   ' '\n   ' '\n   'y'", tree(parser, "x  y"));
    }

    @Test
    void ruleMatchingNothingYieldsAnEmptyNode() {
        GxParser<CharSequence> parser = new GxParser<>();
        // X matches nothing on "xy" yet still yields a node, with start and end both at 1, just
        // after "x".
        parser.rule(R.S, terminal("x"), R.X, terminal("y"));
        parser.rule(R.X, terminal("a").optional());
        GxParserNode<CharSequence> s = parser.parse(new GxParserReaderInput("xy"), R.S, true);
        assertEquals("S  'S'\n   'x'\n  X  'X'\n   'y'", s.toString());
        GxParserNode<CharSequence> x = s.find(GxParserNode.byId(R.X));
        assertEquals(1, x.start);
        assertEquals(1, x.end);
        assertEquals("S  'S'\n   'x'\n  X  'X'\n     'a'\n   'y'", tree(parser, "xay"));
    }

    @Test
    void flattenHoldsForAReusedNode() {
        GxParser<CharSequence> parser = new GxParser<>();
        // P1 builds GAP as an ordinary node before failing on "!"; P2 then reuses it flattened,
        // and assertNull shows the flattening still applies.
        parser.rule(R.S, or(R.P1, R.P2));
        parser.rule(R.P1, R.GAP, terminal("!"));
        parser.rule(R.P2, symbol(R.GAP).flatten(), terminal("y"));
        parser.rule(R.GAP, terminal(" "));
        assertNull(parser.parse(new GxParserReaderInput(" y"), R.S, true).find(GxParserNode.byId(R.GAP)));
    }

    /**
     * Base for hand-written terminal matchers; copy returns this same matcher rather than one
     * built with the given settings.
     */
    private abstract static class TokenMatcher extends GxParserTerminalMatcher {
        TokenMatcher(boolean isGreedy, int readLimit) {
            super(isGreedy, readLimit, false);
        }

        @Override
        protected GxParserTerminalMatcher copy(int readLimit, boolean isGreedy, boolean isIgnoreCase) {
            return this;
        }
    }

    @Test
    void matchersOfDifferentClassesDiffer() {
        // With a read limit of 1, match sees a one-character token and returns the node value, or
        // null to reject it.
        GxParserTerminalMatcher isA = new TokenMatcher(false, 1) {
            @Override
            protected Object match(StringBuilder token) {
                return "a".contentEquals(token) ? "A" : null;
            }
        };
        GxParserTerminalMatcher isB = new TokenMatcher(false, 1) {
            @Override
            protected Object match(StringBuilder token) {
                return "b".contentEquals(token) ? "B" : null;
            }
        };
        // Two anonymous matcher classes with identical settings must not compare equal, since the
        // grammar below depends on telling isA and isB apart.
        assertFalse(isA.equals(isB));
        GxParser<CharSequence> parser = new GxParser<>();
        parser.rule(R.S, or(and(terminal(isA), terminal("!")), terminal(isB)));
        // "a" without "!" fails the first branch, and isB rejects "a", so no alternative fits.
        assertThrows(GxException.class, () -> tree(parser, "a"));
        // The node prints the value match returned ("B"), not the raw input.
        assertEquals("S  'S'\n   'B'", tree(parser, "b"));
        assertEquals("S  'S'\n   'A'\n   '!'", tree(parser, "a!"));
    }

    @Test
    void greedyMatcherKeepsItsMatchAtTheReadLimit() {
        // The greedy matcher keeps extending the token while match succeeds, up to 3 characters;
        // at the limit it keeps "123" and a new token starts with "45".
        GxParserTerminalMatcher digits = new TokenMatcher(true, 3) {
            @Override
            protected Object match(StringBuilder token) {
                return token.toString().matches("[0-9]+") ? token.toString() : null;
            }
        };
        GxParser<CharSequence> parser = new GxParser<>();
        parser.rule(R.S, terminal(digits).atLeast(1));
        assertEquals("S  'S'\n   '12'", tree(parser, "12"));
        assertEquals("S  'S'\n   '123'", tree(parser, "123"));
        assertEquals("S  'S'\n   '123'\n   '45'", tree(parser, "12345"));
    }

    @Test
    void enumEofAssumeFlattenIgnoreCaseFindAndTree() {
        GxParser<CharSequence> parser = new GxParser<>();
        // DECL reads a keyword, a flattened gap, a name and an optional ":" type, where assume
        // supplies an INT node if the type is absent, then requires end of input.
        parser.rule(R.DECL, terminal(Kw.values()), symbol(R.GAP).flatten(), R.NAME,
                and(terminal(":"), R.TYPE).assume(R.TYPE, R.INT), eof());
        parser.rule(R.GAP, terminal(" ").atLeast(1));
        parser.rule(R.NAME, terminal(Pattern.compile("[a-z]+")));
        parser.rule(R.TYPE, terminal("int").ignoreCase());
        parser.evaluation(R.NAME, n -> n.getInput().toString());
        parser.evaluation(R.TYPE, n -> "type " + n.getInput());
        parser.evaluation(R.INT, n -> "type int");

        // ignoreCase lets "INT" match "int", and the TYPE evaluation is built from the actual
        // text, giving "type INT".
        GxParserNode<CharSequence> declared = parser.parse(new GxParserReaderInput("LET  x:INT"));
        assertEquals(Kw.LET, declared.findValue(Kw.class));
        assertEquals("x", declared.findValue(R.NAME));
        assertEquals("type INT", declared.findValue(R.TYPE));
        assertNull(declared.find(GxParserNode.byId(R.GAP)));
        assertTrue(declared.toString().startsWith("DECL  'DECL'\n   'LET'\n   ' '\n   ' '\n  NAME  'x'\n"));

        GxParserNode<CharSequence> assumed = parser.parse(new GxParserReaderInput("var y"));
        assertEquals(Kw.VAR, assumed.findValue(Kw.class));
        // With no ":" type, the assumed INT node stands in for TYPE, so findValue(R.TYPE) returns
        // the INT evaluation.
        assertEquals("type int", assumed.findValue(R.TYPE));

        // "1" is not a lowercase name, and "!" remains where eof is required.
        assertThrows(GxException.class, () -> parser.parse(new GxParserReaderInput("let 1")));
        assertThrows(GxException.class, () -> parser.parse(new GxParserReaderInput("let x:int!")));
    }
}
