/*
 * Holds a message pattern with the placeholders found in it and expands the pattern by
 * substituting values. parse runs each allowed placeholder's detectOccurrences over the pattern
 * and collects the union. expand maps each found placeholder's text form to its normalized value,
 * or to an empty string when it has no value, adds the escape sequences "\n" and "\t", and hands
 * the map to doExpand for one regex pass. Placeholder text that parse did not find stays in the
 * output unchanged.
 */
package org.tmatesoft.util.template;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class GxMessageTemplate {

    /**
     * "\r\n" is tried before a lone "\r", so a CRLF pair counts as one line break.
     */
    private static final Pattern EOL_REGEXP = Pattern.compile("(\r\n|\r|\n|\n\r)");

    public static final String AUTHOR = "author";
    public static final String COMMITTER = "committer";
    public static final String DATE = "date";
    public static final String MESSAGE = "message";
    public static final String NOTE = "note";
    public static final String COMMIT = "commit";
    public static final String SVN_USER = "svnUser";
    public static final String REVISION = "revision";
    public static final String SVN_BRANCH = "branch";

    public static final GxMessagePlaceholder AUTHOR_PLACEHOLDER = new GxMessagePlaceholder(AUTHOR, null);
    public static final GxMessagePlaceholder COMMITTER_PLACEHOLDER = new GxMessagePlaceholder(COMMITTER, null);
    public static final GxMessagePlaceholder DATE_PLACEHOLDER = new GxMessagePlaceholder(DATE, null);
    public static final GxMessagePlaceholder MESSAGE_PLACEHOLDER = new GxMessagePlaceholder(MESSAGE, null);
    public static final GxMessagePlaceholder NOTE_PLACEHOLDER = new GxMessagePlaceholder(NOTE, null);
    public static final GxMessagePlaceholder COMMIT_PLACEHOLDER = new GxMessagePlaceholder(COMMIT, null);
    public static final GxMessagePlaceholder SVN_USER_PLACEHOLDER = new GxMessagePlaceholder(SVN_USER, null);
    public static final GxMessagePlaceholder REVISION_PLACEHOLDER = new GxMessagePlaceholder(REVISION, null);
    public static final GxMessagePlaceholder SVN_BRANCH_PLACEHOLDER = new GxMessagePlaceholder(SVN_BRANCH, null);

    /**
     * Every entry has a null argument, and argument forms such as "%date(x)" come from the regex
     * group in detectOccurrences.
     */
    private static final List<GxMessagePlaceholder> ALLOWED_PLACEHOLDERS = Arrays.asList(
            AUTHOR_PLACEHOLDER,
            COMMITTER_PLACEHOLDER,
            DATE_PLACEHOLDER,
            MESSAGE_PLACEHOLDER,
            NOTE_PLACEHOLDER,
            COMMIT_PLACEHOLDER,
            SVN_USER_PLACEHOLDER,
            SVN_BRANCH_PLACEHOLDER,
            REVISION_PLACEHOLDER
    );

    public static GxMessageTemplate parse(@NotNull String pattern) {
        return parse(pattern, ALLOWED_PLACEHOLDERS);
    }

    public static GxMessageTemplate parse(@NotNull String pattern, @NotNull List<GxMessagePlaceholder> placeholders) {
        // Occurrences from all placeholders are merged by equality into an unordered set.
        final Set<GxMessagePlaceholder> foundPlaceholders = placeholders.stream()
                .flatMap(placeholder -> placeholder.detectOccurrences(pattern).stream())
                .collect(Collectors.toSet());
        return new GxMessageTemplate(pattern, foundPlaceholders);
    }

    @NotNull
    private final String pattern;
    @NotNull
    private final Set<GxMessagePlaceholder> placeholders;

    public GxMessageTemplate(@NotNull String pattern, @NotNull Set<GxMessagePlaceholder> placeholders) {
        this.pattern = pattern;
        this.placeholders = placeholders;
    }

    @NotNull
    public String getPattern() {
        return pattern;
    }

    @NotNull
    public Set<GxMessagePlaceholder> getPlaceholders() {
        return placeholders;
    }

    @NotNull
    public String expand(Map<GxMessagePlaceholder, Object> variables) {
        Map<String, Object> replacements = new HashMap<>();
        for (GxMessagePlaceholder placeholder : placeholders) {
            // Lookup uses placeholder equality, so a "%date(x)" occurrence needs a key with name
            // "date" and argument "x".
            final Object value = variables.get(placeholder);
            if (value != null) {
                replacements.put(placeholder.toString(), normalize(value));
            } else {
                replacements.put(placeholder.toString(), "");
            }
        }
        // The two-character text backslash-n in the pattern becomes a real newline, and
        // backslash-t becomes a tab.
        replacements.put("\\n", "\n");
        replacements.put("\\t", "\t");
        return doExpand(replacements);
    }

    private String normalize(@NotNull Object value) {
        // For example, "a\r\nb\n\n" becomes "a\nb" after line breaks are unified and trailing
        // newlines are stripped.
        final String string = String.valueOf(value);
        String normalizedString = EOL_REGEXP.matcher(string).replaceAll("\n");
        // Removes every trailing newline, not just one.
        while (normalizedString.endsWith("\n")) {
            normalizedString = normalizedString.substring(0, (normalizedString.length() - "\n".length()));
        }
        return normalizedString;
    }

    @NotNull
    private String doExpand(Map<String, Object> replacements) {
        // A single alternation over all keys replaces everything in one pass, so substituted
        // values are never rescanned. Longer keys are tried first, so where keys share a prefix
        // the longer one wins.
        final StringBuilder patternBuffer = new StringBuilder();
        patternBuffer.append('(');
        boolean first = true;
        // The key list is never empty, because the two escape keys are always present. With
        // "%commit" and "%committer" both present, the 10-character key is tried first, so
        // "%committer" is not split into "%commit" followed by "ter".
        for (String placeholder : replacements.keySet().stream()
                .sorted(Comparator.comparingInt(String::length).reversed()).collect(Collectors.toList())) {
            if (first) {
                first = false;
            } else {
                patternBuffer.append('|');
            }
            patternBuffer.append(Pattern.quote(placeholder));
        }
        patternBuffer.append(')');
        final Pattern replacementPattern = Pattern.compile(patternBuffer.toString());
        final Matcher matcher = replacementPattern.matcher(pattern);
        final StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            final String match = matcher.group(1);
            final Object value = replacements.get(match);
            final String replacement;
            if (value == null) {
                replacement = "";
            } else {
                // Quoting keeps "$" and "\" in values literal instead of letting appendReplacement
                // read them as group references.
                replacement = Matcher.quoteReplacement(String.valueOf(value));
            }
            matcher.appendReplacement(buffer, replacement);
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    @Override
    public String toString() {
        return pattern;
    }
}
