package org.tmatesoft.util.parser;

/**
 * Defines interface used by the parser to read the data to be parsed
 *
 * @param <T> type of the input subsequences, e.g. {@link CharSequence}
 */
public interface GxParserInput<T> {
    /**
     * Returned by read and peek once no data remains.
     */
    int EOF = -1;

    int read();

    int peek();

    T subSequence(int start, int end);

    void mark();

    int reset();

    int position();

    void position(int position);
}
