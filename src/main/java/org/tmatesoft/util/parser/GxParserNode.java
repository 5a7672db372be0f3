/*
 * A parse-tree node spanning input offsets start to end, holding the symbol that produced it and
 * an evaluator for its value; GxParser fills children after construction. evaluate works
 * bottom-up, running child evaluators before this node's own, find searches descendants
 * depth-first in pre-order and stops at the first match, and asTree prints the tree.
 */
package org.tmatesoft.util.parser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * AST node
 *
 * @param <T> type of the input subsequences, e.g. {@link CharSequence}
 */
@SuppressWarnings({"UnusedReturnValue", "unused", "WeakerAccess"})
public class GxParserNode<T> {
    // May be null, in which case evaluate still evaluates the children and then returns null.
    private final Function<GxParserNode<T>, ?> evaluator;
    private final GxParserInput<T> input;
    final GxParserSymbol rule;
    // Offsets into input, start inclusive and end exclusive as passed to subSequence; they are
    // equal for an empty node.
    final int start;
    final int end;
    // Empty until GxParser's packSymbol assigns the matched children; terminal nodes keep the
    // empty list.
    List<GxParserNode<T>> children;

    public static <T> Predicate<GxParserNode<T>> byId(GxParserSymbolId id) {
        // Objects.equals lets a null id match nodes whose rule has no id.
        return o -> Objects.equals(id, o.getId());
    }

    public static <T> Predicate<GxParserNode<T>> byType(Class<?> type) {
        // Evaluates the node, and with it the whole subtree, up to twice per test.
        return o -> o.evaluate() != null && type.isAssignableFrom(o.evaluate().getClass());
    }

    public GxParserNode(GxParserSymbol rule, GxParserInput<T> input, int start, int end, Function<GxParserNode<T>, ?> evaluator) {
        this.rule = rule;
        this.input = input;
        this.start = start;
        this.end = end;
        this.evaluator = evaluator;
        this.children = Collections.emptyList();
    }

    public <V> V findValue(GxParserSymbolId nodeId) {
        GxParserNode<T> node = find(byId(nodeId));
        return node != null ? node.evaluate() : null;
    }

    public <V> V findValue(Class<?> valueType) {
        GxParserNode<T> node = find(byType(valueType));
        return node != null ? node.evaluate() : null;
    }

    // Only descendants are tested, not this node; the visitor returns false on the first hit,
    // which stops the whole walk.
    public GxParserNode<T> find(Predicate<GxParserNode<T>> predicate) {
        List<GxParserNode<T>> nodes = new ArrayList<>();
        for (GxParserNode<T> node : children) {
            if (!node.visit(predicate, it -> {
                nodes.add(it);
                return false;
            })) {
                break;
            }
        }
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    private boolean visit(Predicate<GxParserNode<T>> predicate, Function<GxParserNode<T>, Boolean> visitor) {
        if (predicate.test(this)) {
            if (!visitor.apply(this)) {
                return false;
            }
        }
        for (GxParserNode<T> node : children) {
            if (!node.visit(predicate, visitor)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns node identity
     *
     * @return node identity
     */
    public GxParserSymbolId getId() {
        return rule != null ? rule.id : null;
    }

    /**
     * Returns node's text input
     *
     * @return node text input
     */
    public T getInput() {
        return input.subSequence(start, end);
    }

    /**
     * Evaluates parsed subtree
     *
     * @param <V> returned evaluation result type
     * @return evaluation
     */
    public <V> V evaluate() {
        // Children's results are discarded here; each call reruns the evaluators over the entire
        // subtree.
        for (GxParserNode<T> node : children) {
            node.evaluate();
        }
        // parser is responsible for correctness of evaluators. Suppressing returning generic type
        // noinspection unchecked
        return evaluator != null ? (V) evaluator.apply(this) : null;
    }

    // Each level indents two more spaces; since evaluate runs for every printed node, a node at
    // depth d is evaluated d + 1 times.
    public void asTree(int offset, Appendable tree) {
        try {
            for (int i = 0; i < offset; ++i) {
                tree.append(" ");
            }
            if (getId() != null) {
                tree.append(getId().toString()).append(" ");
            }
            Object value = evaluate();
            if (value != null) {
                tree.append(" ").append("'").append(value.toString()).append("'");
            }
            for (GxParserNode<?> child : children) {
                tree.append("\n");
                child.asTree(offset + 2, tree);
            }
        }
        catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            asTree(0, sb);
        }
        catch (Throwable th) {
            // Any failure, including one from an evaluator, ends the output with its message
            // instead of propagating.
            sb.append(th.getMessage());
        }
        return sb.toString();
    }
}
