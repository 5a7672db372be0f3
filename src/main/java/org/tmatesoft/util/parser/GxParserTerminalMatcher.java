/*
 * Matches one terminal token from a GxParserInput by growing a candidate string one character at a
 * time and asking a subclass hook whether the candidate matches. The static factories build
 * matchers for the end of input, for fixed literals, for enum constants spelled as literals, and
 * for regexes, and ignoreCase returns a reconfigured instance through copy. The shared
 * match(input) marks the input on entry and resets to that mark only when it fails. A non-greedy
 * matcher stops at its first match, while a greedy one keeps extending until the next character
 * breaks the match.
 */
package org.tmatesoft.util.parser;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.tmatesoft.util.error.GxException;

public abstract class GxParserTerminalMatcher {

    public static GxParserTerminalMatcher eof() {
        return new EOFMatcher();
    }

    public static GxParserTerminalMatcher literal(String literal) {
        return new LiteralMatcher(literal, false);
    }

    public static <E extends Enum<E>> GxParserTerminalMatcher literal(E value, String name) {
        // Without an explicit name, the constant's name is lower-cased in the root locale, so a
        // constant FOO is matched as "foo".
        return new EnumMatcher<>(value, name != null ? name : value.name().toLowerCase(Locale.ROOT), false);
    }

    public static GxParserTerminalMatcher regex(Pattern regex) {
        // Regex matchers are greedy and unbounded (the constructor passes -1 as the read limit),
        // so they take the longest prefix that the pattern matches.
        return new RegexMatcher(regex, true);
    }

    /**
     * A negative value means no limit, and literal matchers use the literal's length.
     */
    private final int readLimit;
    private final boolean isGreedy;
    private final boolean isIgnoreCase;

    protected GxParserTerminalMatcher(boolean isGreedy, int readLimit, boolean isIgnoreCase) {
        this.isGreedy = isGreedy;
        this.readLimit = readLimit;
        this.isIgnoreCase = isIgnoreCase;
    }

    public GxParserTerminalMatcher ignoreCase(boolean ignoreCase) {
        return copy(getReadLimit(), isGreedy(), ignoreCase);
    }

    /**
     * Characters are only peeked until the hook has decided, so a character that breaks a greedy
     * match stays unread. For example, \d+ on "12a" matches "1", then "12", then fails on "12a",
     * and returns "12" with 'a' left in the input. The literal "ab" on "ax" reads two characters,
     * reaches its limit with no match, resets and throws.
     */
    public Object match(GxParserInput<?> input) {
        StringBuilder token = new StringBuilder();
        int length = 0;
        Object previousValue = null;
        input.mark();
        while (getReadLimit() < 0 || length < getReadLimit()) {
            int peek = input.peek();
            if (peek == GxParserInput.EOF) {
                break;
            }
            token.append((char) peek);
            Object value = match(token);
            if (value != null && !isGreedy()) {
                // Consumes the peeked character that completed the match.
                input.read();
                return value;
            } else if (value == null && previousValue != null) {
                // The breaking character was only peeked, so it remains for the next matcher.
                return previousValue;
            }
            input.read();
            ++length;
            previousValue = value;
        }
        // A greedy token that reached the input end or the read limit keeps its last match.
        if (previousValue != null) {
            return previousValue;
        }
        // Rewinds to the mark set on entry, so a failed attempt consumes nothing.
        input.reset();
        throw new GxException("no match in input data");
    }

    protected abstract Object match(StringBuilder token);

    /**
     * Subclasses may ignore some arguments: literal copies recompute their limit from the literal
     * and are never greedy, and regex copies are always unbounded.
     */
    protected abstract GxParserTerminalMatcher copy(int readLimit, boolean isGreedy, boolean isIgnoreCase);

    protected int getReadLimit() {
        return readLimit;
    }

    protected boolean isGreedy() {
        return isGreedy;
    }

    protected boolean isIgnoreCase() {
        return isIgnoreCase;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GxParserTerminalMatcher that = (GxParserTerminalMatcher) o;
        return readLimit == that.readLimit && isGreedy == that.isGreedy && isIgnoreCase == that.isIgnoreCase;
    }

    @Override
    public int hashCode() {
        return Objects.hash(readLimit, isGreedy, isIgnoreCase);
    }

    /**
     * Consumes nothing. It returns EOF only when input is exhausted, and copy returns this, so
     * ignoreCase has no effect.
     */
    private static class EOFMatcher extends GxParserTerminalMatcher {

        protected EOFMatcher() {
            super(false, 0, true);
        }

        @Override
        public Object match(GxParserInput<?> input) {
            if (input.peek() == GxParserInput.EOF) {
                return GxParserInput.EOF;
            } else {
                throw new GxException("eof expected");
            }
        }

        @Override
        protected Object match(StringBuilder token) {
            return null;
        }

        @Override
        protected GxParserTerminalMatcher copy(int readLimit, boolean isGreedy, boolean isIgnoreCase) {
            return this;
        }
    }

    private static class RegexMatcher extends GxParserTerminalMatcher {

        private final Pattern pattern;

        public RegexMatcher(Pattern pattern, boolean isGreedy) {
            // The case flag is taken from the compiled pattern rather than passed in.
            super(isGreedy, -1, (pattern.flags() & Pattern.CASE_INSENSITIVE) != 0);
            this.pattern = pattern;
        }

        @Override
        protected Object match(StringBuilder token) {
            // matches() requires the whole token to match, so the pattern "a" rejects "ab".
            if (pattern.matcher(token).matches()) {
                return token.toString();
            }
            return null;
        }

        @Override
        protected GxParserTerminalMatcher copy(int readLimit, boolean isGreedy, boolean isIgnoreCase) {
            // This can add CASE_INSENSITIVE but never clears it, so ignoreCase(false) on a
            // case-insensitive pattern keeps it case-insensitive.
            int flags = (isIgnoreCase ? (pattern.flags() | Pattern.CASE_INSENSITIVE) : pattern.flags());
            Pattern pattern = Pattern.compile(this.pattern.pattern(), flags);
            return new RegexMatcher(pattern, isGreedy);
        }

        @Override
        public String toString() {
            return pattern.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            RegexMatcher that = (RegexMatcher) o;
            // Pattern uses identity equality, so regex matchers compare equal only when they share
            // the same Pattern instance.
            return Objects.equals(pattern, that.pattern);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), pattern);
        }
    }

    private static class LiteralMatcher extends GxParserTerminalMatcher {

        private final String literal;

        private LiteralMatcher(String literal, boolean ignoreCase) {
            // The read limit equal to the literal length stops the loop once that many characters
            // have been read without a match.
            super(false, literal.length(), ignoreCase);
            this.literal = literal;
        }

        @Override
        protected Object match(StringBuilder token) {
            final String value = token.toString();
            // Returns the text as read, not the literal, so with ignore case the literal "abc" on
            // input "ABC" yields "ABC"; && binds tighter than ||.
            return (literal.equals(value) || isIgnoreCase() && literal.equalsIgnoreCase(value) ? value : null);
        }

        protected String getLiteral() {
            return literal;
        }

        @Override
        protected GxParserTerminalMatcher copy(int readLimit, boolean isGreedy, boolean isIgnoreCase) {
            return new LiteralMatcher(literal, isIgnoreCase);
        }

        @Override
        public String toString() {
            return literal;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            LiteralMatcher that = (LiteralMatcher) o;
            return Objects.equals(literal, that.literal);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), literal);
        }
    }

    private static class EnumMatcher<E extends Enum<E>> extends LiteralMatcher {

        private final E value;

        private EnumMatcher(E value, String literal, boolean ignoreCase) {
            super(literal, ignoreCase);
            this.value = value;
        }

        @Override
        protected GxParserTerminalMatcher copy(int readLimit, boolean isGreedy, boolean isIgnoreCase) {
            // Keeps both the enum constant and its spelling; only the case flag changes.
            return new EnumMatcher<>(value, getLiteral(), isIgnoreCase);
        }

        @Override
        public Object match(GxParserInput<?> input) {
            // The literal text is discarded: the call either consumes the literal or throws, so
            // the enum constant is returned only after a successful match.
            super.match(input);
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            EnumMatcher<?> that = (EnumMatcher<?>) o;
            return Objects.equals(value, that.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), value);
        }
    }
}
