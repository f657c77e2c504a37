// Small working replacement for the utility library's CharEncoding: the encoded bytes of chars in a charset.
package com.inet.lib.list;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;

/**
 * Describes a charset: the bytes each char is written as. A char that the charset cannot encode
 * gives the bytes of '?'.
 */
public class CharEncoding {

    private static final byte[]          UNMAPPABLE = { '?' };

    private final Charset                charset;

    private final HashMap<Character, byte[]> cache = new HashMap<>();

    /**
     * Creates the descriptor.
     * @param charset the charset
     */
    public CharEncoding( Charset charset ) {
        this.charset = charset;
    }

    /**
     * Returns the charset.
     * @return the charset
     */
    public Charset getCharset() {
        return charset;
    }

    /**
     * Returns the encoded form of a char.
     * @param ch the char
     * @return the bytes; '?' if the char cannot be encoded
     */
    public byte[] get( char ch ) {
        return cache.computeIfAbsent( Character.valueOf( ch ), c -> {
            CharsetEncoder encoder = charset.newEncoder();
            if( !encoder.canEncode( ch ) ) {
                return UNMAPPABLE;
            }
            try {
                ByteBuffer buf = encoder.encode( CharBuffer.wrap( new char[] { ch } ) );
                byte[] bytes = new byte[buf.remaining()];
                buf.get( bytes );
                return bytes;
            } catch( CharacterCodingException e ) {
                return UNMAPPABLE;
            }
        } );
    }
}
