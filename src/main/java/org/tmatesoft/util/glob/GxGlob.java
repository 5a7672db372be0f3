package org.tmatesoft.util.glob;

import java.util.Objects;
import java.util.function.Predicate;

/**
 * Recursive ant-like glob
 * <p>
 * Special characters
 * </p>
 * <dl>
 * <dt>{@code *}</dt><dd>matches any character in the segment sequence</dd>
 * <dt>{@code **} </dt><dd>matches any character in any segment sequence</dd>
 * <dt>{@code ?} </dt><dd>matches any single character except the separator</dd>
 * <dt>{@code [...]} </dt><dd>matches a single character using any combination of characters and character ranges
 * inside <code>[]</code> as a character class</dd>
 * <dt>{@code [!...]} or {@code [^...]} </dt><dd>inverted character class</dd>
 * <dt>{@code [-...]} </dt><dd>to match a {@code -} put it as the first character</dd>
 * <dt>{@code [...-...]} </dt><dd>to include a range of characters</dd>
 * </dl>
 * <p>Special treatment of <b><code>**</code></b> and <b><code>*</code></b>:</p>
 * <ol>
 * <li>A <b><code>**</code></b> pair at the start of a segment matches any sequence of characters, including the
 * separator character</li>
 * <li>The matched sequence could be empty</li>
 * <li>If <b><code>*</code></b> is not enclosed in <b><code>**</code></b> pair then it matches any sequence of
 * characters not including the separator character</li>
 * <li>The matched sequence could be empty</li>
 * </ol>
 * <p>
 * Modification for {@link #testParent(CharSequence)}:
 * </p>
 * <ol>
 * <li>The text matches if it is consumed up to a <b><code>/</code></b> of the glob, or if the glob is recursive or
 * reaches a <b><code>**</code></b> at the start of a segment.
 * </li>
 * </ol>
 */
public class GxGlob implements Predicate<CharSequence> {
    private final CharSequence glob;
    private final char separator;
    private final int globStartIndex;
    private final int globLength;
    private final boolean isRecursive;
    private final boolean isInverted;
    private final boolean isDirectoriesOnly;

    public GxGlob(CharSequence glob) {
        this(glob, '/');
    }

    public GxGlob(CharSequence glob, char separator) {
        this.glob = glob;
        this.separator = separator;

        int length = glob.length();

        // trimmed right end
        while (length > 0 && Character.isWhitespace(glob.charAt(length - 1))) {
            int pc = length > 1 ? glob.charAt(length - 2) : 0;
            if (pc == '\\') {
                // ignore the escaped space
                break;
            }
            length--;
        }

        // - a trailing / marks directories only
        // - except a trailing **/
        isDirectoriesOnly = length > 0 && glob.charAt(length - 1) == '/'
                && (length < 3 || !(glob.charAt(length - 2) == '*' && glob.charAt(length - 3) == '*'));
        length -= isDirectoriesOnly ? 1 : 0;

        // preprocess: trim start: inverted, relative ./ and full path /
        // - if inverted remove !
        int start = 0;
        // The leading ! is read before the path prefix, so "!/a" is an inverted full path.
        isInverted = length >= 1 && glob.charAt(start) == '!';
        start += isInverted ? 1 : 0;

        // - check if not full path
        if (length >= start + 1 && glob.charAt(start) == '/') {
            isRecursive = false;
            start++;
        } else if (length >= start + 2 && glob.charAt(start) == '.' && glob.charAt(start + 1) == '/') {
            isRecursive = false;
            start += 2;
        } else {
            // A glob with no / at all is recursive: it is matched against the last path segment
            // only.
            int i = start;
            boolean recursive = true;
            while (recursive && i < length) {
                char c = glob.charAt(i);
                recursive = c != '/';
                i++;
            }
            isRecursive = recursive;
        }

        globStartIndex = start;
        globLength = length;
    }

    public boolean isDirectoriesOnly() {
        return isDirectoriesOnly;
    }

    public boolean isInverted() {
        return isInverted;
    }

    public CharSequence glob() {
        return glob;
    }

    @Override
    public boolean test(CharSequence path) {
        // Inversion flips the raw match result; directories-only is only reported, never checked
        // here.
        return match(path, glob, GxEmptyGlobRanges.INSTANCE, false) != isInverted;
    }

    public boolean testParent(CharSequence parentPath) {
        return match(parentPath, glob, GxEmptyGlobRanges.INSTANCE, true) != isInverted;
    }

    public GxGlobMatcher match(CharSequence text) {
        GxCaptureGlobRanges ranges = new GxCaptureGlobRanges(text, separator);
        if (match(text, glob, ranges, false)) {
            return new GxGlobMatcher(!isInverted, ranges);
        } else {
            // On failure the captures are cleared so no partial groups leak, even when inversion
            // makes it match.
            return new GxGlobMatcher(isInverted, ranges.reset());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        GxGlob other = (GxGlob) o;
        // Equality uses the raw glob text, so globs differing only in trimmed whitespace are
        // unequal.
        return separator == other.separator && Objects.equals(glob, other.glob);
    }

    @Override
    public int hashCode() {
        return Objects.hash(glob, separator);
    }

    /**
     * Simple, but brute force ant-like file name matcher
     *
     * @param text        text to match
     * @param glob        glob to match the text with
     * @param captures    ranges matched in text, get filled while matching
     * @param matchParent if true the test matches the parent path
     * @return true if glob matches the text
     */
    private boolean match(CharSequence text, CharSequence glob, GxGlobRanges captures, boolean matchParent) {
        int starGlobIndex = -1;
        int starTextIndex = -1;
        int doubleStarGlobIndex = -1;
        int doubleStarTextIndex = -1;
        int textIndex = 0;
        int globIndex = globStartIndex;
        int textLength = text.length();

        // An empty parent path is the root and matches every glob.
        if (matchParent && textLength == 0) {
            // root path is the parent of all paths relative or full
            return true;
        }

        if (isRecursive) {
            if (matchParent) {
                // every path given to this matcher is within the matching global element
                return true;
            }

            // this glob does not specify the full path and it matches any path with the last step matching the glob
            for (int i = textLength - 1; i >= 0 && text.charAt(i) != separator; i--) {
                textIndex = i;
            }

            captures.add(0, 2).complete(textIndex);
        }

        while (textIndex < textLength) {
            char gc = globIndex < globLength ? glob.charAt(globIndex) : 0;
            char tc = text.charAt(textIndex);

            switch (gc) {
                case '*': {
                    globIndex++;
                    // ** counts only at the glob start or right after a /; elsewhere it falls
                    // through as a *.
                    if ((globIndex == globStartIndex + 1 || globIndex > globStartIndex + 1 && glob.charAt(globIndex - 2) == '/')
                            && globIndex < globLength && glob.charAt(globIndex) == '*') {
                        globIndex++;

                        // A trailing ** takes the rest of the text, separators included, as one
                        // capture.
                        if (globIndex == globLength) {
                            if (matchParent) {
                                // every path beneath this matches
                                return true;
                            }
                            // end it all
                            captures.complete(textIndex);
                            captures.add(textIndex, 2);
                            textIndex = textLength;
                            continue;
                        }

                        if (glob.charAt(globIndex) != '/') {
                            // ** not followed by / acts as a single *
                            captures.complete(textIndex).add(textIndex, 1).complete(textIndex);

                            // backup and make this a single *
                            globIndex--;
                            continue;
                        }

                        if (matchParent) {
                            // every path beneath this matches
                            return true;
                        }
                        // text matched up to textIndex, save loop state and continue with next character
                        starGlobIndex = -1;
                        starTextIndex = -1;

                        // end capture
                        captures.complete(textIndex);

                        // skip over the / following **
                        globIndex++;

                        // On mismatch the text after ** is retried at the start of a later segment.
                        doubleStarGlobIndex = globIndex;
                        doubleStarTextIndex = textIndex;
                        captures.add(textIndex, 2);
                        continue;
                    }

                    // match everything upto next /
                    captures.complete(textIndex);
                    captures.add(textIndex, 1);

                    // Backtrack point for *: on mismatch the * takes one more character and the
                    // rest of the glob is retried.
                    starTextIndex = textIndex;
                    starGlobIndex = globIndex;

                    // A * ending the glob eats up to the next separator; anything left then fails
                    // the final check.
                    if (globIndex == globLength) {
                        // eat it all up to next /
                        while (textIndex < textLength) {
                            if (text.charAt(textIndex) == separator) {
                                break;
                            }
                            textIndex++;
                        }
                        captures.complete(textIndex);
                    }
                    continue;
                }

                case '?':
                    if (tc != separator) {
                        captures.complete(textIndex).add(textIndex).complete(textIndex + 1);
                        globIndex++;
                        textIndex++;
                        continue;
                    }
                    break;

                case '/':
                    if (tc == separator) {
                        captures.complete(textIndex);
                        globIndex++;
                        textIndex++;
                        continue;
                    }
                    break;

                case '[':
                    if (tc != separator) {
                        // Scans the class to its ]; matches is 0 before any member, 1 on miss, 2
                        // on hit, and targetMatch is 1 for an inverted class.
                        int iMax = globIndex + 1;
                        int matches = 0;
                        int targetMatch = 2;

                        while (iMax < globLength) {
                            char c = glob.charAt(iMax);
                            // ! or ^ inverts only as the first character of the class.
                            if (iMax == globIndex + 1 && (c == '!' || c == '^')) {
                                targetMatch = 1;
                                globIndex++;
                            } else if (c == ']' && iMax != globIndex + 1) {
                                break;
                            } else if (c == separator) {
                                // do not match the separator characters
                                return false;
                            } else if (matches <= 1) {
                                // A - is literal when first, last or before ]; otherwise it forms
                                // a range with its neighbours.
                                if (c != '-' || iMax == globIndex + 1 || iMax + 1 >= globLength || glob.charAt(iMax + 1) == ']') {
                                    if (tc == c) {
                                        matches = 2;
                                    } else {
                                        matches = 1;
                                    }
                                } else if (tc <= glob.charAt(iMax - 1) || tc >= glob.charAt(iMax + 1)) {
                                    matches = 1;
                                } else {
                                    matches = 2;
                                }
                            }
                            iMax++;
                        }

                        // An unterminated class or one with no members fails the whole match, not
                        // just this position.
                        if (matches == 0 || iMax >= globLength) {
                            // empty or unterminated character class
                            return false;
                        }
                        if (targetMatch != matches) {
                            break;
                        }

                        // we have a match
                        captures.complete(textIndex).add(textIndex).complete(textIndex + 1);

                        globIndex = iMax + 1;
                        textIndex++;
                        continue;
                    }
                    break;

                case '\\':
                    // escapes next character
                    globIndex++;
                    // A trailing backslash has nothing to escape and counts as a mismatch.
                    if (globIndex >= globLength) {
                        break;
                    }

                    gc = glob.charAt(globIndex);
                    // fall through
                default:
                    if (tc == gc) {
                        captures.complete(textIndex);
                        globIndex++;
                        textIndex++;
                        continue;
                    }
                    break;
            }

            // on mismatch backtrack to the last * or **
            if (starTextIndex >= 0 && text.charAt(starTextIndex) != separator) {
                starTextIndex++;

                globIndex = starGlobIndex;
                textIndex = starTextIndex;

                // reset to the * start
                captures.reset(1);

                if (globIndex >= globLength) {
                    // eat it all up to next /
                    while (textIndex < textLength) {
                        if (text.charAt(textIndex) == separator) {
                            break;
                        }
                        textIndex++;
                    }
                    captures.complete(textIndex);
                }
                continue;
            }

            if (doubleStarTextIndex >= 0) {
                // just past the next separator, or at the text end where none is left
                while (doubleStarTextIndex < textLength && text.charAt(doubleStarTextIndex++) != separator) {
                }

                textIndex = doubleStarTextIndex;
                globIndex = doubleStarGlobIndex;

                // reset to the ** start
                captures.reset(2);

                // A ** at the glob end takes the whole rest of the text.
                if (globIndex >= globLength) {
                    // accept this capture, this can be further extended by **/ only
                    textIndex = textLength;
                    captures.complete(textIndex);
                }
                continue;
            }
            break;
        }

        // trailing * match the empty string
        while (globIndex < globLength && glob.charAt(globIndex) == '*') {
            captures.complete(textIndex);
            captures.add(textIndex, 1);
            globIndex++;
        }

        captures.complete(textIndex);

        if (matchParent) {
            // if the whole parent is consumed up to a / of the glob then any path starting from it matches
            return textIndex == textLength && globIndex < globLength && glob.charAt(globIndex) == '/';
        } else {
            return globIndex == globLength && textIndex == textLength;
        }
    }
}
