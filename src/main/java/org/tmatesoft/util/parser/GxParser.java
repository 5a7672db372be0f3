package org.tmatesoft.util.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.tmatesoft.util.error.GxException;

/**
 * Implements a simple backtracking parser
 *
 * @param <T> the type of the parsed input. Primarily {@link CharSequence}
 */
@SuppressWarnings("unused")
public class GxParser<T> {
    /**
     * Insertion order matters: the parameterless parse starts from the first rule ever defined,
     * and redefining a rule keeps its original slot.
     */
    private final Map<GxParserSymbolId, List<GxParserSymbol>> grammar = new LinkedHashMap<>();
    private final Map<GxParserSymbolId, Function<GxParserNode<T>, ?>> evaluation = new HashMap<>();

    /**
     * Defines how a production rule can be evaluated. Multiple rules can share the same evaluator
     *
     * @param ruleId    production symbol. Can be anyone defined by a rule
     * @param evaluator evaluator for this rule's parse result node
     */
    public void evaluation(GxParserSymbolId ruleId, Function<GxParserNode<T>, ?> evaluator) {
        // Keyed by the peeled identity, so a decorated symbol and its plain id share one evaluator
        // entry.
        evaluation.put(GxParserSymbol.peel(ruleId), evaluator);
    }

    /**
     * Defines the production rule for the provided symbol, replacing any previous one
     *
     * @param ruleId      production symbol to use on a left side of the rule
     * @param productions symbols forming the right side of the rule, matched in sequence
     */
    public void rule(GxParserSymbolId ruleId, GxParserSymbolId... productions) {
        ruleId = GxParserSymbol.peel(ruleId);
        if (ruleId == null || productions == null) {
            return;
        }
        // Replaces any earlier right side, so calling rule twice for one id keeps only the latest
        // productions.
        grammar.put(ruleId, new ArrayList<>());
        for (GxParserSymbolId production : productions) {
            // Decorated symbols keep their counts, matchers and flags; bare ids are wrapped as
            // plain references.
            if (production instanceof GxParserSymbol) {
                grammar.get(ruleId).add((GxParserSymbol) production);
            }
            else {
                grammar.get(ruleId).add(GxParserSymbol.symbol(production));
            }
        }
    }

    /**
     * Parses the input data returning the root of the abstract syntax tree
     *
     * @param input data to parse
     * @return abstract syntax tree
     */
    public GxParserNode<T> parse(final GxParserInput<T> input) {
        // Throws NoSuchElementException when no rule has been defined yet.
        GxParserSymbolId start = grammar.keySet().iterator().next();
        return parse(input, start, true);
    }

    /**
     * Parses the input data starting with the provided rule symbol
     * without checking whether the input is completely parsed or not
     *
     * @param input data to parse
     * @param start rule symbol to start parsing with
     * @return abstract syntax tree
     */
    public GxParserNode<T> parse(final GxParserInput<T> input, GxParserSymbolId start) {
        return parse(input, start, false);
    }

    /**
     * Parses the input data starting with the provided rule symbol
     *
     * @param input        data to parse
     * @param start        rule symbol to start parsing with
     * @param exhaustive   whether the whole input data must be completely parsed or not
     * @return abstract syntax tree
     */
    public GxParserNode<T> parse(final GxParserInput<T> input, GxParserSymbolId start, boolean exhaustive) {
        // A fresh State per call, so memoised nodes never leak between parses of different inputs.
        State<T> state = new State<>(input);
        List<GxParserNode<T>> parsed = parse(GxParserSymbol.symbol(start), state);
        // The input is moved to where the parse ended. Checked before the result count, so
        // leftover input is reported even when exactly one node was parsed.
        input.position(state.position());
        if (exhaustive && input.peek() != GxParserInput.EOF) {
            throw new GxException("syntax error: input data remains");
        }
        // A flattened start symbol or a repeated one can yield several top nodes; only a single
        // root is accepted.
        if (parsed.size() == 1) {
            return parsed.get(0);
        }
        throw new GxException("syntax error: more than one rule parsed");
    }

    /**
     * Matches the symbol up to maximumCount times, stopping at the first failure, and returns the
     * nodes it produced, possibly several when flattened or repeated.
     */
    private List<GxParserNode<T>> parse(GxParserSymbol rule, State<T> state) {
        List<GxParserNode<T>> parsed = new ArrayList<>();
        List<GxException> exceptions = new ArrayList<>();
        // Remembered so a failed or empty match rewinds to where this symbol began.
        int position = state.position();
        int passes = 0;
        for (int i = 0; i < rule.maximumCount; ++i) {
            int pass = state.position();
            try {
                // Reuses a node memoised at the current position, which also moves the state past
                // it.
                GxParserNode<T> node = state.advance(rule);
                if (node != null) {
                    // A flattened reference adds the reused node's children, as a fresh parse does.
                    parsed.addAll(rule.skipNode && rule.matcher == null ? node.children : Collections.singletonList(node));
                }
                else if (rule.matcher != null) {
                    // The terminal reads from the parser's position, which a reused node or a
                    // rewind may have moved.
                    int before = state.position();
                    state.input.position(before);
                    Object value = rule.matcher.match(state.input);
                    // Length is measured on the input because the matcher advances it; e.g. before
                    // 4, after 7 gives a three-character terminal.
                    int length = state.input.position() - before;
                    parsed.add(state.packTerminal(rule, length, value));
                }
                else if (rule.id != null || rule.sequence != null) {
                    List<GxParserSymbol> rules = rule.id != null
                            ? grammar.get(rule.id)
                            : rule.sequence;
                    List<GxParserNode<T>> sequence = new ArrayList<>();
                    // A sequence fails as a whole if any member throws, leaving the partial nodes
                    // unused.
                    for (GxParserSymbol production : rules) {
                        sequence.addAll(parse(production, state));
                    }
                    if (rule.skipNode) {
                        parsed.addAll(sequence);
                    }
                    else {
                        // Without a registered evaluator the node evaluates to its own rule id.
                        parsed.add(state.packSymbol(rule, sequence, evaluation.getOrDefault(rule.id, n -> rule.id)));
                    }
                }
                else if (rule.alternates != null) {
                    List<GxParserNode<T>> alternates = new ArrayList<>();
                    List<GxException> failures = new ArrayList<>();
                    for (GxParserSymbol alternative : rule.alternates) {
                        try {
                            // First alternative that parses wins; later ones are never tried, so
                            // order alternatives from most to least specific.
                            alternates.addAll(parse(alternative, state));
                            break;
                        }
                        catch (GxException exception) {
                            failures.add(exception);
                            alternates.clear();
                        }
                    }
                    if (alternates.isEmpty()) {
                        // Only the first alternative's failure is reported, even if a later one
                        // got further; an alternative that matched nothing recorded none.
                        throw failures.isEmpty() ? new GxException("syntax error") : failures.get(0);
                    }
                    parsed.addAll(alternates);
                }
                passes++;
            }
            catch (GxException parserException) {
                exceptions.add(parserException);
                // A failed repetition rewinds to where it began and ends the loop; earlier
                // successful repetitions are kept.
                state.position(pass);
                break;
            }
        }
        if (parsed.size() == 0) {
            // An empty optional symbol still yields a zero-width node at the start position when
            // assume was used.
            if (rule.defaultId != null || rule.evaluationId != null) {
                GxParserSymbolId evaluationId = GxParserSymbol.peel(rule.evaluationId != null
                        ? rule.evaluationId
                        : rule.defaultId);
                // parser handles null identities internally, thus safe to pass here
                // noinspection DataFlowIssue
                parsed.add(new GxParserNode<>(GxParserSymbol.symbol(rule.defaultId), state.input, position, position,
                        evaluation.getOrDefault(evaluationId, n -> evaluationId)));
            }
            // Rewinds even when a default node was added, since nothing was consumed.
            state.position(position);
        }
        // The minimum counts passes that matched, not nodes. The first captured failure becomes the
        // cause so the innermost error stays visible.
        if (passes < rule.minimalCount) {
            state.position(position);
            if (!exceptions.isEmpty()) {
                throw new GxException(exceptions.get(0), "syntax error");
            }
            throw new GxException("syntax error");
        }
        return parsed;
    }

    /**
     * Per-parse memo of terminal and rule nodes keyed by start position, plus the logical read
     * position.
     */
    private static class State<T> {
        private final GxParserInput<T> input;
        private final Map<Integer, GxParserNode<T>> terminals = new HashMap<>();
        private final Map<Integer, Map<GxParserSymbolId, GxParserNode<T>>> symbols = new HashMap<>();
        private int position;

        private State(GxParserInput<T> input) {
            this.input = input;
        }

        /**
         * Returns a memoised node matching the rule at the current position, or null when it must
         * be parsed afresh.
         */
        private GxParserNode<T> advance(GxParserSymbol rule) {
            GxParserNode<T> node;
            if (rule.matcher != null) {
                node = terminals.get(position);
                // A different terminal cached here means an earlier interpretation is abandoned:
                // everything memoised from this position on is dropped and the input is rewound.
                if (node != null && !node.rule.matcher.equals(rule.matcher)) {
                    terminals.keySet().removeIf(pos -> pos >= position);
                    symbols.keySet().removeIf(pos -> pos >= position);
                    input.position(position);
                    return null;
                }
            }
            else if (rule.id != null) {
                Map<GxParserSymbolId, GxParserNode<T>> nodes = symbols.get(position);
                node = nodes != null ? nodes.get(rule.id) : null;
            }
            else {
                node = null;
            }
            // Advancing to a cached node's end keeps the logical position in step with reused
            // results.
            position = node != null ? node.end : position;
            return node;
        }

        private int position() {
            return position;
        }

        private void position(int position) {
            this.position = position;
        }

        private GxParserNode<T> packTerminal(GxParserSymbol rule, int length, Object value) {
            int end = position + length;
            GxParserNode<T> node = new GxParserNode<>(rule, input, position, end, n -> value);
            terminals.put(position, node);
            position = end;
            return node;
        }

        private GxParserNode<T> packSymbol(GxParserSymbol rule, List<GxParserNode<T>> children, Function<GxParserNode<T>, ?> evaluator) {
            // With no children the node is empty at the position where it was tried.
            int start = children.isEmpty() ? position : children.get(0).start;
            int end = children.isEmpty() ? position : children.get(children.size() - 1).end;
            GxParserNode<T> symbol = new GxParserNode<>(rule, input, start, end, evaluator);
            symbol.children = children;
            // Only one node per rule id and start is memoised; a later one replaces the earlier.
            symbols.computeIfAbsent(start, x -> new HashMap<>()).put(symbol.rule.id, symbol);
            position = end;
            return symbol;
        }
    }
}
