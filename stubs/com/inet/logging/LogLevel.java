// Stand-in for the platform's LogLevel: the levels of log messages.
package com.inet.logging;

/**
 * The level of a log message. A logger writes a message if the value of its level is not higher
 * than the log level of the logger.
 */
public enum LogLevel {
    /** an error that stops the program */
    FATAL( 0 ),
    /** an error */
    ERROR( 1 ),
    /** a warning */
    WARN( 2 ),
    /** a status message */
    STATUS( 3 ),
    /** an information */
    INFO( 3 ),
    /** a debug message */
    DEBUG( 4 );

    private final int value;

    LogLevel( int value ) {
        this.value = value;
    }

    /**
     * Returns the number of the level.
     * @return 0 for fatal up to 4 for debug
     */
    public int getValue() {
        return value;
    }
}
