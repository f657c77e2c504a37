package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * An element that sorts the report by its field when the viewer clicks on it.
 */
@PublicApi
public class InteractiveSorting extends Element implements BorderProperties, HyperlinkProperties {

    /**
     * Only the format version of the serialized form; the field of the element is held by the base
     * class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates an interactive sorting element.
     * @param renderer the renderer of the report
     * @param section the section of the element
     */
    InteractiveSorting( RendererBase renderer, Section section ) {
        super( INTERACTIVE_SORTING, renderer, section );
    }

    /**
     * An interactive sorting element has no sub components.
     * @return null
     */
    @Override
    public List<? extends ReportComponent> getSubComponents() {
        return null;
    }

    @Override
    void writeContent( PrintWriter writer, int indent ) {
        String tab = BaseUtils.getIndent( indent );
        int level = indent + 1;
        writer.print( tab + "<" + XMLTag.Element.name() + ReportXmlWriter.attribute( "type", getTypeAsString() ) + getPositionAndSizeXml() + ">\n" );
        writeCommonProperties( writer, level, Element.defaultProperties );
        writeBorderProperties( writer, level, Element.defaultProperties );
        writeHyperlinkProperties( writer, level );
        // Without a field no Reference tag is written, and reading such a file leaves the field
        // unset.
        if( field != null ) {
            StringBuilder b = new StringBuilder();
            ReportXmlWriter.appendFieldReference( b, level, field, "field" );
            writer.print( b );
        }
        writer.print( tab + "</" + XMLTag.Element.name() + ">\n" );
    }

    @Override
    public NodeParser parseElement( XMLTag group, String tag, Attributes atts, Map<String, Object> parserMap ) throws FatalParserException {
        // A Reference tag only sets the field. A reference that can not be resolved is ignored,
        // and null is returned because the tag has no child tags.
        if( XMLTag.getValueOf( tag ) == XMLTag.Reference ) {
            Field ref = Fields.readFieldRef( atts, report );
            if( ref != null ) {
                setField( ref );
            }
            return null;
        }
        return super.parseElement( group, tag, atts, parserMap );
    }
}
