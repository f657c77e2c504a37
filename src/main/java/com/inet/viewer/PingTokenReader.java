package com.inet.viewer;

/**
 * Reads the answer of the server to a ping: whether the report is still in the cache of the server, the
 * progress of its rendering and the state of the engine.
 */
public class PingTokenReader extends BinaryTokenReader {

    /**
     * The tag of the ping answer.
     */
    static final int TAG_PING = 120;

    /**
     * All three fields keep their defaults (false, 0, null) until a ping token has been read.
     */
    private boolean  inCache;

    private int      progress;

    private String   state;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleToken( int tag, int tokenEnd ) throws ViewerException {
        if( tag == TAG_PING ) {
            // The reads must keep this order: cache flag, progress, state. Changing the order
            // would misread the token.
            inCache = readUTF8Int() != 0;
            progress = readUTF8Int();
            state = readStringJava2();
        } else {
            super.handleToken( tag, tokenEnd );
        }
    }

    /**
     * Whether the server still holds the report in its cache.
     *
     * @return true if the report is in the cache
     */
    public boolean isInCache() {
        return inCache;
    }

    /**
     * The progress of the rendering.
     *
     * @return the progress in percent
     */
    public int getProgress() {
        return progress;
    }

    /**
     * The state of the engine as text for the user.
     *
     * @return the state, null if the server sent none
     */
    public String getState() {
        return state;
    }
}
