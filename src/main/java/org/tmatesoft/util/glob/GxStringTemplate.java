/*
 * Copies a template to an Appendable, replacing placeholders between the start and end characters
 * with values from a lookup function. A lone sequence character takes the next index in turn from
 * 1, while digits name an index directly, and unresolved placeholders are copied literally. A
 * backslash before any of the three special characters emits that character plainly. IOExceptions
 * from the Appendable are rethrown unchecked.
 */
package org.tmatesoft.util.glob;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Function;

public class GxStringTemplate {
    private final CharSequence template;
    private final char startChar;
    private final char endChar;
    private final char sequenceChar;

    public GxStringTemplate(CharSequence template) {
        this(template, '{', '}', '?');
    }

    public GxStringTemplate(CharSequence template, char startChar, char endChar, char sequenceChar) {
        this.template = template;
        this.startChar = startChar;
        this.endChar = endChar;
        this.sequenceChar = sequenceChar;
    }

    /**
     * Interpolates placeholders {@code {...}} to their respective values using captured ranges.
     * Placeholder can be {@code {?}} or {@code {<unsigned integer>}}
     *
     * @param target               to append text to
     * @param placeholderIndex     function to map placeholder index to ranges in input text
     * @return true if all capture ranges are non-null
     */
    public boolean interpolate(Appendable target, Function<Object, CharSequence> placeholderIndex) {
        boolean allMatched = true;
        int lastGroupIndex = 0;
        int templateIndex = 0;

        while (templateIndex < template.length()) {
            char ch = template.charAt(templateIndex);
            // Needs room for at least one reference character plus the end character; "{}" at the
            // very end is copied literally.
            if (ch == startChar && templateIndex + 2 < template.length()) {
                int refEnd;
                int refStart = templateIndex + 1;
                for (refEnd = refStart; refEnd < template.length() && template.charAt(refEnd) != endChar; refEnd++) {
                }
                // An empty or unterminated reference copies the start character as is, and
                // scanning resumes after it.
                if (refEnd > refStart && refEnd < template.length()) {
                    int groupIndex;
                    // The {?} counter ignores numbered placeholders: "{?}-{5}-{?}" looks up 1, 5,
                    // then 2.
                    if (refEnd - refStart == 1 && template.charAt(refStart) == sequenceChar) {
                        lastGroupIndex++;
                        groupIndex = lastGroupIndex;
                    } else {
                        groupIndex = parseUnsignedInt(refStart, refEnd);
                    }
                    // Non-numeric references parse to -1 and are never looked up, so "{x}" stays
                    // literal without clearing allMatched.
                    CharSequence expansion = groupIndex >= 0 ? placeholderIndex.apply(groupIndex) : null;
                    allMatched &= expansion != null || groupIndex < 0;
                    // On a null expansion control falls through and copies the start character,
                    // and later iterations copy the rest of the placeholder.
                    if (expansion != null) {
                        append(target, expansion);
                        templateIndex = refEnd + 1;
                        continue;
                    }
                }
            } else if (ch == '\\' && templateIndex + 1 < template.length()) {
                char escapedCh = template.charAt(templateIndex + 1);
                // Other backslashes are emitted as is, so "\n" stays two characters.
                if (escapedCh == startChar || escapedCh == endChar || escapedCh == sequenceChar) {
                    templateIndex++;
                    ch = escapedCh;
                }
            }
            append(target, ch);
            templateIndex++;
        }
        return allMatched;
    }

    private int parseUnsignedInt(int start, int end) {
        int number = 0;
        // skip leading zeros
        while (template.charAt(start) == '0' && start < end) {
            start++;
        }
        for (int i = start; i < end; i++) {
            char ch = template.charAt(i);
            if (ch < '0' || ch > '9') {
                return -1;
            } else {
                number = number * 10 + (ch - '0');
            }
        }
        return number;
    }

    private void append(Appendable target, CharSequence text) {
        try {
            target.append(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void append(Appendable target, char ch) {
        try {
            target.append(ch);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
