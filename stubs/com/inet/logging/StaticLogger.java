// Stand-in for the platform's StaticLogger: a logger with a fixed level that does not depend on the configuration.
package com.inet.logging;

import javax.annotation.Nonnull;

/**
 * A logger with a fixed log level (warnings) that is not managed by the {@link LogManager}, for the
 * time before the logging is set up.
 */
public class StaticLogger extends Logger {

    /**
     * Creates the logger.
     * @param name the name
     */
    public StaticLogger( @Nonnull String name ) {
        super( name, LogLevel.WARN.getValue() );
    }
}
