package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * The element of some text surrounded with a border.
 */
@PublicApi
public class Text extends Element implements BorderProperties, HyperlinkProperties, ReferenceHolder, TextProperties
{

    /**
     * The paragraphs of this text element.
     */
    Paragraph[] paragraphs;

    /** true, if a paragraph of this text holds field parts */
    boolean mm;

    /**
     * The glyph orientation in the line breaking situation.
     */
    private int glyphOrientation = 0;

    /**
     * The angle (number of degrees) that the text should be rotated.
     * A negative value means the text should rotate counterclockwise.
     */
    private int textRotation;

    /**
     * The formula for the glyph orientation in the line breaking situation.
     */
    private FormulaField glyphOrientationFormula = null;

    /**
     * The formula for the angle (number of degrees) that the text should be rotated.
     */
    private FormulaField textRotationFormula = null;


    /**
     * Creates a new text element.
     * 
     * @param elements the renderer of the report.
     * @param section the section that owns this text element.
     */
    Text( RendererBase elements, Section section )
    {
        super( 35, elements, section );
    }

    /**
     * Adds a paragraph to this text element. Paragraphs can be thought of as
     * text fields within the text element. The paragraphs are rendered from top
     * to bottom in the order added with the first added one being the most upper
     * in the text element.
     * 
     * @return the added paragraph to the text element's end.
     */
    public Paragraph addParagraph()
    {
        // Appending means inserting at index getParagraphCount().
        return insertParagraph( getParagraphCount() );
    }

    /**
     * Inserts a new paragraph into this text element at the given index. The
     * element's paragraph count increases by one.
     * 
     * @param paragraphIndex index to insert the new paragraph at.
     * @return the added paragraph
     */
    public Paragraph insertParagraph( int paragraphIndex )
    {
        Paragraph paragraph = new Paragraph( this );
        paragraph.container = container;
        paragraph.parts = new AbstractFontElement[0];
        // With no paragraphs the index is ignored and the paragraph becomes the only one.
        if( paragraphs == null || paragraphs.length < 1 )
        {
            paragraphs = new Paragraph[1];
            paragraphs[0] = paragraph;
        }
        else
        {
            // Valid indexes are 0 to the count. Example with 3 paragraphs and index 1: old 0
            // stays, old 1 and 2 move to 2 and 3. An index out of range throws from arraycopy.
            Paragraph[] newParagraphs = new Paragraph[paragraphs.length + 1];
            System.arraycopy( paragraphs, 0, newParagraphs, 0, paragraphIndex );
            System.arraycopy( paragraphs, paragraphIndex, newParagraphs, paragraphIndex + 1, newParagraphs.length
                - paragraphIndex - 1 );
            newParagraphs[paragraphIndex] = paragraph;
            paragraphs = newParagraphs;
        }
        return paragraph;
    }

    /**
     * Gets a paragraph by index.
     * 
     * @param paragraphIndex the paragraph's index to return. Total paragraphs
     *            can be obtained by getParagraphCount().
     * @return a paragraph by index
     * @see #getParagraphCount()
     */
    public Paragraph getParagraph( int paragraphIndex )
    {
        return paragraphs[paragraphIndex];
    }

    /**
     * Gets the total number of paragraphs.
     * 
     * @return the total number of paragraphs.
     */
    public int getParagraphCount()
    {
        return paragraphs == null ? 0 : paragraphs.length;
    }

    /**
     * Removes a paragraph specified by the index.
     * 
     * @param paragraphIndex the index of the paragraph to remove.
     */
    public void removeParagraph( int paragraphIndex )
    {
        if( paragraphs == null || paragraphs.length <= 0 )
        {
            // An index out of range on a non-empty array throws from the array access below.
            throw new IndexOutOfBoundsException( "remove Paragraph with Index " + paragraphIndex + " from "
                + getParagraphCount() + "is impossible" );
        }
        // The removed paragraph releases its references before it is dropped.
        paragraphs[paragraphIndex].resetReferences();
        Paragraph[] retval = new Paragraph[paragraphs.length - 1];
        // Example with 3 paragraphs and index 1: paragraph 0 is copied, then paragraph 2 moves to
        // position 1.
        System.arraycopy( paragraphs, 0, retval, 0, paragraphIndex );
        System.arraycopy( paragraphs, paragraphIndex + 1, retval, paragraphIndex, retval.length - paragraphIndex );
        paragraphs = retval;
    }

    /**
     * Removes all paragraphs from this text element.
     */
    public void removeAllParagraphs()
    {
        // All references, paragraphs included, are released first. setReferences then restores
        // only the element's own references, since no paragraphs remain. The result is an empty
        // array, not null.
        resetReferences();
        paragraphs = new Paragraph[0];
        setReferences();
    }

    /**
     * Sets the given formula as the property formula matching its property id.
     */
    void setFormulaField( FormulaField field )
    {
        // The property ids 1110 and 1009 must match those passed in setGlyphOrientationFormula and
        // setTextRotationFormula.
        switch( field.propertyToken )
        {
            case 1110:
                setGlyphOrientationFormula( field );
                break;
            case 1009:
                setTextRotationFormula( field );
                break;
            default:
                super.setFormulaField( field );
        }
    }

    /**
     * @see com.inet.report.Element#setReferences()
     */
    public void setReferences()
    {
        super.setReferences();
        // now set the reference object in the paragraphs
        if( paragraphs != null && paragraphs.length > 0 )
        {
            for( int i = 0; i < paragraphs.length; i++ )
            {
                paragraphs[i].setReferences();
            }
        }
    }

    /**
     * @see com.inet.report.Element#resetReferences()
     */
    public void resetReferences()
    {
        super.resetReferences();
        // now reset the reference object in the paragraphs
        if( paragraphs != null && paragraphs.length > 0 )
        {
            for( int i = 0; i < paragraphs.length; i++ )
            {
                paragraphs[i].resetReferences();
            }
        }
    }

    //TextProperties

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGlyphOrientation()
    {
        return glyphOrientation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setGlyphOrientation( int glyphOrientation )
    {
        TextPropertiesHelper.checkGlyphOrientation( glyphOrientation );
        this.glyphOrientation = glyphOrientation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setGlyphOrientationFormula( FormulaField glyphOrientationFormula )
    {
        FormulaField.release( this.glyphOrientationFormula );
        this.glyphOrientationFormula = initPropertyFormula( glyphOrientationFormula, 1110, "glyph orientation" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getGlyphOrientationFormula()
    {
        return glyphOrientationFormula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTextRotation( int textRotation )
    {
        TextPropertiesHelper.checkTextRotation( textRotation );
        this.textRotation = textRotation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTextRotation()
    {
        return textRotation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getTextRotationFormula()
    {
        return textRotationFormula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTextRotationFormula( FormulaField textRotationFormula )
    {
        FormulaField.release( this.textRotationFormula );
        this.textRotationFormula = initPropertyFormula( textRotationFormula, 1009, "text rotation" );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setHorAlign( int jCType )
    {
        // Each paragraph stores the alignment. With no paragraphs nothing is kept, and getHorAlign
        // stays 0.
        if( paragraphs != null )
        {
            for( int i = 0; i < paragraphs.length; i++ )
            {
                paragraphs[i].setHorAlign( jCType );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHorAlign()
    {
        // Returns 0 when there are no paragraphs or when they differ. For example, alignments 2,
        // 2, 3 give 0.
        if( paragraphs == null || paragraphs.length == 0 )
        {
            return 0;
        }

        int alignment = paragraphs[0].getHorAlign();

        for( int i = 1; i < paragraphs.length; i++ )
        {
            if( paragraphs[i].getHorAlign() != alignment )
            {
                return 0;
            }
        }

        return alignment;
    }

    //PARSE

    /**
     * @see com.inet.report.Element#parseElement(XMLTag, java.lang.String, org.xml.sax.Attributes, Map)
     */
    public NodeParser parseElement( XMLTag currentTag, String uri, Attributes attributes, Map<String, Object> recoverMap )
            throws FatalParserException
    {
        if( currentTag != null )
        {
            switch( currentTag )
            {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    return super.parseElement( currentTag, uri, attributes, recoverMap );
                case TextProperties:
                    // Property formulas go to Element. All other text properties are read by TextPropertiesHelper.
                    if( uri.equals( XMLTag.PropertyFormula.name() ) )
                    {
                        return super.parseElement( currentTag, uri, attributes, recoverMap );
                    }
                    else
                    {
                        TextPropertiesHelper.parseAttribute( this, uri, attributes );
                    }
                    return null;
            }
        }
        // Outside the handled tag groups, only an Element tag is passed on.
        if( XMLTag.getValueOf( uri ) == XMLTag.Element )
        {
            return super.parseElement( currentTag, uri, attributes, recoverMap );
        }
        else
        {
            return null; // no parse required
        }
    }

    /**
     * @see com.inet.report.Element#parseText(java.lang.String, Map)
     */
    public void parseText( String content, Map<String, Object> recoverMap )
    {
    }

    /**
     * @see com.inet.report.Element#writeContent(java.io.PrintWriter, int)
     */
    @Override
    void writeContent( PrintWriter out, int indent )
    {
        String ident = BaseUtils.getIndent( indent );
        indent++;
        // The count attribute is the number of paragraphs, 0 when the array is null. The
        // paragraphs are written last, after all element properties.
        out.print( ident + "<Element" + ReportXmlWriter.attribute( "type", "Text" )
            + ReportXmlWriter.attribute( "count", paragraphs == null ? ReportXmlWriter.intToString( 0 ) : ReportXmlWriter.intToString( paragraphs.length ) ) + getPositionAndSizeXml() + ">\n" );
        writeCommonProperties( out, indent, Element.defaultProperties );

        writeBorderProperties( out, indent, Element.defaultProperties );

        writeHyperlinkProperties( out, indent );

        TextPropertiesHelper.writeProperties( this, out, indent );

        if( paragraphs != null )
        {
            for( int i = 0; i < paragraphs.length; i++ )
            {
                paragraphs[i].writeContent( out, indent );
            }
        }
        out.print( ident + "</Element>\n" );
    }

    /**
     * Normalizes all paragraphs of this text element.
     * 
     * @param writing passed on to each paragraph
     */
    void normalize( boolean writing )
    {
        // The count is read once, so the loop assumes normalize adds or removes no paragraphs.
        int cpCount = getParagraphCount();
        for( int f = 0; f < cpCount; f++ )
        {
            Paragraph p = getParagraph( f );

            p.normalize( writing );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Paragraph> getSubComponents()
    {
        // A fixed-size view backed by the array. Setting an entry writes through, while adding or
        // removing is unsupported.
        return Arrays.asList( paragraphs == null ? new Paragraph[0] : paragraphs );
    }

}
