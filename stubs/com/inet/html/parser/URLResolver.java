// Small working replacement for the HTML engine's URLResolver: resolves a URI of a document against its base and
// opens its content with the timeouts of the document.
package com.inet.html.parser;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.html.InetHtmlDocument;
import com.inet.html.image.ImageFetcher;

/**
 * Resolves and loads a URI.
 */
public class URLResolver {

    private final String originalURI;

    private URL base;

    private String contentType;

    /**
     * Creates a resolver without a base.
     * @param originalURI the URI as written
     */
    public URLResolver( @Nonnull String originalURI ) {
        this( originalURI, null );
    }

    /**
     * Creates a resolver.
     * @param originalURI the URI as written
     * @param base the base URL of the document or null
     */
    public URLResolver( @Nonnull String originalURI, @Nullable URL base ) {
        this.originalURI = originalURI.trim();
        this.base = base;
    }

    /**
     * Returns the URI as written.
     * @return the URI
     */
    public String getOriginalURI() {
        return originalURI;
    }

    /**
     * Returns the base URL.
     * @return the base or null
     */
    @Nullable
    public URL getBaseURL() {
        return base;
    }

    /**
     * Sets the base URL.
     * @param base the base or null
     */
    public void setBase( @Nullable URL base ) {
        this.base = base;
    }

    /**
     * Returns the URI resolved against the base.
     * @return the URL
     * @throws MalformedURLException if the URI is no URL (e.g. a data URI)
     */
    @SuppressWarnings( "deprecation" )
    public URL getFullURL() throws MalformedURLException {
        return base != null ? new URL( base, originalURI ) : new URL( originalURI );
    }

    /**
     * Returns the content type of the content, known once it was opened.
     * @return the content type or null
     */
    @Nullable
    public String getContentType() {
        return contentType;
    }

    /**
     * Opens the content.
     * @param timeoutProvider the timeouts of the document, or null for the default timeout
     * @return the content
     * @throws MalformedURLException if the URI is no URL
     * @throws IOException if the content can not be read
     */
    public InputStream getContent( @Nullable InetHtmlDocument.TimeoutProvider timeoutProvider ) throws MalformedURLException, IOException {
        URL url = getFullURL();
        URLConnection connection = ImageFetcher.openConnection( url, timeoutProvider != null ? timeoutProvider.getTimeout( url ) : -1 );
        if( timeoutProvider != null ) {
            connection.setReadTimeout( timeoutProvider.getReadTimeout( url ) );
        }
        InputStream in = connection.getInputStream();
        contentType = connection.getContentType();
        return in;
    }

    @Override
    public String toString() {
        return originalURI;
    }
}
