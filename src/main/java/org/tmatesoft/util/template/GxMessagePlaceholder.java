/*
 * Models a message-template placeholder written as "%name" or "%name(argument)" as a value object,
 * with equality over name and argument. detectOccurrences finds every form of this name in a
 * template text, toString gives the exact text form, and expand uses that form to substitute a
 * value for this placeholder only.
 */
package org.tmatesoft.util.template;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GxMessagePlaceholder {

    @NotNull
    private final String name;

    @Nullable
    private final String argument;

    public GxMessagePlaceholder(@NotNull String name, @Nullable String argument) {
        this.name = name;
        this.argument = argument;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public String getArgument() {
        return argument;
    }

    @NotNull
    public GxMessagePlaceholder withArgument(@Nullable String argument) {
        return new GxMessagePlaceholder(getName(), argument);
    }

    @NotNull
    public Set<GxMessagePlaceholder> detectOccurrences(String template) {
        // The name goes into the regex unquoted. The argument ends at the first ")", so "%x(a) (b)"
        // yields the argument "a".
        final Pattern pattern = Pattern.compile("%" + name + "(\\(([^)]+)\\))?");
        final Matcher matcher = pattern.matcher(template);
        // A LinkedHashSet merges repeated occurrences and keeps their first-seen order, so "%x
        // %x(a) %x" yields {%x, %x(a)}.
        final Set<GxMessagePlaceholder> result = new LinkedHashSet<>();
        while (matcher.find()) {
            final String argument = matcher.group(2);
            if (argument == null) {
                // A bare occurrence adds this instance as it is, so any argument this instance
                // carries is kept.
                result.add(this);
            } else {
                result.add(new GxMessagePlaceholder(name, argument));
            }
        }
        return result;
    }

    @NotNull
    public String expand(String pattern, String value) {
        // Replaces every exact "%name" or "%name(arg)" occurrence, the value taken literally. A bare
        // "%name" leaves "%name(arg)" and longer names such as "%nameX" alone.
        return Pattern.compile(Pattern.quote(toString()) + (argument == null ? "(?!\\([^)]+\\)|\\w)" : ""))
                .matcher(pattern).replaceAll(Matcher.quoteReplacement(value));
    }

    @Override
    public String toString() {
        // This text form is the key that GxMessageTemplate.expand and expand here search for, so
        // it must match how the placeholder is written in templates.
        return argument == null ? ("%" + name) : ("%" + name + "(" + argument + ")");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GxMessagePlaceholder)) return false;
        GxMessagePlaceholder that = (GxMessagePlaceholder) o;
        return getName().equals(that.getName()) && Objects.equals(getArgument(), that.getArgument());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getName(), getArgument());
    }
}
