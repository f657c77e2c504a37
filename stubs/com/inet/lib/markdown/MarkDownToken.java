// Small working replacement for the utility library's MarkDownToken: one token of parsed Markdown text.
package com.inet.lib.markdown;

/**
 * A token of parsed Markdown: a structure mark (the constants of {@link MarkDownTokenType} are
 * tokens themselves), a text, a list start with its marker, or a link.
 */
public interface MarkDownToken {

    /**
     * Returns the kind of the token.
     * @return the type
     */
    MarkDownTokenType getType();

    /**
     * Returns the source text that the token replaces, e.g. the marker "3." of an ordered list.
     * @return the marker text, "" if the token has none
     */
    String getReplaceText();
}
