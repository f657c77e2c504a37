// Small working replacement for the utility library's PreferencesUtils: access checks on the Java preferences.
package com.inet.lib.util;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Gives the roots of the Java preferences and checks whether a node can be read or written.
 */
public class PreferencesUtils {

    /**
     * Returns the system preferences root.
     * @return the root node
     */
    public static Preferences systemRoot() {
        return Preferences.systemRoot();
    }

    /**
     * Returns the user preferences root.
     * @return the root node
     */
    public static Preferences userRoot() {
        return Preferences.userRoot();
    }

    /**
     * Checks whether a node of the system preferences can be read.
     * @param path the node path
     * @return true if readable
     */
    public static boolean isSystemReadable( String path ) {
        return isReadable( systemRoot(), path );
    }

    /**
     * Checks whether a node of the user preferences can be read.
     * @param path the node path
     * @return true if readable
     */
    public static boolean isUserReadable( String path ) {
        return isReadable( userRoot(), path );
    }

    /**
     * Checks whether a node of the system preferences can be written.
     * @param path the node path
     * @return true if writeable
     */
    public static boolean isSystemWriteable( String path ) {
        return isWriteable( systemRoot(), path );
    }

    /**
     * Checks whether a node of the user preferences can be written.
     * @param path the node path
     * @return true if writeable
     */
    public static boolean isUserWriteable( String path ) {
        return isWriteable( userRoot(), path );
    }

    private static boolean isReadable( Preferences root, String path ) {
        try {
            if( !root.nodeExists( path ) ) {
                return true;
            }
            root.node( path ).keys();
            return true;
        } catch( BackingStoreException | SecurityException | IllegalStateException e ) {
            return false;
        }
    }

    private static boolean isWriteable( Preferences root, String path ) {
        try {
            Preferences node = root.node( path );
            String key = "__write_test__";
            node.put( key, "1" );
            node.remove( key );
            node.flush();
            return true;
        } catch( BackingStoreException | SecurityException | IllegalStateException e ) {
            return false;
        }
    }
}
