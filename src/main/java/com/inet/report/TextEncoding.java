package com.inet.report;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Encodes texts the way the drawing records of the Excel export store them.
 */
class TextEncoding {

    private TextEncoding() {
    }

    /**
     * Returns the text as UTF-16 little endian with a terminating zero character.
     * 
     * @param text the text
     * @return the bytes
     */
    @Nonnull
    static byte[] toBytes( @Nonnull String text ) {
        // UTF_16LE writes no byte order mark, so each character takes exactly two bytes.
        byte[] chars = text.getBytes( StandardCharsets.UTF_16LE );
        // New arrays are zero-filled, so the two extra bytes form the terminator: "ab" becomes 4 +
        // 2 = 6 bytes.
        byte[] result = new byte[chars.length + 2];
        System.arraycopy( chars, 0, result, 0, chars.length );
        return result;
    }
}
