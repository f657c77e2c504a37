package com.inet.report;

import com.inet.report.parser.FatalParserException;

import java.util.HashMap;

import javax.annotation.Nullable;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes and reads the property formulas of the parts of a chart.
 */
public class ChartPropertyFormulas {

    /**
     * Appends a property formula of a chart part as XML.
     * @param sb the output
     * @param indent the indent level
     * @param formula the formula, nothing is written for null
     * @param name the name of the property
     */
    public static void appendPropertyFormula( StringBuilder sb, int indent, @Nullable FormulaField formula, String name ) {
        if( formula != null ) {
            formula.appendPropertyXml( sb, indent, name );
        }
    }

    /**
     * Reads the property formula with the given name from the child nodes of a chart part.
     * @param nodes the child nodes
     * @param chart the chart
     * @param name the name of the property
     * @return the formula or null if the nodes have no formula for the property
     */
    @Nullable
    public static FormulaField readPropertyFormula( NodeList nodes, Chart2 chart, String name ) {
        for( int n = 0; n < nodes.getLength(); n++ ) {
            Node node = nodes.item( n );
            // Only direct children are searched, and the first PropertyFormula with a matching
            // propertyType wins.
            if( node instanceof Element && "PropertyFormula".equals( node.getNodeName() )
                && name.equals( ( (Element)node ).getAttribute( "propertyType" ) ) ) {
                return readFormula( (Element)node, chart, name );
            }
        }
        return null;
    }

    /**
     * Creates a formula from a PropertyFormula element.
     * @param element the element
     * @param chart the chart
     * @param name the name of the property
     * @return the formula
     */
    private static FormulaField readFormula( Element element, Chart2 chart, String name ) {
        FormulaField formula = new FormulaField( chart.report );
        ReportComponent.preparePropertyFormula( formula, PropertyConstants.toToken( name ), name, chart );
        // The text is cleared before parsing, so only the element's own text ends up in the
        // formula.
        formula.setFormulaText( "" );
        HashMap<String, Object> context = new HashMap<>();
        NodeList children = element.getChildNodes();
        StringBuilder text = new StringBuilder();
        try {
            for( int i = 0; i < children.getLength(); i++ ) {
                Node child = children.item( i );
                if( child instanceof Element ) {
                    AttributesImpl atts = new AttributesImpl();
                    NamedNodeMap map = child.getAttributes();
                    for( int a = 0; a < map.getLength(); a++ ) {
                        Node att = map.item( a );
                        // DOM attributes are converted to SAX attributes without a namespace,
                        // because the formula's parser takes SAX-style callbacks.
                        atts.addAttribute( "", att.getNodeName(), att.getNodeName(), "CDATA", att.getNodeValue() );
                    }
                    formula.parseElement( null, child.getNodeName(), atts, context );
                } else if( child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE ) {
                    // DOM may split text across several text and CDATA nodes, so the pieces are
                    // joined.
                    text.append( child.getNodeValue() );
                }
            }
            // Text that is only whitespace is not passed to the parser.
            if( text.toString().trim().length() > 0 ) {
                formula.parseText( text.toString(), context );
            }
            // The end element comes last, as in SAX parsing, to complete the formula.
            formula.parseEndElement( null, element.getNodeName(), context );
        } catch( FatalParserException e ) {
            // A parse failure is logged and the formula is still returned, possibly incomplete.
            BaseUtils.error( e );
        }
        return formula;
    }
}
