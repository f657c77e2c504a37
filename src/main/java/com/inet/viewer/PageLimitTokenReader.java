package com.inet.viewer;

/**
 * Reads the answer of the server whether the rendering of a report stopped at the page limit.
 */
public class PageLimitTokenReader extends BinaryTokenReader {

    /**
     * The tag of the page limit answer.
     */
    static final int TAG_PAGE_LIMIT = 121;

    /**
     * Stays false until a page limit token has been read, so a reply without that token reads as
     * "not exceeded".
     */
    private boolean  pageLimitExceeded;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleToken( int tag, int tokenEnd ) throws ViewerException {
        if( tag == TAG_PAGE_LIMIT ) {
            // Any nonzero value counts as exceeded. All other tags go to the base reader
            // unchanged.
            pageLimitExceeded = readUTF8Int() != 0;
        } else {
            super.handleToken( tag, tokenEnd );
        }
    }

    /**
     * Whether the rendering stopped at the page limit.
     *
     * @return true if the page limit was exceeded
     */
    public boolean isPageLimitExceeded() {
        return pageLimitExceeded;
    }
}
