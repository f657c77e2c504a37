// Small working replacement for the utility library's StringFunctions: text encoding for HTML and XML, messages of errors, listing of properties.
package com.inet.lib.util;

import java.util.Properties;
import java.util.TreeSet;

/**
 * Functions on strings.
 */
public class StringFunctions {

    /**
     * Checks for an empty string.
     * @param s the string
     * @return true for null or ""
     */
    public static boolean isEmpty( String s ) {
        return s == null || s.isEmpty();
    }

    /**
     * Escapes the characters with a meaning in HTML.
     * @param s the text, may be null
     * @return the escaped text, "" for null
     */
    public static String encodeHTML( String s ) {
        return encode( s, "&#39;" );
    }

    /**
     * Escapes the characters with a meaning in XML.
     * @param s the text, may be null
     * @return the escaped text, "" for null
     */
    public static String encodeXML( String s ) {
        return encode( s, "&apos;" );
    }

    private static String encode( String s, String apos ) {
        if( s == null ) {
            return "";
        }
        StringBuilder sb = null;
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            String rep;
            switch( c ) {
                case '&':
                    rep = "&amp;";
                    break;
                case '<':
                    rep = "&lt;";
                    break;
                case '>':
                    rep = "&gt;";
                    break;
                case '"':
                    rep = "&quot;";
                    break;
                case '\'':
                    rep = apos;
                    break;
                default:
                    rep = null;
            }
            if( rep != null ) {
                if( sb == null ) {
                    sb = new StringBuilder( s.length() + 16 ).append( s, 0, i );
                }
                sb.append( rep );
            } else if( sb != null ) {
                sb.append( c );
            }
        }
        return sb == null ? s : sb.toString();
    }

    /**
     * Returns a message for an error that a user can read: the first message found along the causes,
     * else the name of the error class.
     * @param t the error
     * @return the message
     */
    public static String getUserFriendlyErrorMessage( Throwable t ) {
        if( t == null ) {
            return "";
        }
        for( Throwable cause = t; cause != null; cause = cause.getCause() ) {
            String msg = cause.getLocalizedMessage();
            if( msg != null && !msg.trim().isEmpty() ) {
                return msg;
            }
            if( cause.getCause() == cause ) {
                break;
            }
        }
        return t.getClass().getSimpleName();
    }

    /**
     * Lists properties as text, sorted by key, one "key=value" a line below a title line.
     * @param props the properties
     * @param title the title
     * @return the text
     */
    public static String listProperties( Properties props, String title ) {
        StringBuilder sb = new StringBuilder();
        sb.append( title ).append( '\n' );
        for( String key : new TreeSet<>( props.stringPropertyNames() ) ) {
            sb.append( "  " ).append( key ).append( '=' ).append( props.getProperty( key ) ).append( '\n' );
        }
        return sb.toString();
    }

    /**
     * Writes a number in letters as list items are counted: 1 is "a", 26 is "z", 27 is "aa".
     * @param number the number, from 1
     * @return the letters in lower case, "" for numbers below 1
     */
    public static String numberToAlphabetic( int number ) {
        StringBuilder sb = new StringBuilder();
        for( int n = number; n > 0; n = ( n - 1 ) / 26 ) {
            sb.append( (char)( 'a' + ( n - 1 ) % 26 ) );
        }
        return sb.reverse().toString();
    }

    /**
     * Writes a number in roman numerals, e.g. 1994 as "MCMXCIV".
     * @param number the number, from 1 to 3999; other numbers are written in digits
     * @return the numerals in upper case
     */
    public static String numberToRomanNumerals( int number ) {
        if( number < 1 || number > 3999 ) {
            return Integer.toString( number );
        }
        int[] values = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
        String[] numerals = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
        StringBuilder sb = new StringBuilder();
        int n = number;
        for( int i = 0; i < values.length; i++ ) {
            while( n >= values[i] ) {
                sb.append( numerals[i] );
                n -= values[i];
            }
        }
        return sb.toString();
    }
}
