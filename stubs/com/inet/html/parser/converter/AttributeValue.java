// Small working replacement for the HTML engine's AttributeValue: an attribute or CSS value as the engine converted
// it from its text; its string form is the value as written in HTML or CSS.
package com.inet.html.parser.converter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.text.html.HTML;

import com.inet.html.InetHtmlDocument;

/**
 * A converted value.
 */
public class AttributeValue {

    /** the CSS value inherit */
    public static final AttributeValue INHERIT = new AttributeValue( "inherit" );

    private final String text;

    /**
     * Creates a value.
     * @param text the value as written
     */
    public AttributeValue( @Nonnull String text ) {
        this.text = text;
    }

    /**
     * Converts the text of an attribute of a tag. Attributes that hold a URL become a UrlValue resolved against the
     * base of the document; all others keep their text.
     * @param doc the document
     * @param tag the tag
     * @param attribute the attribute
     * @param value the text
     * @return the value or null if there is no text
     */
    @Nullable
    public static AttributeValue convertValue( @Nonnull InetHtmlDocument doc, HTML.Tag tag, HTML.Attribute attribute, @Nullable String value ) {
        if( value == null ) {
            return null;
        }
        if( attribute == HTML.Attribute.SRC || attribute == HTML.Attribute.HREF || attribute == HTML.Attribute.BACKGROUND
            || attribute == HTML.Attribute.DATA ) {
            UrlValue url = new UrlValue( value );
            url.getResolver().setBase( doc.getBase() );
            return url;
        }
        return new AttributeValue( value );
    }

    @Override
    public boolean equals( Object obj ) {
        return obj != null && obj.getClass() == getClass() && toString().equals( obj.toString() );
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
