// Small working replacement for the utility library's OS: facts about the operating system.
package com.inet.lib.core;

import java.util.Locale;

/**
 * Facts about the operating system the program runs on.
 */
public class OS {

    private static final boolean WINDOWS = System.getProperty( "os.name", "" ).toLowerCase( Locale.ROOT ).startsWith( "windows" );

    /**
     * Checks for Windows.
     * @return true if the operating system is Windows
     */
    public static boolean isWindows() {
        return WINDOWS;
    }
}
