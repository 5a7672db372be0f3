/*
 * Tests GxMessageTemplate: parse finds "%name" and "%name(argument)" placeholders in a format
 * string, getPlaceholders returns them as a set, and expand fills them from a map keyed by
 * placeholder. The assertions fix escape handling, cleanup of values, placeholders with no value,
 * and that a placeholder matches only its exact name and argument. A GxMessageTemplateParser built
 * with its own placeholders recognises only those.
 */
package org.tmatesoft.util.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GxMessageTemplateTest {

    // job 10: message templates
    @Test
    void parseFindsPlaceholdersAndExpandFillsThem() {
        // The Java literal holds a backslash and a letter, which the template turns into a newline
        // and a tab.
        GxMessageTemplate template = GxMessageTemplate.parse("%author: %message(short)\\n\\t%date %revision");
        GxMessagePlaceholder shortMessage = GxMessageTemplate.MESSAGE_PLACEHOLDER.withArgument("short");
        // An argument makes a distinct placeholder, equal to the bare one after
        // withArgument("short").
        assertEquals(new HashSet<>(Arrays.asList(GxMessageTemplate.AUTHOR_PLACEHOLDER, shortMessage,
                GxMessageTemplate.DATE_PLACEHOLDER, GxMessageTemplate.REVISION_PLACEHOLDER)), template.getPlaceholders());

        Map<GxMessagePlaceholder, Object> values = new HashMap<>();
        values.put(GxMessageTemplate.AUTHOR_PLACEHOLDER, "bob");
        // The expected "fix\nmore\n" shows CRLF turned into LF and the trailing blank line
        // dropped; DATE has no value and expands to nothing, and "$" is copied literally.
        values.put(shortMessage, "fix\r\nmore\r\n\r\n");
        values.put(GxMessageTemplate.REVISION_PLACEHOLDER, "r$1");
        assertEquals("bob: fix\nmore\n\t r$1", template.expand(values));
    }

    @Test
    void placeholdersNeitherShortenNorRunOn() {
        GxMessagePlaceholder email = GxMessageTemplate.COMMITTER_PLACEHOLDER.withArgument("email");
        Map<GxMessagePlaceholder, Object> values = new HashMap<>();
        values.put(email, "carol@x");
        values.put(GxMessageTemplate.COMMIT_PLACEHOLDER, "c0ffee");
        // "%commit" is not matched inside "%committer(email)", and the reverse holds too.
        assertEquals("carol@x c0ffee", GxMessageTemplate.parse("%committer(email) %commit").expand(values));

        GxMessagePlaceholder x = GxMessageTemplate.AUTHOR_PLACEHOLDER.withArgument("x");
        values.put(x, "A");
        values.put(GxMessageTemplate.AUTHOR_PLACEHOLDER, "B");
        assertEquals("A B", GxMessageTemplate.parse("%author(x) %author").expand(values));
        // Expanding one placeholder replaces only its exact form, leaving "%author(x)" and
        // "%authors" alone, and copies "$" literally.
        assertEquals("B$ %author(x) %authors", GxMessageTemplate.AUTHOR_PLACEHOLDER.expand("%author %author(x) %authors", "B$"));
        assertEquals("B A", x.expand("B %author(x)", "A"));

        GxMessageTemplate template = GxMessageTemplate.parse("%message(short) by %author(full)");
        GxMessagePlaceholder shortMessage = GxMessageTemplate.MESSAGE_PLACEHOLDER.withArgument("short");
        GxMessagePlaceholder full = GxMessageTemplate.AUTHOR_PLACEHOLDER.withArgument("full");
        assertEquals(new HashSet<>(Arrays.asList(shortMessage, full)), template.getPlaceholders());
        values.put(shortMessage, "fix");
        values.put(full, "Bob");
        assertEquals("fix by Bob", template.expand(values));
    }

    @Test
    void parserKnowsOnlyItsOwnPlaceholders() {
        GxMessagePlaceholder ticket = new GxMessagePlaceholder("ticket", null);
        // This parser knows only the ticket placeholder, so "%author" stays literal text.
        GxMessageTemplate template = new GxMessageTemplateParser(ticket).parse("%ticket %author");
        assertEquals(Collections.singleton(ticket), template.getPlaceholders());
        assertEquals("T-1 %author", template.expand(Collections.singletonMap(ticket, "T-1")));
    }
}
