// Small working replacement for the utility library's ServletUtils: request parameters, response headers and the servlet context.
package com.inet.shared.servlet;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Helpers for servlets.
 */
public class ServletUtils {

    private static volatile ServletContext servletContext;

    /**
     * Returns all request parameters; of a parameter given more than once the first value counts.
     * @param request the request
     * @return the parameters
     */
    @Nonnull
    public static Properties getAllParameters( @Nonnull HttpServletRequest request ) {
        Properties props = new Properties();
        for( Enumeration<String> names = request.getParameterNames(); names.hasMoreElements(); ) {
            String name = names.nextElement();
            String value = request.getParameter( name );
            if( value != null ) {
                props.setProperty( name, value );
            }
        }
        return props;
    }

    /**
     * Sets the Content-Disposition header with the file name in ASCII and in UTF-8.
     * @param response the response
     * @param fileName the file name
     * @param attachment true to download, false to show inline
     */
    public static void setContentDisposition( @Nonnull HttpServletResponse response, @Nonnull String fileName, boolean attachment ) {
        StringBuilder ascii = new StringBuilder();
        for( char c : fileName.toCharArray() ) {
            ascii.append( c >= 0x20 && c < 0x7F && c != '"' && c != '\\' ? c : '_' );
        }
        String encoded = URLEncoder.encode( fileName, StandardCharsets.UTF_8 ).replace( "+", "%20" );
        response.setHeader( "Content-Disposition", ( attachment ? "attachment" : "inline" ) + "; filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded );
    }

    /**
     * Sets the caching headers.
     * @param response the response
     * @param seconds how long the response may be cached, 0 for no caching
     */
    public static void setExpirationHeader( @Nonnull HttpServletResponse response, int seconds ) {
        if( seconds <= 0 ) {
            response.setHeader( "Cache-Control", "no-cache, no-store, must-revalidate" );
            response.setHeader( "Pragma", "no-cache" );
            response.setDateHeader( "Expires", 0 );
        } else {
            response.setHeader( "Cache-Control", "max-age=" + seconds );
            response.setDateHeader( "Expires", System.currentTimeMillis() + seconds * 1000L );
        }
    }

    /**
     * Returns the servlet context that was set.
     * @return the context, null before one was set
     */
    @Nullable
    public static ServletContext getServletContext() {
        return servletContext;
    }

    /**
     * Sets the servlet context.
     * @param context the context
     */
    public static void setServletContext( @Nullable ServletContext context ) {
        servletContext = context;
    }
}
