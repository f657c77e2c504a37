// Small working replacement for the utility library's MarkDownParserOptions: switches of the Markdown parser.
package com.inet.lib.markdown;

/**
 * Switches of the Markdown parser.
 */
public class MarkDownParserOptions {

    private boolean emptyLine;

    private boolean scanForHyperlinks = true;

    /**
     * Sets whether each empty line gives a {@link MarkDownTokenType#HardBreak}.
     * @param emptyLine true to keep empty lines
     */
    public void setEmptyLine( boolean emptyLine ) {
        this.emptyLine = emptyLine;
    }

    /**
     * Returns whether empty lines are kept.
     * @return true to keep empty lines
     */
    public boolean isEmptyLine() {
        return emptyLine;
    }

    /**
     * Sets whether bare URLs in the text become hyperlinks.
     * @param scan true to link bare URLs
     */
    public void setScanForHyperlinks( boolean scan ) {
        this.scanForHyperlinks = scan;
    }

    /**
     * Returns whether bare URLs become hyperlinks.
     * @return true to link bare URLs
     */
    public boolean isScanForHyperlinks() {
        return scanForHyperlinks;
    }
}
