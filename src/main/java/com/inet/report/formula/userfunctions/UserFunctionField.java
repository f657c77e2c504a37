package com.inet.report.formula.userfunctions;

import com.inet.report.FormulaField;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * A user function read from the XML of a report: the tags Name, Description and BasicSyntax and the formula as text.
 */
public class UserFunctionField extends UserFunction implements NodeParser {

    private final StringBuilder text = new StringBuilder();

    /**
     * Creates a user function for the report.
     *
     * @param functions the user functions of the report
     */
    public UserFunctionField( UserFunctions functions ) {
        // The name stays null until a Name tag is read. The functions argument is not used here.
        super( null, FormulaField.SYNTAX_CRYSTAL );
    }

    @Override
    public NodeParser parseElement( XMLTag tag, String qName, Attributes atts, Map<String, Object> options ) throws FatalParserException {
        String value = atts.getValue( "value" );
        try {
            // valueOf is case sensitive, so the XML tag must match the enum constant exactly.
            switch( UserFunctionXml.Tag.valueOf( qName ) ) {
                case Name:
                    setName( value );
                    break;
                case Description:
                    setDescription( value );
                    break;
                case BasicSyntax:
                    // A BasicSyntax tag without a value falls back to the Crystal syntax.
                    setSyntax( value != null ? Integer.parseInt( value.trim() ) : FormulaField.SYNTAX_CRYSTAL );
                    break;
                default:
            }
        } catch( IllegalArgumentException e ) {
            throw new FatalParserException( qName, atts, "Unknown tag for a user function: " + qName, 1032 );
        }
        // Null means no child parser is used for nested elements.
        return null;
    }

    @Override
    public void parseText( String content, Map<String, Object> options ) {
        // SAX can deliver one text in several chunks, so they are collected until an end tag
        // arrives.
        text.append( content );
    }

    @Override
    public void parseEndElement( XMLTag tag, String qName, Map<String, Object> options ) {
        // The builder is never cleared, so each end tag sets the whole text gathered so far and
        // resets the parsed tree again.
        if( text.length() > 0 ) {
            setFormula( text.toString().trim() );
        }
    }

    @Override
    public boolean isDOMParser() {
        return false;
    }

    @Override
    public void parseDOM( Node ele, Map<String, Object> options ) {
        // this parser works with the SAX events
    }
}
