/*
 * Holds a fixed list of placeholders and builds a GxMessageTemplate from each template text, in
 * the same way as GxMessageTemplate.parse with a custom placeholder list.
 */
package org.tmatesoft.util.template;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class GxMessageTemplateParser {

    @NotNull
    private final List<GxMessagePlaceholder> placeholders;

    public GxMessageTemplateParser(GxMessagePlaceholder... placeholders) {
        // Arrays.asList gives a fixed-size list backed by the varargs array.
        this(Arrays.asList(placeholders));
    }

    public GxMessageTemplateParser(@NotNull List<GxMessagePlaceholder> placeholders) {
        this.placeholders = placeholders;
    }

    @NotNull
    public List<GxMessagePlaceholder> getPlaceholders() {
        return placeholders;
    }

    public @NotNull GxMessageTemplate parse(@NotNull String template) {
        // Unions the occurrences of every configured placeholder, with duplicates merged by
        // equality.
        Set<GxMessagePlaceholder> placeholders = getPlaceholders().stream()
                .flatMap(placeholder -> placeholder.detectOccurrences(template).stream())
                .collect(Collectors.toSet());
        return new GxMessageTemplate(template, placeholders);
    }
}
