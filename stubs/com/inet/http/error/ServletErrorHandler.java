// Stand-in for the server platform's ServletErrorHandler: sends error pages through the registered providers and recognizes aborted requests.
package com.inet.http.error;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;

import javax.annotation.Nonnull;

import com.inet.error.ErrorCodeHelper;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Sends error pages. The registered {@link ServletErrorHandlerProvider} with the highest priority
 * sends the page; without one a plain error status is sent.
 */
public class ServletErrorHandler {

    /**
     * Sends the error page for an error.
     * @param request the request
     * @param response the response
     * @param exception the error
     */
    public static void sendErrorPage( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull Throwable exception ) {
        ServletErrorHandlerProvider best = null;
        int bestPriority = Integer.MIN_VALUE;
        for( ServletErrorHandlerProvider provider : ServerPluginManager.getInstance().get( ServletErrorHandlerProvider.class ) ) {
            int priority = provider.priority( request, response, exception );
            if( best == null || priority > bestPriority ) {
                best = provider;
                bestPriority = priority;
            }
        }
        if( best != null ) {
            best.sendErrorPage( request, response, exception );
            return;
        }
        int status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        if( ErrorCodeHelper.isUnauthorizedCode( exception ) ) {
            status = HttpServletResponse.SC_UNAUTHORIZED;
        } else if( ErrorCodeHelper.isForbiddenCode( exception ) ) {
            status = HttpServletResponse.SC_FORBIDDEN;
        } else if( ErrorCodeHelper.isNotFoundCode( exception ) ) {
            status = HttpServletResponse.SC_NOT_FOUND;
        } else if( exception instanceof HttpFailedException ) {
            status = ( (HttpFailedException)exception ).getHttpStatusCode();
        }
        try {
            if( !response.isCommitted() ) {
                response.sendError( status, String.valueOf( exception.getMessage() ) );
            }
        } catch( IOException e ) {
            LogManager.getApplicationLogger().debug( e );
        }
    }

    /**
     * Prepares an answer that asks for a login: the header WWW-Authenticate for basic authentication.
     * @param request the request
     * @param response the response
     * @return true if the caller shall send the body of the answer
     */
    public static boolean handleUnautorized( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response ) {
        if( response.isCommitted() ) {
            return false;
        }
        response.setHeader( "WWW-Authenticate", "Basic realm=\"report server\"" );
        return true;
    }

    /**
     * Checks whether an error comes from a client that closed the connection.
     * @param th the error
     * @return true for an aborted request
     */
    public static boolean isClientAbort( Throwable th ) {
        for( Throwable t = th; t != null; t = t.getCause() ) {
            String name = t.getClass().getName();
            if( t instanceof EOFException || name.endsWith( "EofException" ) || name.endsWith( "ClientAbortException" ) ) {
                return true;
            }
            if( t instanceof SocketException || t instanceof IOException ) {
                String msg = String.valueOf( t.getMessage() ).toLowerCase();
                if( msg.contains( "broken pipe" ) || msg.contains( "connection reset" ) || msg.contains( "connection abort" ) ) {
                    return true;
                }
            }
            if( t.getCause() == t ) {
                break;
            }
        }
        return false;
    }
}
