package com.inet.viewer;

/**
 * An error of the viewer or an error that the report server sent: with the error code, the format
 * and the environment of the server and the server's stack trace.
 */
public class ViewerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int    errorCode;

    private final String exportFormat;

    /**
     * The version of the server, null for an error of the viewer itself.
     */
    final String         srvVersion;

    private final String javaVersion;

    private final String osVersion;

    private final int    cacheType;

    /**
     * The stack trace of the error on the server, or a text the server sent instead.
     */
    String               stacktrace;

    /**
     * An error of the viewer.
     *
     * @param message the message
     */
    public ViewerException( String message ) {
        // Code 0 and cache type -1 mark an error of the viewer. The null server version keeps
        // toString from adding the server details.
        this( 0, message, null, null, null, null, -1, null );
    }

    /**
     * An error that the report server sent.
     *
     * @param errorCode the error code
     * @param message the message
     * @param exportFormat the requested format
     * @param serverVersion the version of the server
     * @param javaVersion the Java of the server
     * @param osVersion the operating system of the server
     * @param cacheType the type of the server's report cache, -1 if none
     * @param stacktrace the stack trace on the server
     */
    public ViewerException( int errorCode, String message, String exportFormat, String serverVersion, String javaVersion,
                            String osVersion, int cacheType, String stacktrace ) {
        super( message );
        this.errorCode = errorCode;
        this.exportFormat = exportFormat;
        this.srvVersion = serverVersion;
        this.javaVersion = javaVersion;
        this.osVersion = osVersion;
        this.cacheType = cacheType;
        this.stacktrace = stacktrace;
    }

    /**
     * Wraps an error of the connection to the server.
     *
     * @param cause the error
     * @return the exception with the message and the cause
     */
    public static ViewerException createViewerException( Throwable cause ) {
        // If the cause has no message, its toString is used instead, so the message is not null.
        return createViewerExceptionWithMessage( cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause );
    }

    /**
     * Wraps an error with another message, e.g. the error page that the server sent.
     *
     * @param message the message
     * @param cause the error
     * @return the exception
     */
    public static ViewerException createViewerExceptionWithMessage( String message, Throwable cause ) {
        ViewerException ex = new ViewerException( message );
        // This one-argument constructor sets no cause, so initCause can still be called once here.
        ex.initCause( cause );
        return ex;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder( super.toString() );
        // Code 0 is left out, e.g. code 5 appends " (5)".
        if( errorCode != 0 ) {
            builder.append( " (" ).append( errorCode ).append( ')' );
        }
        // The server details are appended only when a server version exists. The remaining fields
        // are then appended even if they are null, and appear as "null".
        if( srvVersion != null ) {
            builder.append( "; server " ).append( srvVersion ).append( ", format " ).append( exportFormat ).append( ", Java " )
                   .append( javaVersion ).append( ", " ).append( osVersion ).append( ", cache " ).append( cacheType );
        }
        return builder.toString();
    }
}
