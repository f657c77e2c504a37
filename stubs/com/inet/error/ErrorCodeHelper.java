// Stand-in for the platform's ErrorCodeHelper: maps errors to the HTTP status classes unauthorized, forbidden and not found.
package com.inet.error;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.NoSuchFileException;

import javax.annotation.Nullable;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Tells which HTTP status class an error belongs to, by its error code number or its type, along
 * the chain of causes.
 */
public class ErrorCodeHelper {

    private static boolean hasCode( Throwable t, BaseErrorCode... codes ) {
        for( Throwable th = t; th != null; th = th.getCause() ) {
            if( th instanceof HasErrorCode ) {
                int number = ( (HasErrorCode)th ).getErrorCode();
                for( BaseErrorCode code : codes ) {
                    if( code.getErrorCodeNumber() == number ) {
                        return true;
                    }
                }
            }
            if( th.getCause() == th ) {
                break;
            }
        }
        return false;
    }

    /**
     * Checks for an error that requires a login.
     * @param t the error
     * @return true for HTTP 401
     */
    public static boolean isUnauthorizedCode( Throwable t ) {
        return hasCode( t, BaseErrorCode.UserNotLoggedIn );
    }

    /**
     * Checks for an error of missing rights.
     * @param t the error
     * @return true for HTTP 403
     */
    public static boolean isForbiddenCode( Throwable t ) {
        return hasCode( t, BaseErrorCode.AccessDeniedOrFileNotExists, BaseErrorCode.IllegalPath );
    }

    /**
     * Checks for an error of a missing file.
     * @param t the error
     * @return true for HTTP 404
     */
    public static boolean isNotFoundCode( Throwable t ) {
        for( Throwable th = t; th != null; th = th.getCause() ) {
            if( th instanceof FileNotFoundException || th instanceof NoSuchFileException ) {
                return true;
            }
            if( th.getCause() == th ) {
                break;
            }
        }
        return false;
    }

    /**
     * Decides whether the stack trace of an error is kept from the user: it is shown to clients on
     * this machine and outside of requests only.
     * @param t the error
     * @param request the current request, may be null
     * @return true to hide the stack trace
     */
    public static boolean isHideStackTraceToUser( Throwable t, @Nullable HttpServletRequest request ) {
        if( request == null ) {
            return false;
        }
        try {
            return !InetAddress.getByName( request.getRemoteAddr() ).isLoopbackAddress();
        } catch( UnknownHostException e ) {
            return true;
        }
    }
}
