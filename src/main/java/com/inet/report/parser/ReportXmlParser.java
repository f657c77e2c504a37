package com.inet.report.parser;

import com.inet.annotations.InternalApi;
import com.inet.report.ReportException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a report file (XML) and hands its elements to the parts of the report. Each XML element is given to the
 * {@link NodeParser} of its parent element with {@link NodeParser#parseElement}; the parser that this call returns
 * receives the nested elements, text and end tag. If the call returns null, the nested elements go to the same
 * parser, with the tag of the element as parent tag, so that a part can read groups of properties itself. A parser
 * that is a DOM parser gets the whole element as DOM.
 */
@InternalApi
public class ReportXmlParser {

    /** the objects that the parsers share while reading one report, for example the reader of the report file */
    private final Map<String, Object> parserMap = new HashMap<>();

    /**
     * Creates a parser.
     */
    private ReportXmlParser() {
    }

    /**
     * Creates a parser for one report file.
     * @return a new parser
     */
    @Nonnull
    public static ReportXmlParser create() {
        // Every call gives a new parser with an empty map, so shared state never leaks from one
        // report to the next.
        return new ReportXmlParser();
    }

    /**
     * Creates a parser for one report file.
     * @return a new parser
     */
    @Nonnull
    public static ReportXmlParser getInstance() {
        return new ReportXmlParser();
    }

    /**
     * Returns the objects that the parsers share while reading.
     * @return the modifiable map
     */
    @Nonnull
    public Map<String, Object> getParserMap() {
        // The same map object on every call; parsers keep state in it from one element to the
        // next.
        return parserMap;
    }

    /**
     * Returns the objects that the parsers share while reading, the same map as {@link #getParserMap()}.
     * @return the modifiable map
     */
    @Nonnull
    public Map<String, Object> getContext() {
        return parserMap;
    }

    /**
     * Reads a report file.
     * @param root the parser that receives the root element of the file
     * @param rootTag the tag that is passed as parent tag of the root element
     * @param content the XML of the report file
     * @throws ReportException if the file can not be read or a part rejects its content
     */
    public void parse( @Nonnull NodeParser root, XMLTag rootTag, byte[] content ) throws ReportException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware( false );
            // Any file with a DOCTYPE fails here and is reported as an invalid report file.
            factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
            SAXParser saxParser = factory.newSAXParser();
            // A new handler per call, so the element stack always starts with only the root level.
            saxParser.parse( new ByteArrayInputStream( content ), new Handler( root, rootTag ) );
        } catch( SAXException e ) {
            // A FatalParserException thrown by a part reaches this point wrapped in a
            // SAXException; it is unwrapped so the caller gets the part's own exception.
            Exception cause = e.getException();
            if( cause instanceof ReportException ) {
                throw (ReportException)cause;
            }
            // Other SAX errors, for example XML that is not well formed, become one
            // FatalParserException with the parser message.
            throw new FatalParserException( null, null, "Invalid report file: " + e.getMessage(), 0 );
        } catch( IOException | ParserConfigurationException e ) {
            ReportException ex = new FatalParserException( null, null, "Report file can not be read: " + e.getMessage(), 0 );
            ex.initCause( e );
            throw ex;
        }
    }

    /**
     * The state of one open XML element.
     */
    private static class Level {

        /** the parser that receives the nested elements */
        private final NodeParser parser;

        /** the tag of the element */
        private final XMLTag tag;

        /** the local name of the element */
        private final String name;

        /** true, if the parser was started at this element, so it gets the end tag */
        private final boolean started;

        /** true, once a nested element started; whitespace between nested elements is indentation */
        private boolean hasChild;

        /** whitespace read in this element that is content if no nested element follows */
        private final StringBuilder space = new StringBuilder();

        /** true for a TextData element whose content is base64 encoded; its content is collected in space */
        private boolean base64;

        /**
         * Creates the state of an element.
         * @param parser the parser of the nested elements
         * @param tag the tag
         * @param name the local name
         * @param started true, if the parser was started at this element
         */
        Level( NodeParser parser, XMLTag tag, String name, boolean started ) {
            this.parser = parser;
            this.tag = tag;
            this.name = name;
            this.started = started;
        }
    }

    /**
     * Dispatches the SAX events to the node parsers.
     */
    private class Handler extends DefaultHandler {

        private final Deque<Level> stack = new ArrayDeque<>();

        /** the DOM parser that collects a subtree, null if none */
        private NodeParser domParser;

        /** the document of the collected subtree */
        private Document domDocument;

        /** the current node of the collected subtree */
        private Node domNode;

        /** the depth inside the collected subtree */
        private int domDepth;

        /**
         * Creates the handler.
         * @param root the parser of the root element
         * @param rootTag the parent tag of the root element
         */
        Handler( NodeParser root, XMLTag rootTag ) {
            // The bottom level is never popped: the end of the root element pops only its own
            // level, so stack.peek() in endElement always finds a level. rootTag can be null, then
            // the name is null.
            stack.push( new Level( root, rootTag, rootTag == null ? null : rootTag.name(), false ) );
        }

        @Override
        public void startElement( String uri, String localName, String qName, Attributes atts ) throws SAXException {
            String name = localName( localName, qName );
            // Inside a DOM subtree every element only goes into the DOM; domDepth counts the
            // nesting so endElement knows when the subtree root closes.
            if( domParser != null ) {
                Element element = domDocument.createElement( name );
                for( int i = 0; i < atts.getLength(); i++ ) {
                    element.setAttribute( localName( atts.getLocalName( i ), atts.getQName( i ) ), atts.getValue( i ) );
                }
                domNode.appendChild( element );
                domNode = element;
                domDepth++;
                return;
            }
            Level current = stack.peek();
            // A nested element turns any held whitespace into indentation, so it is dropped.
            current.hasChild = true;
            current.space.setLength( 0 );
            XMLTag tag = XMLTag.getValueOf( name );
            // TextData gets no parseElement call; its text goes to the parser of the enclosing
            // element, and it gets no end tag call either.
            if( tag == XMLTag.TextData ) {
                // the content of the enclosing element, written in its own tag
                Level text = new Level( current.parser, tag, name, false );
                // Only the exact attribute value "true" turns on base64.
                text.base64 = "true".equals( atts.getValue( "base64" ) );
                stack.push( text );
                return;
            }
            NodeParser child;
            try {
                child = current.parser.parseElement( current.tag, name, atts, parserMap );
            } catch( FatalParserException e ) {
                throw new SAXException( e );
            }
            // A parser that returns itself is handled as a normal level even if it is a DOM
            // parser; only a new DOM parser collects a subtree.
            if( child != null && child != current.parser && child.isDOMParser() ) {
                startDom( child, name, atts );
                return;
            }
            if( child != null ) {
                // started is true only for a new parser, which then gets the end tag with the
                // element's own tag. A parser that returned itself gets the end tag through the
                // enclosing level, with the enclosing tag as parent.
                stack.push( new Level( child, tag, name, child != current.parser ) );
            } else {
                // With null the nested elements go to the same parser, but with this element's tag
                // as parent tag.
                stack.push( new Level( current.parser, tag, name, false ) );
            }
        }

        /**
         * Starts to collect the subtree of a DOM parser.
         * @param parser the DOM parser
         * @param name the name of the element
         * @param atts the attributes of the element
         * @throws SAXException if no DOM can be created
         */
        private void startDom( NodeParser parser, String name, Attributes atts ) throws SAXException {
            try {
                // A new Document for each subtree, so nodes of an earlier subtree never appear in
                // the next one.
                domDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            } catch( ParserConfigurationException e ) {
                throw new SAXException( e );
            }
            Element element = domDocument.createElement( name );
            for( int i = 0; i < atts.getLength(); i++ ) {
                element.setAttribute( localName( atts.getLocalName( i ), atts.getQName( i ) ), atts.getValue( i ) );
            }
            domDocument.appendChild( element );
            domParser = parser;
            domNode = element;
            // Depth 0 means the subtree root itself is the open element.
            domDepth = 0;
        }

        @Override
        public void endElement( String uri, String localName, String qName ) throws SAXException {
            String name = localName( localName, qName );
            if( domParser != null ) {
                // A nested end tag inside the subtree only moves one node up.
                if( domDepth > 0 ) {
                    domDepth--;
                    domNode = domNode.getParentNode();
                    return;
                }
                // Cleared before parseDOM, so later events are handled normally again. No Level
                // was pushed for the subtree, so the stack is unchanged and the DOM parser gets no
                // parseEndElement.
                NodeParser parser = domParser;
                domParser = null;
                try {
                    parser.parseDOM( domDocument.getDocumentElement(), parserMap );
                } catch( FatalParserException e ) {
                    throw new SAXException( e );
                }
                return;
            }
            Level level = stack.pop();
            if( level.base64 ) {
                // The MIME decoder skips line breaks in the content; the bytes are read as UTF-8,
                // so "SGk=" becomes "Hi".
                level.parser.parseText( new String( Base64.getMimeDecoder().decode( level.space.toString() ), StandardCharsets.UTF_8 ), parserMap );
                return;
            }
            // Only whitespace is left here: trailing whitespace, or the whole content of an
            // element without nested elements, such as " " in a text part.
            if( level.space.length() > 0 ) {
                level.parser.parseText( level.space.toString(), parserMap );
            }
            if( level.tag == XMLTag.TextData ) {
                return;
            }
            try {
                // After the pop, peek() is the enclosing level.
                if( level.started ) {
                    level.parser.parseEndElement( level.tag, name, parserMap );
                } else {
                    stack.peek().parser.parseEndElement( stack.peek().tag, name, parserMap );
                }
            } catch( FatalParserException e ) {
                throw new SAXException( e );
            }
        }

        @Override
        public void characters( char[] ch, int start, int length ) throws SAXException {
            String text = new String( ch, start, length );
            if( domParser != null ) {
                domNode.appendChild( domDocument.createTextNode( text ) );
                return;
            }
            Level level = stack.peek();
            // Base64 content is collected in full and decoded only at the end tag.
            if( level.base64 ) {
                level.space.append( text );
                return;
            }
            // SAX can deliver text in several chunks, so a whitespace chunk is held back until it
            // is clear whether more text follows.
            if( text.trim().isEmpty() ) {
                // content only if the element holds no nested element, e.g. a text part " "
                if( !level.hasChild ) {
                    level.space.append( text );
                }
                return;
            }
            if( level.space.length() > 0 ) {
                // Held whitespace sits between text chunks: "a", " ", "b" is passed on as "a" and
                // then " b".
                text = level.space + text;
                level.space.setLength( 0 );
            }
            level.parser.parseText( text, parserMap );
        }

        /**
         * Returns the local name of an element without a namespace prefix.
         * @param localName the local name from the parser, can be empty
         * @param qName the qualified name
         * @return the local name
         */
        private String localName( String localName, String qName ) {
            // Without namespace awareness SAX gives an empty local name, so the qualified name is
            // used.
            String name = localName == null || localName.isEmpty() ? qName : localName;
            int idx = name.indexOf( ':' );
            // The prefix is dropped: "r:Report" becomes "Report".
            return idx >= 0 ? name.substring( idx + 1 ) : name;
        }
    }
}
