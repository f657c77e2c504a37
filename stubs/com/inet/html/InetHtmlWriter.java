// Small working replacement for the HTML engine's InetHtmlWriter: writes an element of an HTML document, or the
// document around it, back as HTML; optionally on one line, with sorted attributes and the CSS of text runs in a
// style container element.
package com.inet.html;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * Writes HTML.
 */
public class InetHtmlWriter {

    private static volatile boolean sorted;

    private final Writer out;

    private final Element element;

    private final Document doc;

    private boolean inlineMode;

    private String lineSeparator = "\n";

    private boolean writeSelectedElementOnly;

    private HTML.Tag styleContainer = HTML.Tag.SPAN;

    private boolean writeIfNoTextContent = true;

    private int indent;

    /**
     * Creates a writer.
     * @param out the target
     * @param element the element to write
     */
    public InetHtmlWriter( @Nonnull Writer out, @Nonnull Element element ) {
        this.out = out;
        this.element = element;
        this.doc = element.getDocument();
    }

    /**
     * Sets whether the attributes of all writers are written in alphabetical order.
     * @param sortedAttributes true to sort
     */
    public static void setSorted( boolean sortedAttributes ) {
        sorted = sortedAttributes;
    }

    /**
     * Sets the inline mode: no indentation and no line breaks between the tags.
     * @param inlineMode true for inline mode
     */
    public void setInlineMode( boolean inlineMode ) {
        this.inlineMode = inlineMode;
    }

    /**
     * Sets the line separator written between tags outside inline mode.
     * @param lineSeparator the separator
     */
    public void setLineSeparator( String lineSeparator ) {
        this.lineSeparator = lineSeparator;
    }

    /**
     * Sets whether only the element is written, without the document around it.
     * @param writeSelectedElementOnly true for the element only
     */
    public void setWriteSelectedElementOnly( boolean writeSelectedElementOnly ) {
        this.writeSelectedElementOnly = writeSelectedElementOnly;
    }

    /**
     * Sets the tag whose style attribute carries the CSS of text runs.
     * @param styleContainer the tag, e.g. SPAN
     */
    public void setStyleContainer( @Nonnull HTML.Tag styleContainer ) {
        this.styleContainer = styleContainer;
    }

    /**
     * Sets whether elements without text or images are written.
     * @param writeIfNoTextContent true to write them
     */
    public void setWriteIfNoTextContent( boolean writeIfNoTextContent ) {
        this.writeIfNoTextContent = writeIfNoTextContent;
    }

    /**
     * Returns the iterator over the elements to write: the element alone, or the whole document of which the
     * elements around the element are written.
     * @return the iterator
     */
    protected ElementIterator getElementIterator() {
        return writeSelectedElementOnly ? new ElementIterator( element ) : new ElementIterator( doc );
    }

    /**
     * Writes the HTML.
     * @throws IOException if writing fails
     * @throws BadLocationException if the document changed while writing
     */
    public void write() throws IOException, BadLocationException {
        Object indentProperty = doc.getProperty( InetHtmlDocument.PROPERTY_INDENT_SPACE );
        int indentSpace = inlineMode ? 0 : indentProperty instanceof Number ? ( (Number)indentProperty ).intValue() : 2;
        String separator = inlineMode ? "" : lineSeparator;
        ElementIterator it = getElementIterator();
        Deque<Element> open = new ArrayDeque<>();
        Element skipped = null;
        boolean first = true;
        for( Element e = it.first(); e != null; e = it.next() ) {
            while( !open.isEmpty() && !isAncestor( open.peek(), e ) ) {
                endTag( open.pop(), indentSpace, separator );
            }
            if( skipped != null && isAncestor( skipped, e ) ) {
                continue;
            }
            skipped = null;
            if( !overlaps( e ) || ( !writeIfNoTextContent && !hasContent( e ) ) ) {
                skipped = e;
                continue;
            }
            if( e.isLeaf() ) {
                writeLeaf( e );
            } else {
                startTag( e, indentSpace, separator, first );
                first = false;
                open.push( e );
            }
        }
        while( !open.isEmpty() ) {
            endTag( open.pop(), indentSpace, separator );
        }
        out.flush();
    }

    private static boolean isAncestor( Element ancestor, Element e ) {
        for( Element p = e.getParentElement(); p != null; p = p.getParentElement() ) {
            if( p == ancestor ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether an element is written: the written element, its descendants and, for the tags around it, its
     * ancestors.
     */
    private boolean overlaps( Element e ) {
        return e == element || isAncestor( e, element ) || isAncestor( element, e );
    }

    private boolean hasContent( Element e ) throws BadLocationException {
        if( e.isLeaf() ) {
            Object name = e.getAttributes().getAttribute( StyleConstants.NameAttribute );
            if( name == HTML.Tag.IMG || name == HTML.Tag.BR || name == HTML.Tag.HR ) {
                return true;
            }
            return !doc.getText( e.getStartOffset(), e.getEndOffset() - e.getStartOffset() ).trim().isEmpty();
        }
        for( int i = 0; i < e.getElementCount(); i++ ) {
            if( hasContent( e.getElement( i ) ) ) {
                return true;
            }
        }
        return false;
    }

    private void startTag( Element e, int indentSpace, String separator, boolean first ) throws IOException {
        Object name = e.getAttributes().getAttribute( StyleConstants.NameAttribute );
        if( name == HTML.Tag.IMPLIED ) {
            return;
        }
        newLine( indentSpace, separator );
        out.write( '<' );
        out.write( name.toString() );
        String hierarchyStyle = first ? hierarchyStyle( e ) : null;
        writeAttributes( e.getAttributes(), hierarchyStyle );
        out.write( '>' );
        indent++;
    }

    private void endTag( Element e, int indentSpace, String separator ) throws IOException {
        Object name = e.getAttributes().getAttribute( StyleConstants.NameAttribute );
        if( name == HTML.Tag.IMPLIED ) {
            return;
        }
        indent--;
        newLine( indentSpace, separator );
        out.write( "</" );
        out.write( name.toString() );
        out.write( '>' );
    }

    private void newLine( int indentSpace, String separator ) throws IOException {
        out.write( separator );
        if( !separator.isEmpty() ) {
            for( int i = 0; i < indent * indentSpace; i++ ) {
                out.write( ' ' );
            }
        }
    }

    /**
     * Returns the CSS that the written element inherits from the elements around it, if the document asks for it.
     */
    private String hierarchyStyle( Element e ) {
        if( !Boolean.TRUE.equals( doc.getProperty( InetHtmlDocument.PROPERTY_WRITE_HIERARCHY ) ) || !( doc instanceof HTMLDocument ) ) {
            return null;
        }
        Map<String, String> css = new TreeMap<>();
        List<Element> chain = new ArrayList<>();
        for( Element p = e; p != null; p = p.getParentElement() ) {
            chain.add( 0, p );
        }
        for( Element p : chain ) {
            Object tag = p.getAttributes().getAttribute( StyleConstants.NameAttribute );
            if( tag instanceof HTML.Tag ) {
                collectCss( ( (HTMLDocument)doc ).getStyleSheet().getRule( (HTML.Tag)tag, p ), css );
            }
        }
        return toStyle( css );
    }

    private static void collectCss( AttributeSet attributes, Map<String, String> css ) {
        for( Enumeration<?> names = attributes.getAttributeNames(); names.hasMoreElements(); ) {
            Object name = names.nextElement();
            if( name instanceof CSS.Attribute ) {
                css.put( name.toString(), String.valueOf( attributes.getAttribute( name ) ) );
            }
        }
    }

    private static String toStyle( Map<String, String> css ) {
        if( css.isEmpty() ) {
            return null;
        }
        StringBuilder style = new StringBuilder();
        for( Map.Entry<String, String> entry : css.entrySet() ) {
            if( style.length() > 0 ) {
                style.append( "; " );
            }
            style.append( entry.getKey() ).append( ": " ).append( entry.getValue() );
        }
        return style.toString();
    }

    /**
     * Writes the HTML attributes, and the CSS attributes as style attribute.
     */
    private void writeAttributes( AttributeSet attributes, String extraStyle ) throws IOException {
        Map<String, String> html = sorted ? new TreeMap<>() : new java.util.LinkedHashMap<>();
        Map<String, String> css = new TreeMap<>();
        for( Enumeration<?> names = attributes.getAttributeNames(); names.hasMoreElements(); ) {
            Object name = names.nextElement();
            Object value = attributes.getAttribute( name );
            if( name instanceof CSS.Attribute ) {
                css.put( name.toString(), String.valueOf( value ) );
            } else if( name instanceof HTML.Attribute && name != HTML.Attribute.ENDTAG && name != HTML.Attribute.COMMENT ) {
                html.put( name.toString(), String.valueOf( value ) );
            }
        }
        String style = toStyle( css );
        if( extraStyle != null ) {
            style = style == null ? extraStyle : extraStyle + "; " + style;
        }
        if( style != null ) {
            String given = html.remove( "style" );
            html.put( "style", given != null ? given + "; " + style : style );
        }
        for( Map.Entry<String, String> entry : html.entrySet() ) {
            out.write( ' ' );
            out.write( entry.getKey() );
            out.write( "=\"" );
            writeEscaped( entry.getValue(), true );
            out.write( '"' );
        }
    }

    private void writeLeaf( Element e ) throws IOException, BadLocationException {
        AttributeSet attributes = e.getAttributes();
        Object name = attributes.getAttribute( StyleConstants.NameAttribute );
        if( name == HTML.Tag.COMMENT ) {
            Object comment = attributes.getAttribute( HTML.Attribute.COMMENT );
            out.write( "<!--" + ( comment != null ? comment : "" ) + "-->" );
            return;
        }
        if( name != HTML.Tag.CONTENT ) {
            if( name instanceof HTML.Tag && name != HTML.Tag.IMPLIED ) {
                out.write( '<' );
                out.write( name.toString() );
                writeAttributes( attributes, null );
                out.write( '>' );
            }
            return;
        }
        int start = Math.max( e.getStartOffset(), writeSelectedElementOnly ? element.getStartOffset() : e.getStartOffset() );
        int end = Math.min( e.getEndOffset(), writeSelectedElementOnly ? element.getEndOffset() : e.getEndOffset() );
        String text = end > start ? doc.getText( start, end - start ).replace( "\n", "" ) : "";
        if( text.isEmpty() ) {
            return;
        }
        // the inline tags of the run, e.g. B or A, are keys of its attributes with the attributes of the tag as value
        List<HTML.Tag> tags = new ArrayList<>();
        Map<String, String> css = new TreeMap<>();
        for( Enumeration<?> names = attributes.getAttributeNames(); names.hasMoreElements(); ) {
            Object key = names.nextElement();
            if( key instanceof HTML.Tag ) {
                tags.add( (HTML.Tag)key );
            } else if( key instanceof CSS.Attribute ) {
                css.put( key.toString(), String.valueOf( attributes.getAttribute( key ) ) );
            }
        }
        if( sorted ) {
            tags.sort( ( a, b ) -> a.toString().compareTo( b.toString() ) );
        }
        for( HTML.Tag tag : tags ) {
            out.write( '<' );
            out.write( tag.toString() );
            Object tagAttributes = attributes.getAttribute( tag );
            if( tagAttributes instanceof AttributeSet ) {
                writeAttributes( (AttributeSet)tagAttributes, null );
            }
            out.write( '>' );
        }
        String style = toStyle( css );
        if( style != null ) {
            out.write( '<' + styleContainer.toString() + " style=\"" );
            writeEscaped( style, true );
            out.write( "\">" );
        }
        writeEscaped( text, false );
        if( style != null ) {
            out.write( "</" + styleContainer + '>' );
        }
        for( int i = tags.size() - 1; i >= 0; i-- ) {
            out.write( "</" + tags.get( i ) + '>' );
        }
    }

    private void writeEscaped( String text, boolean attribute ) throws IOException {
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            switch( c ) {
                case '&':
                    out.write( "&amp;" );
                    break;
                case '<':
                    out.write( "&lt;" );
                    break;
                case '>':
                    out.write( "&gt;" );
                    break;
                case '"':
                    out.write( attribute ? "&quot;" : "\"" );
                    break;
                case '\u00A0':
                    out.write( "&nbsp;" );
                    break;
                default:
                    out.write( c );
            }
        }
    }
}
