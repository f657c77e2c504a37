// Stand-in for the server platform's FilePermissions: the access rights to the file of a URL.
package com.inet.permissions.url;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Gives the access rights to local files.
 */
public class FilePermissions {

    /**
     * Returns the rights to the file of a URL.
     * @param url the URL
     * @return the rights, null if the URL is no local file
     */
    @Nullable
    public static PermissionUrlObject getPermission( @Nonnull URL url ) {
        if( !"file".equals( url.getProtocol() ) ) {
            return null;
        }
        try {
            return new PermissionUrlObject( Paths.get( url.toURI() ) );
        } catch( URISyntaxException | IllegalArgumentException e ) {
            return new PermissionUrlObject( Paths.get( url.getPath() ) );
        }
    }
}
