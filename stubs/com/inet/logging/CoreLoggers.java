// Stand-in for the platform's CoreLoggers: registers the loggers that a plug-in uses.
package com.inet.logging;

import javax.annotation.Nonnull;

/**
 * Registers the named loggers of a plug-in, so that they exist with their configured levels.
 */
public class CoreLoggers {

    /**
     * Creates the loggers with the given names.
     * @param names the names
     */
    public static void addLoggers( @Nonnull String... names ) {
        for( String name : names ) {
            LogManager.getLogger( name );
        }
    }
}
