// Small working replacement for the HTML engine's UriValue: a CSS uri value, url(...) or none, with the resolver that
// loads what it points to.
package com.inet.html.parser.converter;

import javax.annotation.Nullable;

import com.inet.html.parser.URLResolver;

/**
 * A CSS uri value.
 */
public class UriValue extends AttributeValue {

    private URLResolver resolver;

    /**
     * Creates the value none; a resolver makes it a url value.
     */
    public UriValue() {
        super( "none" );
    }

    /**
     * Returns whether the value is none.
     * @return true if there is no resolver
     */
    public boolean isNone() {
        return resolver == null;
    }

    /**
     * Returns the resolver.
     * @return the resolver or null for none
     */
    @Nullable
    public URLResolver getResolver() {
        return resolver;
    }

    /**
     * Sets the resolver.
     * @param resolver the resolver, null for none
     */
    public void setResolver( @Nullable URLResolver resolver ) {
        this.resolver = resolver;
    }

    @Override
    public String toString() {
        return resolver == null ? "none" : "url(" + resolver.getOriginalURI() + ')';
    }
}
