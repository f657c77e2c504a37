// Small working replacement for the HTML engine's UrlValue: a URL attribute value (src, href) with the resolver that
// loads what it points to.
package com.inet.html.parser.converter;

import javax.annotation.Nonnull;

import com.inet.html.parser.URLResolver;

/**
 * A URL value.
 */
public class UrlValue extends AttributeValue {

    private URLResolver resolver;

    /**
     * Creates a URL value.
     * @param url the URL as written
     */
    public UrlValue( @Nonnull String url ) {
        super( url );
        resolver = new URLResolver( url );
    }

    /**
     * Returns the resolver.
     * @return the resolver
     */
    public URLResolver getResolver() {
        return resolver;
    }

    /**
     * Sets the resolver.
     * @param resolver the resolver
     */
    public void setResolver( @Nonnull URLResolver resolver ) {
        this.resolver = resolver;
    }
}
