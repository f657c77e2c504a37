package com.inet.viewer;

import java.nio.charset.StandardCharsets;

/**
 * Converts the text of passwords and parameters to the bytes that are sent to the server.
 */
public class PasswordEncoder {

    /**
     * The UTF-8 bytes of a text.
     *
     * @param string the text
     * @return the bytes
     */
    public static byte[] getBytesUTF8( String string ) {
        // A fixed charset makes the bytes the same on every platform. A null text throws a
        // NullPointerException.
        return string.getBytes( StandardCharsets.UTF_8 );
    }
}
