/*
 * Works out the server address and request context path a client sees, honoring proxy forwarding
 * headers, and stores them into a Properties map; it also resolves resources inside the servlet
 * module. setContextProperties builds scheme, host and port, normalizes IPv6 brackets and ports
 * embedded in the host, then storeServerAddress writes "http_server_port" and "http_server".
 * Existing "http_server_port" and "context" entries in the properties take precedence over values
 * taken from the request. getServletResource rejects path traversal names and, for names under
 * lib/ or core/, falls back through several locations.
 */
package com.inet.report.util;

import com.inet.annotations.InternalApi;
import com.inet.classloader.BaseLocator;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.fs.ResourceFile;
import com.inet.report.BaseUtils;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.annotation.SuppressFBWarnings;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

/**
 * Utility method for servlet functions
 */
@InternalApi
public class ServletUtils {

    /**
     * Add required properties from the servlet request headers.
     *
     * @param request the servlet request
     * @param parameters the properties to fill
     */
    @SuppressFBWarnings( value = "SERVLET_SERVER_NAME", justification = "its only the default" )
    public static void setContextProperties( HttpServletRequest request, Properties parameters ) {
        String protocol = schemePrefix( request );

        String host = request.getServerName();
        String port = String.valueOf( request.getServerPort() );

        String header;
        // A forwarded protocol clears the local port, because the port the proxy exposes may
        // differ; a port survives only if a host header below carries one.
        if( (header = request.getHeader( "X-Forwarded-Proto" )) != null ) {
            protocol = header + "://";
            port = "";
        }
        // Headers are checked in priority order; X-Forwarded-Server is the only one that keeps the
        // local port.
        if( (header = request.getHeader( "X-Forwarded-Host" )) != null ) {
            host = header;
            port = "";
        } else if( (header = request.getHeader( "X-Host" )) != null ) {
            host = header;
            port = "";
        } else if( (header = request.getHeader( "X-Forwarded-Server" )) != null ) {
            host = header;
        }

        // IPv6 support
        boolean isIp = host.indexOf( ']' ) >= 0;
        // More than one colon means an unbracketed IPv6 literal, so "::1" becomes "[::1]" and the
        // port search below will not split the address itself.
        boolean severalPorts = host.indexOf( ':' ) != host.lastIndexOf( ':' );

        if( severalPorts && !isIp ) {
            host = '[' + host + ']';
        }

        int portIndex = host.indexOf( ']' );
        // With brackets, the port colon is searched after ']'; "[::1]:8080" yields host "[::1]"
        // and port "8080", while "example.org:9000" yields host "example.org" and port "9000".
        portIndex = portIndex < 0 ? host.lastIndexOf( ':' ) : host.indexOf( ':', portIndex );
        if( portIndex != -1 ) {
            // the port was added to the host name
            port = host.substring( portIndex + 1 );
            host = host.substring( 0, portIndex );
        }
        if( host != null ) {
            host = host.trim();
        }
        try {
            StringBuffer sb = new StringBuffer();
            sb.append( protocol );
            sb.append( host );
            // An empty port, as left by the proxy headers, means no colon is appended.
            if( port.length() > 0 ) {
                sb.append( ':' ).append( port );
            }
            storeServerAddress( parameters, sb.toString() );
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }

        String uri = parameters.getProperty( "context" );
        if( uri == null || uri.length() == 0 ) {
            uri = request.getPathInfo();
            String servletpath = request.getServletPath();
            // A servlet path of just "/" is not prefixed to the path info; if there is no path
            // info, the servlet path alone is used.
            uri = uri == null ? servletpath : (servletpath.length() == 1 ? uri : servletpath + uri);
        }
        if( uri.length() > 0 && !uri.startsWith( "/" ) ) {
            uri = "/" + uri;
        }
        String appContext = ProxyHttpServletRequest.getContextPath( request );
        parameters.put( "context", uri );
        parameters.put( "application_context", appContext );
    }

    private static String schemePrefix( HttpServletRequest request ) {
        String protocol = "http://";
        try {
            protocol = request.getScheme() + "://";
        } catch( Exception e ) {
            // ignore, use the default
        }
        return protocol;
    }

    private static void storeServerAddress( Properties parameters, String serverAddressString ) {
        String serverAddress = parameters.getProperty( "http_server_port", serverAddressString );
        int startIndex = serverAddress.indexOf( ":" ) + 3;
        int severalPorts = serverAddress.indexOf( ']', startIndex );
        int endIndex = severalPorts < 0 ? serverAddress.indexOf( ":", startIndex ) : serverAddress.indexOf( ":", severalPorts );
        String serverAdress = null;
        if( endIndex != -1 ) {
            serverAdress = serverAddress.substring( 0, endIndex );
            if( serverAddress.startsWith( "http://" ) && serverAddress.endsWith( ":80" ) ) {
                serverAddress = serverAdress;
            } else if( serverAddress.startsWith( "https://" ) && serverAddress.endsWith( ":443" ) ) {
                serverAddress = serverAdress;
            }
        } else {
            serverAdress = serverAddress;
        }
        parameters.put( "http_server_port", serverAddress );
        parameters.put( "http_server", serverAdress );
    }

    /**
     * Gets an {@link URL} for the given {@code name} that is located in the servlet module
     *
     * @param name the name of the resource within the servlet module
     * @return the {@link URL} or {@code null} if it does not exist
     * @throws MalformedURLException if a filepath is available but contains no suitable URL
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "to check the name" )
    public static URL getServletResource( String name ) throws MalformedURLException {
        // Traversal names return null before any lookup is made.
        if( IOFunctions.isPathTraversal( name ) ) {
            return null;
        }
        ServletContext context = com.inet.shared.servlet.ServletUtils.getServletContext();
        if( name.startsWith( "lib/" ) || name.startsWith( "core/" ) ) {
            // Only the file name is used here, so "lib/foo.jar" is looked up as
            // "/WEB-INF/lib/foo.jar"; the web root path is tried next.
            URL url = context.getResource( "/WEB-INF/lib/" + new File( name ).getName() );
            if( url == null ) {
                url = context.getResource( "/" + name );
            }
            if( url == null ) {
                // Last fallback resolves the name under the base directory and returns a URL only
                // if that file exists.
                ResourceFile file = BaseLocator.getBaseDirectory().createChild( name );
                if( file.exists() ) {
                    url = file.getURL();
                }
            }
            return url;
        }
        return context.getResource( "/" + name );
    }

}
