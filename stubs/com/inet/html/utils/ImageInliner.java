// Small working replacement for the HTML engine's ImageInliner: replaces the image references of a document by data
// URIs with the image data, so that the HTML written from it stands alone.
package com.inet.html.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;

import com.inet.html.InetHtmlDocument;
import com.inet.html.parser.URLResolver;
import com.inet.html.parser.converter.UrlValue;

/**
 * Embeds the images of a document.
 */
public class ImageInliner {

    /**
     * Replaces the src of all images of the document, whose data can be loaded, by a data URI.
     * @param doc the document
     */
    public void inlineImages( @Nonnull InetHtmlDocument doc ) {
        for( Element root : doc.getRootElements() ) {
            inline( doc, root );
        }
    }

    private void inline( InetHtmlDocument doc, Element e ) {
        AttributeSet attributes = e.getAttributes();
        if( attributes.getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.IMG ) {
            Object src = attributes.getAttribute( HTML.Attribute.SRC );
            if( src != null && !src.toString().trim().toLowerCase().startsWith( "data:" ) ) {
                URLResolver resolver = src instanceof UrlValue ? ( (UrlValue)src ).getResolver() : new URLResolver( src.toString(), doc.getBase() );
                try( InputStream in = resolver.getContent( doc.getTimeoutProvider() ) ) {
                    if( in != null ) {
                        byte[] data = in.readAllBytes();
                        SimpleAttributeSet changed = new SimpleAttributeSet( attributes );
                        changed.addAttribute( HTML.Attribute.SRC, "data:" + mimeType( data, resolver.getContentType() ) + ";base64," + Base64.getEncoder().encodeToString( data ) );
                        doc.setElementAttributes( e, changed, true );
                    }
                } catch( IOException | RuntimeException ex ) {
                    Logger.warning( "Image " + resolver.getOriginalURI() + " could not be embedded: " + ex );
                }
            }
        }
        for( int i = 0; i < e.getElementCount(); i++ ) {
            inline( doc, e.getElement( i ) );
        }
    }

    /**
     * Returns the type of image data from its signature, else the given content type.
     */
    private static String mimeType( byte[] data, String contentType ) {
        if( data.length > 3 && ( data[0] & 0xFF ) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G' ) {
            return "image/png";
        }
        if( data.length > 2 && ( data[0] & 0xFF ) == 0xFF && ( data[1] & 0xFF ) == 0xD8 ) {
            return "image/jpeg";
        }
        if( data.length > 2 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' ) {
            return "image/gif";
        }
        if( data.length > 1 && data[0] == 'B' && data[1] == 'M' ) {
            return "image/bmp";
        }
        return contentType != null && contentType.startsWith( "image/" ) ? contentType : "image/png";
    }
}
