/*
 * Rewrites bytes as they are written, one at a time, through a small state machine over the flags
 * below. Outside a key, a byte equal to preTokenA is held back until the next byte shows whether a
 * key starts. Inside a key, bytes are collected in token, and a byte equal to postTokenA is held
 * back until the next byte shows whether the key ends. At the end the key is looked up and
 * replaced. flush writes out any bytes still held back.
 */
package com.inet.report.plugins.drive;

import com.inet.annotations.InternalApi;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Replaces keys enclosed by two-character delimiters with values from a map while writing.
 * With the default delimiters the input "[[key]]" is replaced by the value mapped to "key";
 * unknown keys are written unchanged.
 *
 */
@InternalApi
public class ReplaceOutputStream extends FilterOutputStream
{
    /**
     * Set after preTokenA is seen outside a key; that byte has not been written yet.
     */
    private boolean preTokenPending = false;

    /**
     * Set after postTokenA is seen inside a key; that byte has not been added to token yet.
     */
    private boolean postTokenPending = false;

    private boolean inToken = false;

    /**
     * Each byte is stored as a char in the range 0 to 255, so the key can be rebuilt byte for
     * byte.
     */
    private StringBuilder token = new StringBuilder();

    private Map<String, String> replaceMap;

    private OutputStream wrappedStream;

    private final char preTokenA;

    private final char preTokenB;

    private final char postTokenA;

    private final char postTokenB;

    public ReplaceOutputStream( OutputStream out, Map<String, String> replaceMap, char preTokenA, char preTokenB, char postTokenA, char postTokenB )
    {
        super( out );
        this.wrappedStream = out;
        this.replaceMap = replaceMap;
        this.preTokenA = preTokenA;
        this.preTokenB = preTokenB;
        this.postTokenA = postTokenA;
        this.postTokenB = postTokenB;
    }

    public ReplaceOutputStream( OutputStream out, Map<String, String> replaceMap )
    {
        this( out, replaceMap, '[', '[', ']', ']' );
    }

    /**
     * Writing to this stream skips the key replacement.
     */
    public OutputStream getOutputStream()
    {
        return wrappedStream;
    }

    @Override
    public void write( int b ) throws IOException
    {
        if( inToken )
        {
            if( postTokenPending )
            {
                postTokenPending = false;
                // With "[[k]]", the second ']' ends the key "k".
                if( postTokenB == b )
                {
                    inToken = false;
                    String s = replaceMap.get( token.toString() );
                    if( s != null )
                    {
                        // A found value is encoded as UTF-8, while an unknown key is written back
                        // as ISO-8859-1, which turns each stored char back into its byte.
                        super.out.write( s.getBytes( StandardCharsets.UTF_8 ) );
                    }
                    else
                    {
                        super.out.write( preTokenA );
                        super.out.write( preTokenB );
                        super.out.write( token.toString().getBytes( StandardCharsets.ISO_8859_1 ) );
                        super.out.write( postTokenA );
                        super.out.write( postTokenB );
                    }
                    token = new StringBuilder();
                }
                else
                {
                    // A lone postTokenA stays part of the key, so "[[a]x]]" gives the key "a]x".
                    token.append( postTokenA );
                    token.append( (char)( b & 0xFF ) );
                }
            }
            else
            {
                if( postTokenA == b )
                {
                    postTokenPending = true;
                }
                else
                {
                    token.append( (char)( b & 0xFF ) );
                }
            }
        }
        else
        {
            if( preTokenPending )
            {
                preTokenPending = false;
                if( preTokenB == b )
                {
                    inToken = true;
                    token = new StringBuilder();
                }
                else
                {
                    // A lone preTokenA is written together with the byte after it, so "[x" passes
                    // through as it is.
                    super.out.write( preTokenA );
                    super.out.write( b );
                }
            }
            else
            {
                if( preTokenA == b )
                {
                    preTokenPending = true;
                }
                else
                {
                    super.out.write( b );
                }
            }
        }
    }

    @Override
    public void flush() throws IOException
    {
        // Writes the held-back delimiters and any partial key in their original order, so no input
        // byte is lost on flush.
        String s = token.toString();
        if( preTokenPending )
        {
            super.out.write( preTokenA );
        }
        else if( inToken )
        {
            super.out.write( preTokenA );
            super.out.write( preTokenB );
        }
        if( s != null && !s.isEmpty() )
        {
            super.out.write( s.getBytes( StandardCharsets.ISO_8859_1 ) );
        }
        if( postTokenPending )
        {
            super.out.write( postTokenA );
        }
        super.flush();
    }

}
