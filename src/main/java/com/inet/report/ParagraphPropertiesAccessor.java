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
        return props instanceof Element ? ( (Element)props ).getField() : null;
    }
}
