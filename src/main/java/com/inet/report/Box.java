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
 * A Box represents a rectangular with round corners
 *
 */
@PublicApi
public class Box extends AbstractLineElement implements BoxProperties, HyperlinkProperties { // NO_UCD (use default)

    /*
     * Static default Properties for void components, only changed members are
     * included here.
     */
    static final com.inet.report.list.PropertyMap defaults = new com.inet.report.list.PropertyMap();

    static {
        // Default values used when deciding which properties to write. Only properties that differ
        // from these defaults are written to XML.
        defaults.put( 1070, new Integer( 1 ) );
        defaults.put( 1069, new Integer( 1 ) );
        defaults.put( 1071, new Integer( 1 ) );
        defaults.put( 1072, new Integer( 1 ) );
        defaults.put( 1073, new Integer( -1 ) );
    }

    /**
     * Creates a new Box instance.
     *
     * @param report The report this element belongs to.
     * @param parent The section this element is located on.
     */
    Box( ReportRenderer report, Section parent )
    {
        super( 38, report, parent );
        // -1 matches the default stored under 1073, so a new box writes no background color
        // element; the single line matches the border defaults 1069 to 1072.
        setBackColor( -1 );
        setLineStyle( 1 );
    }

    /** {@inheritDoc} */
    @Override
    String getTypeName() {
    	return "box";
    }

    /**
     * returns the height of the ellipse that is used to draw the corners.
     *
     * @return Height of the Ellipse
     */
    @Override
    public int getCornerEllipseHeight() {
        // The corner ellipse height is stored in sizeMin.
        return sizeMin;
    }

    /**
     * Sets the height of the ellipse that is used to draw the corners.
     * This must not be negative.
     *
     * @param newValue Height of the Ellipse
     */
    @Override
    public void setCornerEllipseHeight( int newValue ) {
        if( newValue < 0 ) {
            throw ValueExceptions.createIllegalValueException( "newValue", newValue, null );
        }
        this.sizeMin = newValue;
    }

    /**
     * returns the width of the ellipse that is used to draw the corners.
     *
     * @return Width of the Ellipse
     */
    @Override
    public int getCornerEllipseWidth() {
        // The corner ellipse width is stored in sizeMax.
        return sizeMax;
    }

    /**
     * Sets the Width of the ellipse that is used to draw the corners.
     * This must not be negative.
     *
     * @param newValue Width of the Ellipse
     */
    @Override
    public void setCornerEllipseWidth( int newValue ) {
        if( newValue < 0 ) {
            throw ValueExceptions.createIllegalValueException( "newValue", newValue, null );
        }
        this.sizeMax = newValue;
    }

    /**
     * Gets whether the right sight of the border line is removed when a line
     * break or a page break is done while drawing.
     *
     * @return <CODE>true</CODE>, if border line beginnings and endings are
     * marked for closing of the left and right sight of line break.
     */
    @Override
    public boolean isCloseBorderOnPageBreak() {
        return getCloseBorderOnPageBreak();
    }

    /**
     * Sets whether the right sight of the border line is removed when a line
     * break is done, because of page break or field with A auto size .
     *
     * @param newValue <CODE>true</CODE>, if border line beginnings and endings
     * are marked for closing of a the border line on line break.
     */
    @Override
    public void setCloseBorderOnPageBreak( boolean newValue ) {
        closeBorderOnPageBreak = newValue;
    }

    /**
     * Write the properties to given writer.
     *
     * @param pw The stream to write.
     * @param level The indention level of the boolean property.
     */
    private final void writeBoxProperties(PrintWriter pw, int level) {
        String indent = BaseUtils.getIndent(level);
        level++;
        StringBuilder contents = new StringBuilder();
        if( !defaults.isDefaultBoolean( 1076, dropShadow ) ) {
            ReportXmlWriter.appendValueElement(contents, level, BoxAttribute.DropShadow.name(), ReportXmlWriter.booleanToString(dropShadow));
        }
        if( !defaults.isDefaultInt( 1073, getBackColor() ) ) {
            ReportXmlWriter.appendValueElement(contents, level, BoxAttribute.BackgroundColor.name(), ReportXmlWriter.intToString(getBackColor()));
        }
        if( !defaults.isDefaultBoolean( 1007, closeBorderOnPageBreak ) ) {
            ReportXmlWriter.appendValueElement(contents, level, BoxAttribute.CloseBorderOnPageBreak.name(), ReportXmlWriter.booleanToString(closeBorderOnPageBreak));
        }
        // sizeMin is written as CornerEllipse, which sets both sizes on reading; a width that
        // differs from the height follows it as CornerEllipseWidth.
        if( !defaults.isDefaultInt(  1103 , sizeMin  ) ) {
            ReportXmlWriter.appendValueElement(contents, level, BoxAttribute.CornerEllipse.name(), ReportXmlWriter.intToString(sizeMin));
        }
        if( sizeMax != sizeMin ) {
            ReportXmlWriter.appendValueElement(contents, level, BoxAttribute.CornerEllipseWidth.name(), ReportXmlWriter.intToString(sizeMax));
        }

        if( backColorFormula != null ) {
            backColorFormula.appendXml( contents, level, "background color" );
        }
        if( dropShadowFormula != null ) {
            dropShadowFormula.appendXml( contents, level, "drop shadow" );
        }
        pw.print( indent + "<" + XMLTag.BoxProperties.name() + ">\n" );
        pw.print( contents );
        // The line properties are nested one level deeper than the box's own values, inside the
        // BoxProperties element.
        writeLineProperties( pw, level + 1 );
        pw.print( indent + "</" + XMLTag.BoxProperties.name() + ">\n" );
    }

    /**
     * Write the defined properties and subproperties to a rpt-File.
     *
     * @param pw The stream to write.
     * @param level The indention level of the properties.
     */
    @Override
    final void writeContent(PrintWriter pw, int level) {

        String indent = BaseUtils.getIndent(level);
        level++;

        String xCoordinates = ReportXmlWriter.attribute("x2_position", ReportXmlWriter.intToString(getX2()))
        		+ ReportXmlWriter.attribute("y2_position", ReportXmlWriter.intToString(getY2()));
        pw.print(indent + "<" + XMLTag.Element.name() + ReportXmlWriter.attribute("type", getTypeAsString()) + xCoordinates + getPositionAndSizeXml() + ">\n");
        writeCommonProperties( pw, level,  Element.defaultProperties );
        writeHyperlinkProperties( pw, level );
        writeBoxProperties( pw, level );
        pw.print( indent + "</" + XMLTag.Element.name() + ">\n" );
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.parser.NodeParserFactory#parseElement(com.inet.report.parser.XMLTag,
     *      java.lang.String, org.xml.sax.Attributes,
     *      java.util.Map)
     */
    @Override
    public NodeParser parseElement( XMLTag group, String tag, Attributes atts,
            Map<String, Object> parserMap ) throws FatalParserException {
        // common, border, hyperlink and line properties are parsed by the parent
        if( group != null ) {
            switch( group ) {
            case CommonProperties:
            case BorderProperties:
            case HyperlinkProperties:
            case LineProperties:
                return super.parseElement( group, tag, atts, parserMap );
            case BoxProperties:
                // A formula inside BoxProperties is handled by the parent. Other tags fall through
                // to the plain value handling below.
                if( XMLTag.getValueOf( tag ).equals( XMLTag.PropertyFormula ) ) {
                    // FormulaProperty in BoxProperties, in Parent parsen
                    return super.parseElement( group, tag, atts, parserMap );
                }
            default:
            }
        }
        // BoxProperties
        if( group != null ) {
            String vStr = atts.getValue( "value" );
            // A box property without a value attribute is ignored and nothing is set.
            if( vStr == null ) {
                // BoxProperties need a value attribute
                return null;
            }
            switch( group ) {
            case BoxProperties:
                try {
                    // Numbers that cannot be parsed are ignored, and the property keeps its
                    // previous value.
                    applyProperty( tag, vStr );
                } catch( Exception ex ) {
                    // error on setting property
                }
                break;
            default:
            }
        }
        return null;
    }

    /**
     * The attributes of a box.
     *
     */
    public enum BoxAttribute {
        DefaultAttribute,
        BackgroundColor,
        DropShadow,
        CloseBorderOnPageBreak,
        CornerEllipse,
        CornerEllipseWidth
    }

    /**
     * @param name The Boxpropery name
     * @param value The Property value
     */
    private void applyProperty(String name, String value) {
        final BoxAttribute boxAttribute;
        try {
            // Unknown names, including DefaultAttribute, make no change.
            boxAttribute = BoxAttribute.valueOf(name);
        } catch (IllegalArgumentException ex) {
            //no know property found
            return;
        }

        switch (boxAttribute) {
        case BackgroundColor:
            setBackColor(Integer.parseInt(value));
            break;
        case DropShadow:
            dropShadow = Boolean.valueOf(value);
            break;
        case CloseBorderOnPageBreak:
            closeBorderOnPageBreak = Boolean.valueOf(value);
            break;
        case CornerEllipse:
            // A single CornerEllipse value sets both the height and the width of the corners.
            sizeMin = sizeMax = Integer.parseInt(value);
            break;
        case CornerEllipseWidth:
            sizeMax = Integer.parseInt(value);
            break;
        default:
            break;

        }
    }

    @Override
    public List<? extends ReportComponent> getSubComponents() {
        return null;
    }

}
