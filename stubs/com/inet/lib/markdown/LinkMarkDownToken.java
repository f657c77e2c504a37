// Small working replacement for the utility library's LinkMarkDownToken: the Markdown token of a hyperlink or image.
package com.inet.lib.markdown;

/**
 * The token of a hyperlink start or an image; {@link #toString()} gives the URL.
 */
public class LinkMarkDownToken implements MarkDownToken {

    private final MarkDownTokenType type;

    private final String            url;

    private final String            replaceText;

    /**
     * Creates the token.
     * @param type {@link MarkDownTokenType#Hyperlink} or {@link MarkDownTokenType#Image}
     * @param url the link target or image source
     * @param replaceText the source text of the link
     */
    public LinkMarkDownToken( MarkDownTokenType type, String url, String replaceText ) {
        this.type = type;
        this.url = url;
        this.replaceText = replaceText;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MarkDownTokenType getType() {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getReplaceText() {
        return replaceText;
    }

    /**
     * Returns the URL.
     * @return the link target or image source
     */
    @Override
    public String toString() {
        return url;
    }
}
