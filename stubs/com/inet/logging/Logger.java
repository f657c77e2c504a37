// Stand-in for the platform's Logger: a named logger with a log level that writes to the log stream of the LogManager.
package com.inet.logging;

import javax.annotation.Nonnull;

/**
 * A named logger. A message is written if the value of its level is not higher than the log level
 * of the logger (0 fatal only, 1 errors, 2 warnings, 3 information, 4 debug).
 */
public class Logger {

    private final String name;

    private volatile int logLevel;

    /**
     * Creates a logger.
     * @param name the name
     * @param logLevel the log level
     */
    protected Logger( @Nonnull String name, int logLevel ) {
        this.name = name;
        this.logLevel = logLevel;
    }

    /**
     * Returns the name.
     * @return the name
     */
    @Nonnull
    public String getName() {
        return name;
    }

    /**
     * Returns the log level.
     * @return 0 to 4
     */
    public int getLogLevel() {
        return logLevel;
    }

    /**
     * Sets the log level.
     * @param logLevel 0 (fatal only) to 4 (debug)
     */
    public void setLogLevel( int logLevel ) {
        this.logLevel = logLevel;
    }

    /**
     * Checks whether debug messages are written.
     * @return true for log level 4
     */
    public boolean isDebug() {
        return logLevel >= LogLevel.DEBUG.getValue();
    }

    /**
     * Checks whether information is written.
     * @return true for log level 3 or higher
     */
    public boolean isInfo() {
        return logLevel >= LogLevel.INFO.getValue();
    }

    /**
     * Checks whether warnings are written.
     * @return true for log level 2 or higher
     */
    public boolean isWarning() {
        return logLevel >= LogLevel.WARN.getValue();
    }

    /**
     * Checks whether errors are written.
     * @return true for log level 1 or higher
     */
    public boolean isError() {
        return logLevel >= LogLevel.ERROR.getValue();
    }

    /**
     * Writes a fatal error.
     * @param reason the message or throwable
     */
    public void fatal( Object reason ) {
        write( LogLevel.FATAL, reason );
    }

    /**
     * Writes an error.
     * @param reason the message or throwable
     */
    public void error( Object reason ) {
        write( LogLevel.ERROR, reason );
    }

    /**
     * Writes a warning.
     * @param reason the message or throwable
     */
    public void warn( Object reason ) {
        write( LogLevel.WARN, reason );
    }

    /**
     * Writes a status message.
     * @param reason the message
     */
    public void status( Object reason ) {
        write( LogLevel.STATUS, reason );
    }

    /**
     * Writes an information.
     * @param reason the message or throwable
     */
    public void info( Object reason ) {
        write( LogLevel.INFO, reason );
    }

    /**
     * Writes a debug message.
     * @param reason the message or throwable
     */
    public void debug( Object reason ) {
        write( LogLevel.DEBUG, reason );
    }

    private void write( LogLevel level, Object reason ) {
        if( level.getValue() <= logLevel ) {
            log( level, "[" + level.name() + "] [" + name + "] ", reason );
        }
    }

    /**
     * Writes a message that passed the level check.
     * @param level the level
     * @param prefix the prefix with level and logger name
     * @param reason the message or throwable
     */
    protected void log( LogLevel level, String prefix, Object reason ) {
        LogManager.write( new LoggingEvent( level, name, reason, LogManager.getSourceDescription() ), prefix );
    }
}
