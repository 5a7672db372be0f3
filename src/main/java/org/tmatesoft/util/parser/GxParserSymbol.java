package org.tmatesoft.util.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Grammar symbol: a rule reference, a terminal, a sequence or a set of alternatives
 */
public class GxParserSymbol implements GxParserSymbolId {
    /**
     * Defaults give exactly one match; atLeast lifts the maximum to Integer.MAX_VALUE.
     */
    int  minimalCount = 1, maximumCount = 1;
    GxParserSymbolId            id;
    GxParserTerminalMatcher     matcher;
    List<GxParserSymbol>        alternates;
    List<GxParserSymbol>        sequence;
    GxParserSymbolId            defaultId;
    GxParserSymbolId            evaluationId;
    boolean                     skipNode;

    /**
     * Compares only identity and matcher, ignoring counts and flags, unlike equals.
     */
    public boolean isSameAs(GxParserSymbol that) {
        return Objects.equals(this.id, that.id) && Objects.equals(this.matcher, that.matcher);
    }

    /**
     * Sets symbol identity
     *
     * @param id symbol identity
     * @return     {@link GxParserSymbol}
     */
    public GxParserSymbol id(GxParserSymbolId id) {
        // Every modifier returns a changed copy, so a shared symbol is never altered in place.
        GxParserSymbol symbol = copy();
        symbol.id = id;
        return symbol;
    }

    /**
     * The same as {@code min(0)}
     *
     * @return     {@link GxParserSymbol}
     */
    public GxParserSymbol optional() {
        return min(0);
    }

    /**
     * Makes the symbol optional. Should it match nothing, an empty node evaluated
     * with the evaluator of the provided symbol is produced instead
     *
     * @param assumed symbol whose evaluator is used for the empty node
     * @return     {@link GxParserSymbol}
     */
    public GxParserSymbol assume(GxParserSymbolId assumed) {
        return assume(null, assumed);
    }

    /**
     * Makes the symbol optional. Should it match nothing, an empty node identified by the pivot
     * is produced instead. The node is evaluated with the evaluator of the rule symbol, or of
     * the pivot if the rule symbol is {@code null}
     *
     * @param pivot identity of the empty node produced when the symbol does not parse
     * @param rule symbol whose evaluator is used for the empty node
     * @return     {@link GxParserSymbol}
     */
    public GxParserSymbol assume(GxParserSymbolId pivot, GxParserSymbolId rule) {
        GxParserSymbol symbol = copy();
        symbol.defaultId = pivot;
        symbol.evaluationId = rule;
        // Only the minimum drops to zero; the maximum count is kept.
        symbol.minimalCount = 0;
        return symbol;
    }

    /**
     * Symbol can be matched at least the specified number of times
     *
     * @param minimum minimum number of times to match the symbol
     * @return     {@link GxParserSymbol}
     */
    public GxParserSymbol atLeast(int minimum) {
        GxParserSymbol symbol = copy();
        symbol.minimalCount = minimum;
        symbol.maximumCount = Integer.MAX_VALUE;
        return symbol;
    }

    /**
     * Symbol must be matched at least the specified number of times
     *
     * @param minimum minimum number of times to match the symbol
     * @return     {@link GxParserSymbol}
     */
    public GxParserSymbol min(int minimum) {
        GxParserSymbol symbol = copy();
        symbol.minimalCount = minimum;
        return symbol;
    }

    /**
     * Symbol can be matched at most the specified number of times
     *
     * @param maximum maximum number of times to match the symbol
     * @return     {@link GxParserSymbol}
     */
    public GxParserSymbol max(int maximum) {
        GxParserSymbol symbol = copy();
        symbol.maximumCount = maximum;
        return symbol;
    }

    /**
     * sequential symbol can be flattened - skipped from the output AST
     *
     * @return     {@link GxParserSymbol}
     */
    public GxParserSymbol flatten() {
        GxParserSymbol symbol = copy();
        symbol.skipNode = true;
        return symbol;
    }

    /**
     * Symbol is matched with no regard to case
     *
     * @return     {@link GxParserSymbol}
     */
    public GxParserSymbol ignoreCase() {
        // Non-terminals are returned unchanged.
        if (matcher == null) {
            return this;
        }
        GxParserSymbol symbol = copy();
        symbol.matcher = matcher.ignoreCase(true);
        return symbol;
    }

    private GxParserSymbol copy() {
        GxParserSymbol copy = new GxParserSymbol();
        copy.minimalCount = minimalCount;
        copy.maximumCount = maximumCount;
        // Lists are copied but their element symbols are shared.
        copy.alternates = alternates == null ? null : new ArrayList<>(alternates);
        copy.sequence = sequence == null ? null : new ArrayList<>(sequence);
        copy.matcher = matcher;
        copy.skipNode = skipNode;
        copy.evaluationId = evaluationId;
        copy.defaultId = defaultId;
        copy.id = id;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GxParserSymbol symbol = (GxParserSymbol) o;
        return minimalCount == symbol.minimalCount &&
                maximumCount == symbol.maximumCount &&
                skipNode == symbol.skipNode &&
                Objects.equals(id, symbol.id) &&
                Objects.equals(matcher, symbol.matcher) &&
                Objects.equals(alternates, symbol.alternates) &&
                Objects.equals(sequence, symbol.sequence) &&
                Objects.equals(defaultId, symbol.defaultId) &&
                Objects.equals(evaluationId, symbol.evaluationId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, matcher, alternates, sequence, defaultId, evaluationId, minimalCount, maximumCount, skipNode);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (id != null) {
            sb.append(id);
        }
        else if (matcher != null) {
            sb.append(matcher.toString());
        }
        return sb.toString();
    }

    public static GxParserSymbol terminal(GxParserTerminalMatcher matcher) {
        GxParserSymbol symbol = new GxParserSymbol();
        symbol.matcher = matcher;
        return symbol;
    }

    public static GxParserSymbol terminal(String chars) {
        return terminal(GxParserTerminalMatcher.literal(chars));
    }

    @SafeVarargs
    public static <E extends Enum<E>> GxParserSymbol terminal(E... symbols) {
        if (symbols == null) {
            return null;
        }
        GxParserSymbol[] set = new GxParserSymbol[symbols.length];
        for (int i = 0; i < symbols.length; ++i) {
            // Each constant matches its lower-case name, case-insensitively.
            set[i] = terminal(symbols[i], symbols[i].name().toLowerCase(Locale.ROOT)).ignoreCase();
        }
        return or(set);
    }

    public static <E extends Enum<E>> GxParserSymbol terminal(E symbol, String alias) {
        return terminal(GxParserTerminalMatcher.literal(symbol, alias));
    }

    public static GxParserSymbol terminal(Pattern pattern) {
        return terminal(GxParserTerminalMatcher.regex(pattern));
    }

    /**
     * Unwraps nested symbols down to the innermost non-symbol id, or null.
     */
    public static GxParserSymbolId peel(GxParserSymbolId symbol) {
        while (symbol instanceof GxParserSymbol) {
            symbol = ((GxParserSymbol) symbol).id;
        }
        return symbol;
    }

    public static GxParserSymbol symbol(GxParserSymbolId id) {
        // An existing symbol is returned as is, not copied.
        if (id instanceof GxParserSymbol) {
            return (GxParserSymbol) id;
        }
        GxParserSymbol symbol = new GxParserSymbol();
        symbol.id = id;
        return symbol;
    }

    public static GxParserSymbol eof() {
        GxParserSymbol symbol = new GxParserSymbol();
        symbol.matcher = GxParserTerminalMatcher.eof();
        return symbol;
    }

    public static GxParserSymbol and(GxParserSymbolId... symbols) {
        if (symbols == null) {
            return null;
        }
        if (symbols.length == 1) {
            // node is immutable return copy
            return symbol(symbols[0]).copy();
        }
        GxParserSymbol symbol = new GxParserSymbol();
        symbol.sequence = Arrays.stream(symbols)
                .map(GxParserSymbol::symbol)
                .collect(Collectors.toList());
        // Sequences built here are flattened, so their members land directly in the parent.
        symbol.skipNode = true;
        return symbol;
    }

    public static GxParserSymbol or(GxParserSymbolId... symbols) {
        if (symbols == null) {
            return null;
        }
        if (symbols.length == 1) {
            // node is immutable return copy
            return symbol(symbols[0]).copy();
        }
        GxParserSymbol symbol = new GxParserSymbol();
        symbol.alternates = Arrays.stream(symbols)
                .map(GxParserSymbol::symbol)
                .collect(Collectors.toList());
        return symbol;
    }
}
