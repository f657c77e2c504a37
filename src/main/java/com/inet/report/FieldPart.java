package com.inet.report;

import com.inet.annotations.PublicApi;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

/**
 * A field inside a paragraph of a Text element. It shows the formatted value of its field with its own font and
 * format, e.g. the customer name in "Dear {Customer.Name},". It is a possible element in a paragraph and cannot be
 * placed anywhere else.
 */
@PublicApi
public class FieldPart extends AbstractValueElement
{
    /**
     * The paragraph that contains this part.
     */
    Paragraph qR;

    /**
     * Create a new FieldPart.
     *
     * @param parent the parent paragraph
     * @param rep the renderer of this element
     */
    FieldPart( Paragraph parent, ReportRenderer rep )
    {
        super( FIELDPART, rep, null );
        // A part has no section of its own (null above), so it takes the container of its
        // paragraph.
        container = parent.container;
        qR = parent;
    }

    /**
     * A FieldPart has no sub components. Returns null.
     */
    @Override
    public List<? extends ReportComponent> getSubComponents()
    {
        // Null rather than an empty list, so callers that walk sub components must check for null.
        return null;
    }

    /**
     * Return the parent paragraph.
     *
     * @return paragraph
     */
    public Paragraph getParentParagraph()
    {
        return qR;
    }

    /**
     * Load the default format values of the part, e.g. after it was created while a report file is read.
     */
    void loadDefaultFormat()
    {
        ensureInitialized();
        if( field != null && field.type == Field.SPECIAL_FIELD )
        {
            // the defaults keep the places that setField chose for a special field
            setNDecimalPlaces( 0 );
        }
    }

    /**
     * Reads the reference to the field of the part; the other properties go to the value element.
     */
    @Override
    public NodeParser parseElement( XMLTag group, String tag, Attributes atts, Map<String, Object> parserMap ) throws FatalParserException
    {
        // Only the field reference is read here. Returning null means the tag has no child tags to
        // parse.
        if( XMLTag.getValueOf( tag ) == XMLTag.Reference )
        {
            Field ref = Fields.readFieldRef( atts, report );
            // A reference that cannot be resolved leaves the current field unchanged.
            if( ref != null )
            {
                setField( ref );
            }
            return null;
        }
        return super.parseElement( group, tag, atts, parserMap );
    }

    /**
     * Format a value with the format of this part, e.g. the value of a prompt that replaces this part.
     *
     * @param renderer the report
     * @param value the value
     * @return the formatted value
     */
    public String formatFieldValue( ReportRenderer<?> renderer, Object value )
    {
        return formatObject( renderer, value );
    }

    /**
     * Locate this part in the containing paragraph.
     *
     * @return index or -1 if not found
     */
    @Override
    public int indexOf()
    {
        // A part that is not in a paragraph, or a paragraph without a parts array, gives -1.
        if( qR == null || qR.parts == null )
        {
            return -1;
        }
        for( int i = 0; i < qR.parts.length; i++ )
        {
            // Compares by identity, so another part with equal content never matches.
            if( qR.parts[i] == this )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Serialize the part with its font, its format and the reference to its field.
     *
     * @param pw the writer to write to
     * @param indent the indent depth
     */
    @Override
    void writeContent( PrintWriter pw, int indent )
    {
        String indentStr = BaseUtils.getIndent( indent );
        int level = indent + 1;
        pw.print( indentStr + "<Element" + ReportXmlWriter.attribute( "type", getTypeAsString() ) + ">\n" );
        writeCommonProperties( pw, level, Element.defaultProperties );
        writeXml( pw, level );
        writeFormatProperties( pw, level );
        // Without a field no reference is written, so the part reads back with no field.
        if( getField() != null )
        {
            StringBuilder ref = new StringBuilder();
            // The reference is built in a buffer at the same depth as the other properties, then
            // printed inside the element.
            ReportXmlWriter.appendFieldReference( ref, level, getField(), "field" );
            pw.print( ref );
        }
        pw.print( indentStr + "</Element>\n" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHorAlign()
    {
        // Alignment belongs to the paragraph, as for the text parts.
        return qR.getHorAlign();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getHorAlignFormula()
    {
        return qR.getHorAlignFormula();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHorAlign( int horAlign )
    {
        // Sets the alignment of the whole paragraph, so every other part in it changes too. The
        // part must be in a paragraph.
        qR.setHorAlign( horAlign );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHorAlignFormula( FormulaField alignFormulaField )
    {
        qR.setHorAlignFormula( alignFormulaField );
    }
}
