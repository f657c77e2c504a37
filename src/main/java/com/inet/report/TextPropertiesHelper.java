package com.inet.report;

import com.inet.report.parser.NodeParser;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

/**
 * Helper methods with common code to evaluate the text properties.
 * Should be use only by the text property classes.
 */
public final class TextPropertiesHelper extends FormatPropertyEvaluator
{

    /**
     * AttributeName of a textproperty element.
     */
    public enum AttributeName
    {
        /**
         * default attribute, mostly an invalid attribute
         */
        DefaultAttribute,
        /**
         * GlyphOrientation attribute
         */
        GlyphOrientation,
        /**
         * TextRotation attribute
         */
        TextRotation,
    }

    /**
     * Validate a GlyphOrientation value.
     * 
     * @param glyphOrientation the GlyphOrientation value
     * @throws IllegalArgumentException if the given GlyphOrientation isn't valid
     * @see TextProperties#setGlyphOrientation(int)
     */
    static void checkGlyphOrientation( int glyphOrientation ) throws IllegalArgumentException
    {
        // Only codes 0 to 4 are valid; they match the none/right/left/down/up names used by
        // writeProperties and parseOrientation.
        switch( glyphOrientation )
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                break;
            default:
                throw ValueExceptions.invalidValue( "GlyphOrientation", glyphOrientation, null );
        }
    }

    /**
     * Validate a TextRotation value.
     * @param textRotation the TextRotation value
     * @throws IllegalArgumentException if the given TextRotation isn't valid
     * @see TextProperties#setTextRotation(int)
     */
    static void checkTextRotation( int textRotation ) throws IllegalArgumentException
    {
        // Only right-angle rotations are accepted; values like 45 or 360 are rejected.
        switch( textRotation )
        {
            case 0:
            case 90:
            case 180:
            case 270:
                break;
            default:
                throw ValueExceptions.invalidValue( "TextRotation", textRotation, null );
        }
    }

    /**
     * Evaluates the given TextProperties to a GlyphOrientation.
     * 
     * @param textProps the TextProperties with the GlyphOrientation property.
     * @return the evaluated glyph orientation
     */
    public static int evalGlyphOrientation( TextProperties textProps )
    {
        // The property formula is evaluated with the element's field; the fixed value is passed
        // along as the fallback.
        return evalIntegerProperty( textProps.getGlyphOrientationFormula(), textProps.getGlyphOrientation(),
                                    ( (Element)textProps ).getField() );
    }

    /**
     * Evaluates the given TextProperties to a TextRotation.
     * 
     * @param textProps the TextProperties with the TextRotation property.
     * @return the evaluated text rotation
     */
    public static int evalTextRotation( TextProperties textProps )
    {
        return evalIntegerProperty( textProps.getTextRotationFormula(), textProps.getTextRotation(),
                                    ( (Element)textProps ).getField() );
    }

    /**
     * Returns the evaluated text rotation of an element.
     *
     * @param textProps the element with the TextRotation property
     * @return the rotation in degrees: 0, 90, 180 or 270
     */
    public static int getRotation( TextProperties textProps )
    {
        return evalTextRotation( textProps );
    }

    /**
     * Returns the evaluated text rotation of an element.
     *
     * @param textProps the element with the TextRotation property
     * @return the rotation in degrees: 0, 90, 180 or 270
     */
    public static int getTextRotation( TextProperties textProps )
    {
        return evalTextRotation( textProps );
    }

    /**
     * Returns the evaluated glyph orientation of an element.
     *
     * @param textProps the element with the GlyphOrientation property
     * @return the glyph orientation
     */
    public static int getGlyphOrientation( TextProperties textProps )
    {
        return evalGlyphOrientation( textProps );
    }

    /**
     * Returns the evaluated vertical alignment of an element.
     *
     * @param textProps the element with the vertical alignment
     * @return the vertical alignment
     */
    public static int getVerticalAlignment( TextProperties textProps )
    {
        Element element = (Element)textProps;
        return evalIntegerProperty( element.getVerAlignFormula(), element.getVerAlign(), element.getField() );
    }

    /**
     * Applies the string value of the passed attribute to the given TextProperty object.
     * 
     * @param newEle the TextProperty to change
     * @param code the attribute code
     * @param val the value of the attribute
     */
    static void applyAttribute( TextProperties newEle, int code, String val )
    {
        switch( code )
        {
            case 1009:
                // A value that is not a number throws NumberFormatException from here; the
                // setter's own range check is not shown.
                newEle.setTextRotation( Integer.parseInt( val ) );
        		break;
            // The orientation arrives as a name; an unknown name becomes 0.
            case 1110:
                newEle.setGlyphOrientation( parseOrientation( val ) );
        		break;
        }
    }

    /**
     * Writes out the properties.
     * 
     * @param ele the element
     * @param out where to write
     * @param indent the write out indentation
     */
    static void writeProperties( TextProperties ele, PrintWriter out, int indent )
    {
        String indentS = BaseUtils.getIndent( indent );
        indent++;
        StringBuilder buf = new StringBuilder();

        // Default values of 0 are not written, and the TextProperties wrapper is written only if
        // some content was added.
        if( ele.getGlyphOrientation() != 0 )
        {
            String glyph;
            switch( ele.getGlyphOrientation() )
            {
                case 1:
                    glyph = "right";
                    break;
                case 2:
                    glyph = "left";
                    break;
                case 3:
                    glyph = "down";
                    break;
                case 4:
                    glyph = "up";
                    break;
                default:
                    // Every value from 1 to 4 has a name, so an out-of-range value is written as
                    // "unknown", which parses back to 0.
                    glyph = "unknown";
            }
            ReportXmlWriter.appendValueElement( buf, indent, AttributeName.GlyphOrientation.name(), glyph );
        }
        if( ele.getTextRotation() != 0 )
        {
            ReportXmlWriter.appendValueElement( buf, indent, AttributeName.TextRotation.name(),
                                                Integer.toString( ele.getTextRotation() ) );
        }
        
        if( ele.getGlyphOrientationFormula() != null )
        {
            ele.getGlyphOrientationFormula().appendXml(buf, indent, "glyph orientation");
        }
        if( ele.getTextRotationFormula() != null )
        {
            ele.getTextRotationFormula().appendXml(buf, indent, "text rotation");
        }
        
        if( buf.length() > 0 )
        {
            out.print( indentS + "<TextProperties>\n" );
            out.print( buf.toString() );
            out.print( indentS + "</TextProperties>\n" );
        }
    }

    /**
     * Adds the attributes to the TextProperties. If a NodeParser would be returned, it will be used to read additional data.
     * 
     * @param newEle the TextProperties to set the attributes
     * @param uri the name of the attribute
     * @param attrs the attributes
     * @return NodeParser for additional data
     */
    static NodeParser parseAttribute( TextProperties newEle, String uri, Attributes attrs )
    {
        NodeParser elementParser = null;

        // handle attributes
        String value = attrs.getValue( "value" );
        // A node with no "value" attribute is ignored entirely.
        if( value == null )
        {
            return null;
        }

        // handle that the attributes are enum names
        AttributeName code = AttributeName.DefaultAttribute;
        try
        {
            // Element names must match the enum constants exactly, including case; anything else
            // falls through to DefaultAttribute and is ignored.
            code = AttributeName.valueOf( uri );
        }
        catch( IllegalArgumentException e )
        {
            // So it would be something else
        }

        switch( code )
        {
            case TextRotation:
                newEle.setTextRotation( Integer.parseInt( value ) );
                break;
            case GlyphOrientation:
                newEle.setGlyphOrientation( parseOrientation( value ) );
                break;
            default:
                break;
        }
        return elementParser;
    }

    /**
     * Case-insensitive mapping of orientation names to codes 1 to 4; null or an unknown name gives
     * 0.
     */
    private static int parseOrientation( String val )
    {
        if( "right".equalsIgnoreCase( val ) )
        {
            return 1;
        }
        if( "left".equalsIgnoreCase( val ) )
        {
            return 2;
        }
        if( "down".equalsIgnoreCase( val ) )
        {
            return 3;
        }
        if( "up".equalsIgnoreCase( val ) )
        {
            return 4;
        }
        return 0;
    }
}
