/*
 * Feeds a Readable to the parser through a single CharBuffer that keeps every character read, so
 * earlier offsets can be revisited. The buffer's position is the current offset and its limit the
 * end of loaded text; peek loads a chunk only when nothing remains, growing capacity by bufferSize
 * when full.
 */
package org.tmatesoft.util.parser;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.CharBuffer;

import org.jetbrains.annotations.NotNull;

public class GxParserReaderInput implements GxParserInput<CharSequence> {
    private final int bufferSize;
    private final Readable source;
    private int mark;
    @NotNull
    private CharBuffer buffer;
    private boolean eof;

    /**
     * The chunk size equals the string length, so one read loads all of it; an empty string gives
     * a size of 1.
     */
    public GxParserReaderInput(String source) {
        this(new StringReader(source), source.length());
    }

    public GxParserReaderInput(Readable source) {
        this(source, 8192);
    }

    public GxParserReaderInput(Readable source, int bufferSize) {
        this.source = source;
        this.bufferSize = Math.max(1, bufferSize);
        this.buffer = CharBuffer.allocate(this.bufferSize);
        this.buffer.position(0);
        this.buffer.limit(0);
        this.mark = 0;
    }

    @Override
    public int read() {
        int ch = peek();
        if (ch != EOF) {
            buffer.get();
        }
        return ch;
    }

    @Override
    public int peek() {
        if (buffer.hasRemaining()) {
            return buffer.charAt(0);
        }
        else if (!eof) {
            // Growth happens only once all capacity is consumed: with bufferSize 4, reading the
            // fourth char sets position 4, and the next peek copies into capacity 8.
            if (buffer.position() == buffer.capacity()) {
                // create buffer sufficient enough to append the next chunk
                buffer = ensureBufferSize(buffer, buffer.capacity() + bufferSize);
            }
            buffer.limit(buffer.capacity());
            // New chars are written after the loaded ones; the mark lets the finally block return
            // to the current offset.
            buffer.mark();
            int read;
            try {
                read = source.read(buffer);
                buffer.limit(buffer.position());
            }
            catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            finally {
                buffer.reset();
            }
            eof = read < 0;
            return peek();
        }
        return EOF;
    }

    private CharBuffer ensureBufferSize(CharBuffer buffer, int newCapacity) {
        if (newCapacity < buffer.capacity()) {
            return buffer;
        }
        CharBuffer newBuffer = CharBuffer.allocate(newCapacity);
        buffer.flip();
        newBuffer.put(buffer);
        return newBuffer;
    }

    /**
     * The method is for use in {@link GxParser}. Not intended for use outside the parser
     *
     * @param start starting index
     * @param end   ending index
     * @return CharSequence
     */
    @Override
    public CharSequence subSequence(int start, int end) {
        // These reads move the current position forward; only the position reached here is
        // restored afterward.
        while (!eof && buffer.position() < end) {
            read();
        }
        if (end <= buffer.limit()) {
            int mark = buffer.position();
            // CharBuffer.subSequence is relative to position, so 0 to end - start covers start to
            // end, as a read-only view.
            buffer.position(start);
            try {
                return buffer.subSequence(0, end - start).asReadOnlyBuffer();
            }
            finally {
                buffer.position(mark);
            }
        }
        throw new IndexOutOfBoundsException(
                String.format("start: %s, end: %s, s.length() : %s", start, end, buffer.limit()));
    }

    @Override
    public void mark() {
        mark = buffer.position();
    }

    @Override
    public int reset() {
        int position = mark;
        buffer.position(position);
        return position;
    }

    @Override
    public int position() {
        return buffer.position();
    }

    @Override
    public void position(int position) {
        // Also overwrites the mark; the offset must not exceed the loaded limit or Buffer.position
        // throws.
        mark = position;
        reset();
    }
}
