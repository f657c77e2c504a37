package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * The base of lines and boxes. Such an element has a second corner (x2, y2) and can end in another section than the
 * one it starts in.
 */
@PublicApi
public abstract class AbstractLineElement extends Element implements LineProperties {

    private static final long serialVersionUID = 1L;

    /** x position of the second corner */
    private int x2;

    /** y position of the second corner, relative to the end section if there is one */
    private int y2;

    /** the section where the element ends, null if it ends in its own section */
    private Section endSection;

    /** the number of the end section read from the report file, -1 for none */
    int selectedIndex = -1;

    /** the width of the line in twips */
    int lineWidth = 20;

    /** the element is drawn to the bottom of its section */
    private boolean extendToBottomOfSectionWhenPrinting;

    /** set while rendering if the element was drawn already and must not be drawn again */
    transient boolean suppressed;

    /**
     * The attributes of the line properties in the report file.
     */
    public enum LineAttribute {
        /** a property that is not known */
        DefaultAttribute,
        /** the id of a grid line */
        Id,
        /** the line style */
        Style,
        /** the line width */
        LineWidth,
        /** the line color */
        Color,
        /** the number of the end section */
        EndSection,
        /** extend to the bottom of the section */
        ExtendToBottomOfSection
    }

    /**
     * Creates a line or box.
     * @param type the element type
     * @param renderer the renderer of the report
     * @param section the section where the element starts
     */
    AbstractLineElement( int type, RendererBase renderer, Section section ) {
        super( type, renderer, section );
    }

    /**
     * Returns the internal name of the element type.
     * @return the name
     */
    abstract String getTypeName();

    /**
     * {@inheritDoc}
     */
    @Override
    public int getX2() {
        return x2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setX2( int x2 ) {
        this.x2 = x2;
        // The width is the distance between the corners, so x2 left of x still gives a positive
        // width. For example, x 500 and x2 200 give width 300.
        width = Math.abs( x2 - x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getY2() {
        return y2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setY2( int y2 ) {
        this.y2 = y2;
        // For a multi section element, y2 is relative to the end section, so its difference to y
        // is no height. The height is left unchanged in that case.
        if( endSection == null || endSection == section ) {
            height = Math.abs( y2 - y );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Section getEndSection() {
        return endSection;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEndSection( Section endSection ) {
        // The height is not recomputed here. It reflects the last setY2 call, so call setY2 after
        // changing the end section.
        this.endSection = endSection;
    }

    /**
     * Returns whether the element ends in another section than it starts.
     * @return true for a multi section element
     */
    public boolean isMultiSectionElement() {
        // An end section equal to the start section counts as a single section element.
        return endSection != null && endSection != section;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isExtendToBottomOfSectionWhenPrinting() {
        return extendToBottomOfSectionWhenPrinting;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setExtendToBottomOfSectionWhenPrinting( boolean extendToBottomOfSection ) {
        this.extendToBottomOfSectionWhenPrinting = extendToBottomOfSection;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLineWidth() {
        return lineWidth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLineWidth( int width ) {
        if( width < 0 ) {
            // Zero is allowed; only negative widths are rejected.
            throw ValueExceptions.negativeValue( "width", width, null );
        }
        this.lineWidth = width;
    }

    /**
     * Returns the line style. A box draws all borders with this style, a horizontal line its top and bottom border,
     * a vertical line its left and right border.
     * @return the line style
     */
    @Override
    public int getLineStyle() {
        // A vertical non-box line keeps its style on the left border, every other element on the
        // top border.
        if( type != BOX && isVertical() ) {
            return leftLineStyle;
        }
        return topLineStyle;
    }

    /**
     * Sets the line style. A box draws all borders with this style, a horizontal line its top and bottom border, a
     * vertical line its left and right border.
     * @param style the line style
     */
    @Override
    public void setLineStyle( int style ) {
        // The unused sides are set to 0 so a line draws only the borders along its direction. The
        // result depends on the current corners and end section, so set those before the style.
        if( type == BOX ) {
            leftLineStyle = rightLineStyle = topLineStyle = bottomLineStyle = style;
        } else if( isVertical() ) {
            leftLineStyle = rightLineStyle = style;
            topLineStyle = bottomLineStyle = 0;
        } else {
            topLineStyle = bottomLineStyle = style;
            leftLineStyle = rightLineStyle = 0;
        }
    }

    /**
     * Returns whether this is a vertical line.
     * @return true if the line goes down
     */
    private boolean isVertical() {
        // A line of zero length inside one section (x2 == x and y2 == y) counts as horizontal, not
        // vertical.
        return x2 == x && ( y2 != y || isMultiSectionElement() );
    }

    /**
     * Writes the line properties that do not have their default value and the formulas of the border color and line
     * styles.
     * @param writer the output
     * @param indent the indent level
     */
    void writeLineProperties( PrintWriter writer, int indent ) {
        String indentString = BaseUtils.getIndent( indent );
        int level = indent + 1;
        StringBuilder b = new StringBuilder();
        // 20 must match the field initializer, because an omitted width is read back as that
        // default.
        if( lineWidth != 20 ) {
            ReportXmlWriter.appendValueElement( b, level, LineAttribute.LineWidth.name(), ReportXmlWriter.intToString( lineWidth ) );
        }
        // The style is always written, even when it is 0.
        ReportXmlWriter.appendValueElement( b, level, LineAttribute.Style.name(), ReportXmlWriter.intToString( getLineStyle() ) );
        if( foreColor != 0 ) {
            ReportXmlWriter.appendValueElement( b, level, LineAttribute.Color.name(), ReportXmlWriter.intToString( foreColor ) );
        }
        if( isMultiSectionElement() ) {
            // Only the id of the end section is written. Reading stores it in selectedIndex
            // without resolving the Section.
            ReportXmlWriter.appendValueElement( b, level, LineAttribute.EndSection.name(), ReportXmlWriter.intToString( endSection.getSectionId() ) );
        }
        if( extendToBottomOfSectionWhenPrinting ) {
            ReportXmlWriter.appendValueElement( b, level, LineAttribute.ExtendToBottomOfSection.name(), ReportXmlWriter.booleanToString( true ) );
        }
        if( foreColorFormula != null ) {
            foreColorFormula.appendPropertyXml( b, level, "border color" );
        }
        if( leftLineStyleFormula != null ) {
            leftLineStyleFormula.appendPropertyXml( b, level, "left border" );
        }
        if( rightLineStyleFormula != null ) {
            rightLineStyleFormula.appendPropertyXml( b, level, "right border" );
        }
        if( topLineStyleFormula != null ) {
            topLineStyleFormula.appendPropertyXml( b, level, "top border" );
        }
        if( bottomLineStyleFormula != null ) {
            bottomLineStyleFormula.appendPropertyXml( b, level, "bottom border" );
        }
        // The LineProperties group is always written, since it always contains at least the style.
        writer.print( indentString + "<" + XMLTag.LineProperties.name() + ">\n" );
        writer.print( b );
        writer.print( indentString + "</" + XMLTag.LineProperties.name() + ">\n" );
    }

    /**
     * Reads the line properties. The other groups go to the element.
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( XMLTag group, String tag, Attributes atts, Map<String, Object> parserMap ) throws FatalParserException {
        // Every other group is handed to the element parser.
        if( group != XMLTag.LineProperties ) {
            return super.parseElement( group, tag, atts, parserMap );
        }
        String value = atts.getValue( "value" );
        // Tags without a value attribute are not line properties and go to the element parser.
        if( value == null ) {
            return super.parseElement( group, tag, atts, parserMap );
        }
        LineAttribute attribute;
        try {
            // Unknown tag names map to DefaultAttribute and are logged instead of failing the
            // parse.
            attribute = LineAttribute.valueOf( tag );
        } catch( IllegalArgumentException e ) {
            attribute = LineAttribute.DefaultAttribute;
        }
        switch( attribute ) {
            case LineWidth:
                // parseInt throws NumberFormatException for a value that is not an integer. The
                // same applies to the other integer cases.
                lineWidth = Integer.parseInt( value );
                break;
            case Style:
                setLineStyle( Integer.parseInt( value ) );
                break;
            case Color:
                foreColor = Integer.parseInt( value );
                break;
            case EndSection:
                selectedIndex = Integer.parseInt( value );
                break;
            case ExtendToBottomOfSection:
                extendToBottomOfSectionWhenPrinting = Boolean.parseBoolean( value );
                break;
            default:
                BaseUtils.warning( "Unknown line property " + tag + " of " + paramString() );
        }
        // null means this tag has no child parser.
        return null;
    }
}
