// Small working replacement for the utility library's UTF8StreamReader: a Reader that decodes UTF-8 from an input stream.
package com.inet.lib.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * A Reader that decodes UTF-8 from an input stream, optionally skipping a leading byte order mark.
 */
public class UTF8StreamReader extends Reader {

    private final PushbackInputStream in;

    private final Reader              reader;

    private boolean                   bomChecked;

    /**
     * Creates the reader.
     * @param in the stream to read
     * @param skipBOM true to skip a leading UTF-8 byte order mark
     */
    public UTF8StreamReader( InputStream in, boolean skipBOM ) {
        this.in = new PushbackInputStream( in, 3 );
        this.reader = new InputStreamReader( this.in, StandardCharsets.UTF_8 );
        this.bomChecked = !skipBOM;
    }

    private void checkBOM() throws IOException {
        bomChecked = true;
        byte[] head = new byte[3];
        int n = in.readNBytes( head, 0, 3 );
        if( n == 3 && ( head[0] & 0xFF ) == 0xEF && ( head[1] & 0xFF ) == 0xBB && ( head[2] & 0xFF ) == 0xBF ) {
            return;
        }
        if( n > 0 ) {
            in.unread( head, 0, n );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( char[] cbuf, int off, int len ) throws IOException {
        if( !bomChecked ) {
            checkBOM();
        }
        return reader.read( cbuf, off, len );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        reader.close();
    }
}
