// Small working replacement for the utility library's FastXmlUtf8Writer: a streaming XML writer that writes UTF-8 to an output stream.
package com.inet.lib.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * Writes XML as UTF-8 to an output stream, like an XMLStreamWriter. A start tag stays open for
 * attributes until content or another element follows. The bytes go straight into the stream, so
 * after {@link #writeCharacters(String)} the stream may be written directly.
 */
public class FastXmlUtf8Writer implements AutoCloseable {

    private final OutputStream        out;

    private final ArrayDeque<String> elements = new ArrayDeque<>();

    private boolean                   startTagOpen;

    private boolean                   emptyElement;

    /**
     * Creates the writer.
     * @param out the stream to write to
     */
    public FastXmlUtf8Writer( OutputStream out ) {
        this.out = out;
    }

    /**
     * Writes the XML declaration.
     * @throws IOException if writing fails
     */
    public void writeStartDocument() throws IOException {
        writeRaw( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
    }

    /**
     * Writes the XML declaration with the standalone attribute.
     * @param standalone the value of the standalone attribute
     * @throws IOException if writing fails
     */
    public void writeStartDocument( boolean standalone ) throws IOException {
        writeRaw( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"" + ( standalone ? "yes" : "no" ) + "\"?>\n" );
    }

    /**
     * Starts an element.
     * @param name the element name
     * @throws IOException if writing fails
     */
    public void writeStartElement( String name ) throws IOException {
        closeStartTag();
        writeRaw( "<" );
        writeRaw( name );
        elements.push( name );
        startTagOpen = true;
        emptyElement = false;
    }

    /**
     * Writes an element without content; attributes may follow.
     * @param name the element name
     * @throws IOException if writing fails
     */
    public void writeEmptyElement( String name ) throws IOException {
        closeStartTag();
        writeRaw( "<" );
        writeRaw( name );
        startTagOpen = true;
        emptyElement = true;
    }

    /**
     * Writes an attribute of the open start tag.
     * @param name the attribute name
     * @param value the value, escaped here
     * @throws IOException if writing fails
     */
    public void writeAttribute( String name, String value ) throws IOException {
        if( !startTagOpen ) {
            throw new IOException( "No open start tag for attribute " + name );
        }
        writeRaw( " " );
        writeRaw( name );
        writeRaw( "=\"" );
        writeEscaped( value, true );
        writeRaw( "\"" );
    }

    /**
     * Writes text content. Null writes nothing but closes an open start tag.
     * @param text the text, escaped here, or null
     * @throws IOException if writing fails
     */
    public void writeCharacters( String text ) throws IOException {
        closeStartTag();
        if( text != null ) {
            writeEscaped( text, false );
        }
    }

    /**
     * Ends the current element.
     * @throws IOException if writing fails
     */
    public void writeEndElement() throws IOException {
        String name = elements.pop();
        if( startTagOpen && !emptyElement ) {
            writeRaw( "/>" );
            startTagOpen = false;
            return;
        }
        closeStartTag();
        writeRaw( "</" );
        writeRaw( name );
        writeRaw( ">" );
    }

    /**
     * Ends all open elements and flushes; the writer may start a new document afterwards.
     * @throws IOException if writing fails
     */
    public void writeEndDocument() throws IOException {
        while( !elements.isEmpty() ) {
            writeEndElement();
        }
        closeStartTag();
        flush();
    }

    /**
     * Flushes the stream.
     * @throws IOException if writing fails
     */
    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Ends the document and closes the stream.
     * @throws IOException if writing fails
     */
    @Override
    public void close() throws IOException {
        writeEndDocument();
        out.close();
    }

    private void closeStartTag() throws IOException {
        if( startTagOpen ) {
            writeRaw( emptyElement ? "/>" : ">" );
            startTagOpen = false;
            emptyElement = false;
        }
    }

    private void writeRaw( String s ) throws IOException {
        out.write( s.getBytes( StandardCharsets.UTF_8 ) );
    }

    private void writeEscaped( String s, boolean attribute ) throws IOException {
        StringBuilder sb = new StringBuilder( s.length() + 16 );
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            switch( c ) {
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '"':
                    sb.append( attribute ? "&quot;" : "\"" );
                    break;
                case '\n':
                case '\r':
                case '\t':
                    if( attribute ) {
                        sb.append( "&#" ).append( (int)c ).append( ';' );
                    } else {
                        sb.append( c );
                    }
                    break;
                default:
                    if( c < 0x20 ) {
                        // control chars are not allowed in XML 1.0
                        sb.append( ' ' );
                    } else {
                        sb.append( c );
                    }
            }
        }
        writeRaw( sb.toString() );
    }
}
