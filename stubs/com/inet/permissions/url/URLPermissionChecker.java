// Stand-in for the server platform's URLPermissionChecker: checks a report location against the allowed locations of the configuration.
package com.inet.permissions.url;

import java.net.URL;
import java.util.Locale;

import javax.annotation.Nonnull;

import com.inet.config.ConfigKey;
import com.inet.error.BaseErrorCode;
import com.inet.permissions.AccessDeniedException;

/**
 * Checks report locations. While {@link ConfigKey#REPOSITORY_ENABLED} is on, a location must be of
 * an allowed kind (file, JNDI, repository, this machine) and start with one of the locations of
 * {@link ConfigKey#REPOSITORY} (separated by ';' or new lines); otherwise every location is allowed.
 */
public class URLPermissionChecker {

    /**
     * Checks a report location.
     * @param url the location
     * @throws AccessDeniedException if it is not allowed
     */
    public static void checkReportLocation( @Nonnull URL url ) throws AccessDeniedException {
        if( !Boolean.TRUE.equals( ConfigKey.REPOSITORY_ENABLED.getCurrent() ) ) {
            return;
        }
        String protocol = url.getProtocol().toLowerCase( Locale.ROOT );
        boolean kindAllowed;
        switch( protocol ) {
            case "file":
                kindAllowed = Boolean.TRUE.equals( ConfigKey.FILELOCATION_ENABLED.getCurrent() );
                break;
            case "jndi":
                kindAllowed = Boolean.TRUE.equals( ConfigKey.JNDILOCATION_ENABLED.getCurrent() );
                break;
            case "repo":
            case "drive":
                kindAllowed = Boolean.TRUE.equals( ConfigKey.REPOLOCATION_ENABLED.getCurrent() );
                break;
            default:
                String host = url.getHost();
                kindAllowed = Boolean.TRUE.equals( ConfigKey.LOCALHOST_ENABLED.getCurrent() )
                                && ( "localhost".equalsIgnoreCase( host ) || "127.0.0.1".equals( host ) || "[::1]".equals( host ) );
        }
        if( kindAllowed ) {
            String location = url.toExternalForm().toLowerCase( Locale.ROOT );
            String allowed = String.valueOf( ConfigKey.REPOSITORY.getCurrent() );
            for( String entry : allowed.split( "[;\\n]" ) ) {
                String prefix = entry.trim().toLowerCase( Locale.ROOT );
                if( !prefix.isEmpty() && location.startsWith( prefix ) ) {
                    return;
                }
            }
        }
        throw new AccessDeniedException( BaseErrorCode.AccessDeniedOrFileNotExists, new Object[] { url } );
    }
}
