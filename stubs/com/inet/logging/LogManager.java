// Stand-in for the platform's LogManager: the named loggers, their levels from the configuration and the log stream.
package com.inet.logging;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;

/**
 * Manages the named loggers. Their levels come from the setting {@link ConfigKey#LOG_LEVELS}:
 * "name=level" pairs separated by ';' or ',', and a plain number for all other loggers (default 2,
 * warnings). The messages go to the log stream: the file of {@link ConfigKey#LOG_FILE}, or the
 * console.
 */
public class LogManager {

    private static final int                   DEFAULT_LEVEL  = LogLevel.WARN.getValue();

    private static final DateTimeFormatter     TIME_FORMAT    = DateTimeFormatter.ofPattern( "yyyy-MM-dd HH:mm:ss" );

    private static final Map<String, Logger>   loggers        = new ConcurrentHashMap<>();

    private static final List<SourceFactory>   sourceFactories = new CopyOnWriteArrayList<>();

    private static volatile Map<String, Integer> levels       = Map.of();

    private static volatile int                levelForOthers = DEFAULT_LEVEL;

    private static volatile PrintStream        logStream      = System.out;

    private static volatile boolean            streamSetByCode;

    private static volatile TraceCounter       traceCounter   = new TraceCounter();

    private static volatile boolean            settingsRead;

    /**
     * Reads the settings of the logging and follows their changes; called once, after the first
     * logger exists, because reading the configuration may log.
     */
    private static synchronized void readSettings() {
        if( settingsRead ) {
            return;
        }
        settingsRead = true;
        new ConfigValue<String>( ConfigKey.LOG_LEVELS ) {
            @Override
            protected void setValue( String strValue ) throws IllegalArgumentException {
                super.setValue( strValue );
                applyLevels( get() );
            }
        };
        new ConfigValue<String>( ConfigKey.LOG_FILE ) {
            @Override
            protected void setValue( String strValue ) throws IllegalArgumentException {
                super.setValue( strValue );
                openLogFile( get() );
            }
        };
    }

    private static void applyLevels( String setting ) {
        java.util.HashMap<String, Integer> map = new java.util.HashMap<>();
        int others = DEFAULT_LEVEL;
        if( setting != null ) {
            for( String part : setting.split( "[;,]" ) ) {
                String p = part.trim();
                if( p.isEmpty() ) {
                    continue;
                }
                int eq = p.indexOf( '=' );
                try {
                    if( eq < 0 ) {
                        others = Integer.parseInt( p );
                    } else {
                        map.put( p.substring( 0, eq ).trim().toLowerCase(), Integer.valueOf( p.substring( eq + 1 ).trim() ) );
                    }
                } catch( NumberFormatException e ) {
                    System.err.println( "Invalid log level: " + p );
                }
            }
        }
        levels = map;
        levelForOthers = others;
        for( Logger logger : loggers.values() ) {
            logger.setLogLevel( levelOf( logger.getName() ) );
        }
    }

    private static int levelOf( String name ) {
        Integer level = levels.get( name.toLowerCase() );
        return level != null ? level.intValue() : levelForOthers;
    }

    private static void openLogFile( String fileName ) {
        if( streamSetByCode ) {
            return;
        }
        if( fileName == null || fileName.trim().isEmpty() ) {
            logStream = System.out;
            return;
        }
        try {
            logStream = new PrintStream( new FileOutputStream( fileName.trim(), true ), true, StandardCharsets.UTF_8 );
        } catch( IOException e ) {
            System.err.println( "Log file " + fileName + " can't be opened, the console is used: " + e );
            logStream = System.out;
        }
    }

    /**
     * Returns the logger with a name, creating it on first use.
     * @param name the name
     * @return the logger
     */
    @Nonnull
    public static Logger getLogger( @Nonnull String name ) {
        Logger logger = loggers.get( name );
        if( logger == null ) {
            logger = loggers.computeIfAbsent( name, n -> new Logger( n, levelOf( n ) ) );
            readSettings();
        }
        return logger;
    }

    /**
     * Returns the logger of the application.
     * @return the logger "Application"
     */
    @Nonnull
    public static Logger getApplicationLogger() {
        return getLogger( "Application" );
    }

    /**
     * Returns the logger of the configuration.
     * @return the logger "Config"
     */
    @Nonnull
    public static Logger getConfigLogger() {
        return getLogger( "Config" );
    }

    /**
     * Returns the stream that the messages go to.
     * @return the stream
     */
    @Nullable
    public static PrintStream getLogStream() {
        return logStream;
    }

    /**
     * Sets the stream that the messages go to; it replaces the log file of the configuration.
     * @param stream the stream, null to write no messages
     */
    public static void setLogStream( @Nullable PrintStream stream ) {
        streamSetByCode = true;
        logStream = stream;
    }

    /**
     * Adds a factory for the sources of messages; the last added factory is asked first.
     * @param factory the factory
     */
    public static void addSourceFactory( @Nonnull SourceFactory factory ) {
        sourceFactories.add( 0, factory );
    }

    /**
     * Sets the counter that limits the stack traces.
     * @param counter the counter
     */
    public static void setTraceCounter( @Nonnull TraceCounter counter ) {
        traceCounter = counter;
    }

    /**
     * Returns the source of messages of the current thread.
     * @return the source, or null
     */
    @Nullable
    static SourceDescription getSourceDescription() {
        for( SourceFactory factory : sourceFactories ) {
            SourceDescription description = factory.getSourceDescription();
            if( description != null ) {
                return description;
            }
        }
        return null;
    }

    /**
     * Writes a warning that a deprecated method was called, naming the method.
     */
    public static void deprecatedMessage() {
        StackWalker.StackFrame caller = StackWalker.getInstance().walk( s -> s.skip( 1 ).findFirst().orElse( null ) );
        String method = caller == null ? "unknown" : caller.getClassName() + "." + caller.getMethodName();
        getLogger( "Reporting" ).warn( "The deprecated method " + method + " was called." );
    }

    /**
     * Writes an event to the log stream.
     * @param event the event
     * @param prefix the prefix with level and logger name
     */
    static void write( @Nonnull LoggingEvent event, @Nonnull String prefix ) {
        PrintStream out = logStream;
        if( out == null ) {
            return;
        }
        String line = "[" + LocalDateTime.now().format( TIME_FORMAT ) + "] " + prefix;
        Object message = event.getMessage();
        synchronized( out ) {
            if( message instanceof Throwable ) {
                Throwable t = (Throwable)message;
                if( traceCounter.traceLimitExceeded( event ) ) {
                    out.println( line + t );
                } else {
                    out.print( line );
                    t.printStackTrace( out );
                }
            } else {
                out.println( line + message );
            }
        }
    }
}
