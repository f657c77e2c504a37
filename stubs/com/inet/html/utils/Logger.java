// Small working replacement for the HTML engine's Logger: the log of the HTML engine, lines with a level prefix of
// ten characters written to a settable stream.
package com.inet.html.utils;

import java.io.PrintStream;

import javax.annotation.Nonnull;

/**
 * The log of the HTML engine.
 */
public class Logger {

    private static final String[] PREFIXES = { "[CRITICAL]", "[ERROR   ]", "[WARNING ]", "[info    ]", "[debug   ]" };

    private static volatile PrintStream stream = System.err;

    /** the highest level index that is written: 0 critical ... 4 debug */
    private static volatile int level = 2;

    private Logger() {
    }

    /**
     * Sets the stream the log is written to.
     * @param logStream the stream
     */
    public static void setLogStream( @Nonnull PrintStream logStream ) {
        stream = logStream;
    }

    /**
     * Sets the level: messages of this level and more severe ones are written.
     * @param logLevel 0 critical, 1 error, 2 warning, 3 info, 4 debug; a negative value writes nothing
     */
    public static void setLogLevel( int logLevel ) {
        level = logLevel;
    }

    private static void log( int severity, String msg ) {
        if( severity <= level ) {
            stream.println( PREFIXES[severity] + msg );
        }
    }

    /**
     * Logs an error.
     * @param msg the message
     */
    public static void error( String msg ) {
        log( 1, msg );
    }

    /**
     * Logs a warning.
     * @param msg the message
     */
    public static void warning( String msg ) {
        log( 2, msg );
    }

    /**
     * Logs a debug message.
     * @param msg the message
     */
    public static void debug( String msg ) {
        log( 4, msg );
    }
}
