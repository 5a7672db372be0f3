/*
 * Empty marker type whose instances name grammar rules and nodes.
 */
package org.tmatesoft.util.parser;

public interface GxParserSymbolId {
}
