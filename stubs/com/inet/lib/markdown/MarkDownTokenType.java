// Small working replacement for the utility library's MarkDownTokenType: the kinds of Markdown tokens.
package com.inet.lib.markdown;

/**
 * The kinds of Markdown tokens. Each constant is also the token of a mark without content, so it
 * can stand in a token list.
 */
public enum MarkDownTokenType implements MarkDownToken {
    /** start of a paragraph */
    Paragraph,
    /** end of a paragraph */
    ParagraphClose,
    /** start of a heading level 1 */
    Heading1,
    /** start of a heading level 2 */
    Heading2,
    /** start of a heading level 3 */
    Heading3,
    /** start of a heading level 4 */
    Heading4,
    /** start of a heading level 5 */
    Heading5,
    /** start of a heading level 6 */
    Heading6,
    /** end of a heading level 1 */
    Heading1Close,
    /** end of a heading level 2 */
    Heading2Close,
    /** end of a heading level 3 */
    Heading3Close,
    /** end of a heading level 4 */
    Heading4Close,
    /** end of a heading level 5 */
    Heading5Close,
    /** end of a heading level 6 */
    Heading6Close,
    /** start of bold text */
    Bold,
    /** end of bold text */
    BoldClose,
    /** start of italic text */
    Italic,
    /** end of italic text */
    ItalicClose,
    /** start of underlined text */
    Underline,
    /** end of underlined text */
    UnderlineClose,
    /** start of struck through text */
    Strikethrough,
    /** end of struck through text */
    StrikethroughClose,
    /** start of inline code */
    Code,
    /** end of inline code */
    CodeClose,
    /** start of a code block */
    PreCode,
    /** end of a code block */
    PreCodeClose,
    /** start of an ordered list */
    OrderedList,
    /** end of an ordered list */
    OrderedListClose,
    /** start of a bullet list */
    BulletList,
    /** end of a bullet list */
    BulletListClose,
    /** start of a list item */
    ListItem,
    /** end of a list item */
    ListItemClose,
    /** a line break in the source inside a paragraph */
    SoftBreak,
    /** a forced line break */
    HardBreak,
    /** a horizontal rule */
    HR,
    /** text */
    Text,
    /** an image */
    Image,
    /** start of a hyperlink */
    Hyperlink,
    /** end of a hyperlink */
    HyperlinkClose,
    /** start of a quote */
    Blockquote,
    /** end of a quote */
    BlockquoteClose;

    /**
     * {@inheritDoc}
     */
    @Override
    public MarkDownTokenType getType() {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getReplaceText() {
        return "";
    }
}
