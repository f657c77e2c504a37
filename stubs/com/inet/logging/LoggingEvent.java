// Stand-in for the platform's LoggingEvent: one log message with its level and source.
package com.inet.logging;

import javax.annotation.Nullable;

/**
 * A log message with its level, logger and source.
 */
public class LoggingEvent {

    private final LogLevel          level;

    private final String            loggerName;

    private final Object            message;

    private final SourceDescription source;

    /**
     * Creates the event.
     * @param level the level
     * @param loggerName the name of the logger
     * @param message the message or throwable
     * @param source the source, may be null
     */
    public LoggingEvent( LogLevel level, String loggerName, Object message, @Nullable SourceDescription source ) {
        this.level = level;
        this.loggerName = loggerName;
        this.message = message;
        this.source = source;
    }

    /**
     * Returns the level.
     * @return the level
     */
    public LogLevel getLevel() {
        return level;
    }

    /**
     * Returns the name of the logger.
     * @return the name
     */
    public String getLoggerName() {
        return loggerName;
    }

    /**
     * Returns the message.
     * @return the message or throwable
     */
    public Object getMessage() {
        return message;
    }

    /**
     * Returns the source.
     * @return the source, may be null
     */
    @Nullable
    public SourceDescription getSourceDescription() {
        return source;
    }
}
