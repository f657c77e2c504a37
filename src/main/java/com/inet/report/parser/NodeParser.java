package com.inet.report.parser;

import com.inet.annotations.PublicApi;

import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Receives the parse events of one element level. parseElement returns the parser that receives
 * the events nested inside the new element. The same options map is handed to every call.
 */
@PublicApi
public interface NodeParser
{

    /**
     * Parses a tag started one level into this node.
     *
     * @param tag The SAX-Parser event.
     * @param qName name of the tag.
     * @param atts attributes of the tag.
     * @param options Model options
     * @return The own parser
     * @throws FatalParserException
     */
    NodeParser parseElement( XMLTag tag, String qName, Attributes atts, Map<String, Object> options ) throws FatalParserException;

    /**
     * Parses a text
     *
     * @param text the text
     * @param options Model options
     */
    void parseText( String text, Map<String, Object> options );

    /**
     * Parses an end tag at this level.
     *
     * @param tag The SAX-Parser event.
     * @param qName name of the tag.
     * @param options Model options
     * @throws FatalParserException
     */
    void parseEndElement( XMLTag tag, String qName, Map<String, Object> options ) throws FatalParserException;

    /**
     * If true the DOM-Start-Node is parsed then.
     */
    boolean isDOMParser();

    /**
     * Parse the DOM-Node.
     *
     * @param ele The DOM-Element.
     * @param options Model options
     * @throws FatalParserException
     */
    void parseDOM( Node ele, Map<String, Object> options ) throws FatalParserException;
}
