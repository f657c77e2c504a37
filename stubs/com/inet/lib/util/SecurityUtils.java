// Small working replacement for the utility library's SecurityUtils: reads system properties without failing on a denied access.
package com.inet.lib.util;

/**
 * Reads system properties; a denied access gives null instead of an exception.
 */
public class SecurityUtils {

    /**
     * Returns a system property.
     * @param key the property name
     * @return the value, null if not set or not readable
     */
    public static String getSystemProperty( String key ) {
        try {
            return System.getProperty( key );
        } catch( SecurityException e ) {
            return null;
        }
    }
}
