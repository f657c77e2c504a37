package com.inet.viewer.exportdlg.check;

import java.nio.charset.StandardCharsets;

/**
 * Checks the passwords of a PDF export: the standard security handler takes at most 32 characters of
 * Latin-1, the extended (AES-256) handler at most 127 bytes of UTF-8.
 */
public class PasswordChecker {

    /**
     * Checks a password of the standard security handler.
     *
     * @param password the password
     * @throws IllegalArgumentException if it is longer than 32 characters or has characters beyond Latin-1
     */
    public static void checkPassword( String password ) throws IllegalArgumentException {
        // Counts UTF-16 chars, so a character outside the BMP counts as two. A null password
        // throws NullPointerException here.
        if( password.length() > 32 ) {
            throw new IllegalArgumentException( "The password has more than 32 characters." );
        }
        for( int i = 0; i < password.length(); i++ ) {
            // Latin-1 is exactly the chars 0 to 0xFF. A surrogate is always above that, so
            // characters outside the BMP are refused.
            if( password.charAt( i ) > 0xFF ) {
                throw new IllegalArgumentException( "The password has a character that is not Latin-1: " + password.charAt( i ) );
            }
        }
    }

    /**
     * Checks a password of the extended security handler.
     *
     * @param password the password
     * @throws IllegalArgumentException if its UTF-8 form is longer than 127 bytes
     */
    public static void checkExtendedPassword( String password ) throws IllegalArgumentException {
        // Bytes, not chars: "é" takes two bytes, so 64 of them make 128 bytes and are refused.
        if( password.getBytes( StandardCharsets.UTF_8 ).length > 127 ) {
            throw new IllegalArgumentException( "The password has more than 127 bytes in UTF-8." );
        }
    }
}
