package com.inet.report;

import com.inet.annotations.InternalApi;

/**
 * Evaluates the paragraph properties of an element for the current record: the property formula if there is one,
 * else the value of the property.
 */
@InternalApi
public class ParagraphPropertiesAccessor {

    /**
     * Returns the evaluated first line indent.
     * @param props the paragraph properties
     * @return the indent in twips
     */
    public static int getFirstLineIndent( ParagraphProperties props ) {
        // The field of the owning element is the context of the formula. It is null when the
        // properties do not belong to an Element.
        return FormulaEvaluator.evalIntegerProperty( props.getFirstLineIndentFormula(), props.getFirstLineIndent(), fieldOf( props ) );
    }

    /**
     * Returns the evaluated left indent.
     * @param props the paragraph properties
     * @return the indent in twips
     */
    public static int getLeftIndent( ParagraphProperties props ) {
        return FormulaEvaluator.evalIntegerProperty( props.getLeftIndentFormula(), props.getLeftIndent(), fieldOf( props ) );
    }

    /**
     * Returns the evaluated right indent.
     * @param props the paragraph properties
     * @return the indent in twips
     */
    public static int getRightIndent( ParagraphProperties props ) {
        return FormulaEvaluator.evalIntegerProperty( props.getRightIndentFormula(), props.getRightIndent(), fieldOf( props ) );
    }

    /**
     * Returns the evaluated absolute line spacing.
     * @param props the paragraph properties
     * @return the line spacing in twips or {@link ParagraphProperties#LINE_SPACING_RELATIVE}
     */
    public static int getLineSpacingAbsolute( ParagraphProperties props ) {
        return FormulaEvaluator.evalIntegerProperty( props.getLineSpacingAbsoluteFormula(), props.getLineSpacingAbsolute(), fieldOf( props ) );
    }

    /**
     * Returns the evaluated relative line spacing.
     * @param props the paragraph properties
     * @return the factor or {@link ParagraphProperties#LINE_SPACING_ABSOLUTE}
     */
    public static double getLineSpacingRelative( ParagraphProperties props ) {
        return FormulaEvaluator.evalDoubleProperty( props.getLineSpacingRelativeFormula(), props.getLineSpacingRelative(), fieldOf( props ) );
    }

    /**
     * Returns the field of the element that holds the properties.
     * @param props the paragraph properties
     * @return the field or null
     */
    private static Field fieldOf( ParagraphProperties props ) {
        // Only an Element has a field. Other holders of paragraph properties evaluate their
        // formulas without one.
        return props instanceof Element ? ( (Element)props ).getField() : null;
    }

    /**
     * Checks an indent.
     * @param name the name of the value, for the message
     * @param indent the indent in twips
     * @throws IllegalArgumentException if the indent is negative
     */
    static void checkIndent( String name, int indent ) {
        if( indent < 0 ) {
            throw ValueExceptions.negativeValue( name, indent, null );
        }
    }

    /**
     * Checks an absolute line spacing.
     * @param twips the line spacing in twips or {@link ParagraphProperties#LINE_SPACING_RELATIVE}
     * @throws IllegalArgumentException if the line spacing is negative
     */
    static void checkLineSpacingAbsolute( int twips ) {
        // The LINE_SPACING_RELATIVE marker always passes. Any other negative value throws, and
        // zero is accepted.
        if( twips < 0 && twips != ParagraphProperties.LINE_SPACING_RELATIVE ) {
            throw ValueExceptions.negativeValue( "lineSpacingAbsolute", twips, null );
        }
    }

    /**
     * Checks a relative line spacing.
     * @param factor the factor or {@link ParagraphProperties#LINE_SPACING_ABSOLUTE}
     * @throws IllegalArgumentException if the factor is not positive
     */
    static void checkLineSpacingRelative( double factor ) {
        // Zero and negative factors throw, except the LINE_SPACING_ABSOLUTE marker.
        if( factor <= 0 && factor != ParagraphProperties.LINE_SPACING_ABSOLUTE ) {
            throw ValueExceptions.createIllegalValueException( "lineSpacingRelative", Double.valueOf( factor ), null );
        }
    }

    /**
     * The names of the paragraph properties in the report file.
     */
    enum ParagraphAttribute {
        /** the first line indent */
        FirstLineIndent,
        /** the left indent */
        LeftIndent,
        /** the right indent */
        RightIndent,
        /** the absolute line spacing */
        LineSpacingAbsolute,
        /** the relative line spacing */
        LineSpacingRelative
    }

    /**
     * Appends the paragraph properties that do not have their default value as XML.
     * @param props the paragraph properties
     * @param b the output
     * @param indent the indent level
     */
    static void appendProperties( ParagraphProperties props, StringBuilder b, int indent ) {
        // Only values that differ from the defaults are written: indents of 0, relative spacing,
        // and a factor of 1.0 produce no element.
        if( props.getFirstLineIndent() != 0 ) {
            ReportXmlWriter.appendValueElement( b, indent, ParagraphAttribute.FirstLineIndent.name(), ReportXmlWriter.intToString( props.getFirstLineIndent() ) );
        }
        if( props.getLeftIndent() != 0 ) {
            ReportXmlWriter.appendValueElement( b, indent, ParagraphAttribute.LeftIndent.name(), ReportXmlWriter.intToString( props.getLeftIndent() ) );
        }
        if( props.getRightIndent() != 0 ) {
            ReportXmlWriter.appendValueElement( b, indent, ParagraphAttribute.RightIndent.name(), ReportXmlWriter.intToString( props.getRightIndent() ) );
        }
        // Absolute and relative spacing exclude each other. When absolute spacing is set, the
        // relative factor is not written even if it is not 1.0.
        if( props.getLineSpacingAbsolute() != ParagraphProperties.LINE_SPACING_RELATIVE ) {
            ReportXmlWriter.appendValueElement( b, indent, ParagraphAttribute.LineSpacingAbsolute.name(), ReportXmlWriter.intToString( props.getLineSpacingAbsolute() ) );
        } else if( props.getLineSpacingRelative() != 1.0 ) {
            ReportXmlWriter.appendValueElement( b, indent, ParagraphAttribute.LineSpacingRelative.name(), ReportXmlWriter.doubleToString( props.getLineSpacingRelative() ) );
        }
    }

    /**
     * Applies a paragraph property that was read from the report file.
     * @param props the paragraph properties
     * @param name the name of the property
     * @param value the value
     */
    static void applyAttribute( ParagraphProperties props, String name, String value ) {
        // A property without a value is skipped and keeps its current setting.
        if( value == null ) {
            return;
        }
        ParagraphAttribute attribute;
        try {
            // The name must match an enum constant exactly, including case. An unknown name is
            // logged and skipped rather than failing the read.
            attribute = ParagraphAttribute.valueOf( name );
        } catch( IllegalArgumentException e ) {
            BaseUtils.warning( "Unknown paragraph property: " + name );
            return;
        }
        switch( attribute ) {
            case FirstLineIndent:
                // A malformed number throws NumberFormatException, which is not caught here.
                props.setFirstLineIndent( Integer.parseInt( value ) );
                break;
            case LeftIndent:
                props.setLeftIndent( Integer.parseInt( value ) );
                break;
            case RightIndent:
                props.setRightIndent( Integer.parseInt( value ) );
                break;
            case LineSpacingAbsolute:
                props.setLineSpacingAbsolute( Integer.parseInt( value ) );
                break;
            case LineSpacingRelative:
                props.setLineSpacingRelative( Double.parseDouble( value ) );
                break;
            default:
        }
    }
}
