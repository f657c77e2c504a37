// Small working replacement for the HTML engine's InetHtmlDocument: a Swing HTML document with the browser's default
// styles, CSS length units of 96 dpi, document properties for the default font, persistent styles, the configuration
// and the timeouts, and elements that can be copied as visible parts (DOMUtils).
package com.inet.html;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.ChangedCharSetException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.swing.text.html.parser.ParserDelegator;

import com.inet.html.css.Styles;
import com.inet.html.utils.DOMUtils;

/**
 * An HTML document.
 */
public class InetHtmlDocument extends HTMLDocument {

    private static final long serialVersionUID = 1L;

    /** property: an AttributeSet of CSS attributes with the default font of the body */
    public static final String PROPERTY_DEFAULT_FONT = "html.defaultFont";

    /** property: a StyleSheet whose rules apply below those of the document */
    public static final String PROPERTY_PERSISTENT_STYLES = "html.persistentStyles";

    /** property: the medium, e.g. "print" or "screen" */
    public static final String PROPERTY_MEDIA = "html.media";

    /** property: the InetHtmlConfiguration */
    public static final String PROPERTY_CONFIGURATION = "html.configuration";

    /** property: how lines are broken, e.g. BREAK_MODE_WORDBREAK */
    public static final String PROPERTY_BREAK_MODE = "html.breakMode";

    /** property: the TimeoutProvider for loading resources */
    public static final String PROPERTY_CONNECTION_TIMEOUT = "html.connectionTimeout";

    /** property: an Integer with the indentation of the InetHtmlWriter */
    public static final String PROPERTY_INDENT_SPACE = "html.indentSpace";

    /** property: Boolean, if true the InetHtmlWriter writes the styles inherited from the hierarchy on the written element */
    public static final String PROPERTY_WRITE_HIERARCHY = "html.writeHierarchy";

    /** break mode: lines are broken between words */
    public static final String BREAK_MODE_WORDBREAK = "wordbreak";

    /**
     * The timeouts for loading the resources of a document.
     */
    public interface TimeoutProvider {

        /**
         * Returns the connect timeout.
         * @param url the URL to load
         * @return the timeout in milliseconds
         */
        int getTimeout( URL url );

        /**
         * Returns the read timeout.
         * @param url the URL to load
         * @return the timeout in milliseconds
         */
        int getReadTimeout( URL url );
    }

    private transient Object appliedDefaultFont;

    private transient Object appliedStyles;

    /**
     * A branch element that can be handed out as a copied DOM.
     */
    private class DomBlockElement extends BlockElement implements DOMUtils.DOMElement {

        private static final long serialVersionUID = 1L;

        DomBlockElement( Element parent, AttributeSet a ) {
            super( parent, a );
        }
    }

    /**
     * Creates an empty document with the default styles of a browser.
     */
    public InetHtmlDocument() {
        this( new Styles( "document" ) );
    }

    /**
     * Creates an empty document.
     * @param styles the style sheet of the document; the default styles of a browser are added below its rules
     */
    public InetHtmlDocument( @Nonnull StyleSheet styles ) {
        super( styles );
        styles.addStyleSheet( new HTMLEditorKit().getStyleSheet() );
        setParser( new ParserDelegator() );
    }

    @Override
    protected Element createBranchElement( Element parent, AttributeSet a ) {
        return new DomBlockElement( parent, a );
    }

    /**
     * Creates the initial structure html, body, p with an empty run, as the Swing HTML document does, with branch
     * elements that can be handed out as copied DOM.
     */
    @Override
    protected AbstractElement createDefaultRoot() {
        writeLock();
        MutableAttributeSet a = new SimpleAttributeSet();
        a.addAttribute( StyleConstants.NameAttribute, HTML.Tag.HTML );
        BlockElement html = new DomBlockElement( null, a.copyAttributes() );
        a.removeAttributes( a );
        a.addAttribute( StyleConstants.NameAttribute, HTML.Tag.BODY );
        BlockElement body = new DomBlockElement( html, a.copyAttributes() );
        a.removeAttributes( a );
        a.addAttribute( StyleConstants.NameAttribute, HTML.Tag.P );
        getStyleSheet().addCSSAttributeFromHTML( a, CSS.Attribute.MARGIN_TOP, "0" );
        BlockElement paragraph = new DomBlockElement( body, a.copyAttributes() );
        a.removeAttributes( a );
        a.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
        RunElement run = new RunElement( paragraph, a, 0, 1 );
        Element[] buff = new Element[1];
        buff[0] = run;
        paragraph.replace( 0, 0, buff );
        buff[0] = paragraph;
        body.replace( 0, 0, buff );
        buff[0] = body;
        html.replace( 0, 0, buff );
        writeUnlock();
        return html;
    }

    /**
     * Sets a document property; the default font and the persistent styles take effect with the next use of the style
     * sheet.
     * @param key the key, e.g. one of the PROPERTY constants
     * @param value the value
     */
    public void setDocumentProperty( Object key, Object value ) {
        putProperty( key, value );
    }

    /**
     * Returns the style sheet. It takes the medium of the document for the @media rules added later; the default font
     * and the persistent styles of the document properties are added to it when they were set or changed since the
     * last call.
     */
    @Override
    public StyleSheet getStyleSheet() {
        StyleSheet styles = super.getStyleSheet();
        if( styles instanceof Styles ) {
            Object media = getProperty( PROPERTY_MEDIA );
            ( (Styles)styles ).setMedium( media != null ? media.toString() : null );
        }
        Object font = getProperty( PROPERTY_DEFAULT_FONT );
        if( font != appliedDefaultFont && font instanceof AttributeSet ) {
            appliedDefaultFont = font;
            StringBuilder rule = new StringBuilder( "body {" );
            AttributeSet attributes = (AttributeSet)font;
            for( Enumeration<?> names = attributes.getAttributeNames(); names.hasMoreElements(); ) {
                Object name = names.nextElement();
                rule.append( name ).append( ": " ).append( attributes.getAttribute( name ) ).append( "; " );
            }
            styles.addRule( rule.append( '}' ).toString() );
        }
        Object persistent = getProperty( PROPERTY_PERSISTENT_STYLES );
        if( persistent != appliedStyles && persistent instanceof StyleSheet ) {
            appliedStyles = persistent;
            styles.addStyleSheet( (StyleSheet)persistent );
        }
        return styles;
    }

    /**
     * Removes content. Removing from the start of a document that has no content yet changes nothing.
     */
    @Override
    public void remove( int offs, int len ) throws BadLocationException {
        if( offs == 0 && getLength() == 0 ) {
            return;
        }
        super.remove( offs, len );
    }

    /**
     * Returns the configuration.
     * @return the configuration of the document, else that of a browser
     */
    public InetHtmlConfiguration getConfiguration() {
        Object config = getProperty( PROPERTY_CONFIGURATION );
        return config instanceof InetHtmlConfiguration ? (InetHtmlConfiguration)config : InetHtmlConfiguration.getBrowserConfig();
    }

    /**
     * Returns the timeouts for loading resources.
     * @return the provider or null for the default timeout
     */
    @Nullable
    public TimeoutProvider getTimeoutProvider() {
        Object provider = getProperty( PROPERTY_CONNECTION_TIMEOUT );
        return provider instanceof TimeoutProvider ? (TimeoutProvider)provider : null;
    }

    /**
     * Parses HTML into the document. A URL in the property "stream" becomes the base of the document if it has none.
     * @param in the HTML
     * @param pos the position to insert at
     * @throws IOException if reading fails; ChangedCharSetException if the HTML declares a charset and the property
     *             "IgnoreCharsetDirective" is not set
     * @throws BadLocationException if the position is not in the document
     */
    public void parse( @Nonnull Reader in, int pos ) throws IOException, BadLocationException {
        Object stream = getProperty( StreamDescriptionProperty );
        if( getBase() == null && stream instanceof URL ) {
            setBase( (URL)stream );
        }
        new InetHtmlEditorKit().read( in, this, pos );
    }

    /**
     * Returns the charset that the HTML declared.
     * @param e the exception of the parser
     * @return the charset name
     */
    public static String getEncoding( @Nonnull ChangedCharSetException e ) {
        String spec = e.getCharSetSpec();
        if( e.keyEqualsCharSet() ) {
            return spec;
        }
        int index = spec.toLowerCase( Locale.ROOT ).indexOf( "charset=" );
        if( index < 0 ) {
            return spec;
        }
        String charset = spec.substring( index + 8 ).trim();
        int end = charset.indexOf( ';' );
        if( end >= 0 ) {
            charset = charset.substring( 0, end );
        }
        return charset.replace( "\"", "" ).replace( "'", "" ).trim();
    }

    /**
     * Changes the attributes of an element.
     * @param e the element
     * @param attributes the attributes
     * @param replace true to replace all attributes, false to add these to the present ones
     */
    public void setElementAttributes( @Nonnull Element e, @Nonnull AttributeSet attributes, boolean replace ) {
        writeLock();
        try {
            MutableAttributeSet target = (MutableAttributeSet)e.getAttributes();
            if( replace ) {
                List<Object> names = new ArrayList<>();
                for( Enumeration<?> en = target.getAttributeNames(); en.hasMoreElements(); ) {
                    names.add( en.nextElement() );
                }
                for( Object name : names ) {
                    target.removeAttribute( name );
                }
            }
            target.addAttributes( attributes );
            DefaultDocumentEvent changes = new DefaultDocumentEvent( e.getStartOffset(), e.getEndOffset() - e.getStartOffset(), DocumentEvent.EventType.CHANGE );
            changes.end();
            fireChangedUpdate( changes );
        } finally {
            writeUnlock();
        }
    }
}
