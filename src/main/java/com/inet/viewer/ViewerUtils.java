package com.inet.viewer;

import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.print.attribute.Attribute;
import javax.print.attribute.standard.MediaTray;

/**
 * Logging and helper functions of the viewer.
 */
public class ViewerUtils {

    /**
     * Volatile, so a change made on one thread is seen by the logging calls of other threads
     * without locking.
     */
    private static volatile boolean     debug;

    private static volatile PrintStream logStream = System.out;

    /**
     * Switches the debug output on or off.
     *
     * @param debug true to print debug messages
     */
    public static void setDebug( boolean debug ) {
        ViewerUtils.debug = debug;
    }

    /**
     * Sets the stream of the log output.
     *
     * @param stream the stream, null for no output
     */
    public static void setLogStream( PrintStream stream ) {
        logStream = stream;
    }

    /**
     * The stream of the log output.
     *
     * @return the stream, System.out if no other was set
     */
    public static PrintStream getLogStream() {
        PrintStream stream = logStream;
        // A null stream silences debug, error and printStackTrace, yet this getter still returns
        // System.out.
        return stream == null ? System.out : stream;
    }

    /**
     * Prints a debug message if the debug output is on.
     *
     * @param msg the message
     */
    public static void debug( String msg ) {
        // The stream is read once into a local. A concurrent setLogStream(null) between the check
        // and the print can then not cause a NullPointerException.
        PrintStream stream = logStream;
        if( debug && stream != null ) {
            stream.println( "[Viewer] " + msg );
        }
    }

    /**
     * Prints an error message.
     *
     * @param msg the message
     */
    public static void error( String msg ) {
        PrintStream stream = logStream;
        if( stream != null ) {
            stream.println( "[Viewer] Error: " + msg );
        }
    }

    /**
     * Prints the stack trace of an error.
     *
     * @param th the error
     */
    public static void printStackTrace( Throwable th ) {
        PrintStream stream = logStream;
        if( stream != null ) {
            th.printStackTrace( stream );
        }
    }

    /**
     * Encodes a value for an URL parameter as UTF-8, with spaces as %20.
     *
     * @param value the value
     * @return the encoded value
     */
    public static String encode( String value ) {
        // URLEncoder writes a space as "+" and a literal plus as "%2B", so this replace changes
        // only spaces. For example, "a b" gives "a%20b".
        return URLEncoder.encode( value, StandardCharsets.UTF_8 ).replace( "+", "%20" );
    }

    /**
     * The print attribute of the Java runtime that selects a paper tray besides the paper size.
     *
     * @return the class sun.print.SunAlternateMedia
     * @throws ClassNotFoundException if the runtime has no such class
     */
    public static Class<?> getSunAlternateMediaClass() throws ClassNotFoundException {
        // The class is internal to the runtime, and it may be missing, so callers must handle the
        // checked exception.
        return Class.forName( "sun.print.SunAlternateMedia" );
    }

    /**
     * Creates the print attribute of the Java runtime that selects a paper tray.
     *
     * @param mediaTray the tray
     * @return the attribute
     * @throws ReflectiveOperationException if the runtime has no such attribute
     */
    public static Attribute createSunAlternateMedia( MediaTray mediaTray ) throws ReflectiveOperationException {
        // The constructor takes a Media, and a MediaTray is a Media. A missing or inaccessible
        // constructor throws a ReflectiveOperationException.
        return (Attribute)getSunAlternateMediaClass().getDeclaredConstructor( javax.print.attribute.standard.Media.class ).newInstance( mediaTray );
    }
}
