package com.inet.report.renderer;

import com.inet.report.AbstractLineElement;
import com.inet.report.BorderProperties;
import com.inet.report.Element;
import com.inet.report.FormulaEvaluator;
import com.inet.report.Subreport;

/**
 * Reads the border settings of elements for the page layout, evaluating the property formulas of an element.
 */
public final class BorderUtils {

    private BorderUtils() {
    }

    /**
     * Every BorderProperties passed in must be an Element, otherwise the cast throws
     * ClassCastException.
     */
    private static Element asElement( BorderProperties border ) {
        return (Element)border;
    }

    /**
     * @param border the element
     * @return true if any side has a line
     */
    public static boolean hasBorder( BorderProperties border ) {
        // Each side evaluates its formula. Evaluation stops at the first side with a line, checked
        // in the order top, bottom, left, right.
        return getTopLineStyle( border ) != 0 || getBottomLineStyle( border ) != 0 || getLeftLineStyle( border ) != 0 || getRightLineStyle( border ) != 0;
    }

    /**
     * @param border the element
     * @return the top line style
     */
    public static int getTopLineStyle( BorderProperties border ) {
        Element e = asElement( border );
        // The formula is evaluated with the stored style and the element's field, so the result
        // can differ from the stored values that BorderMath and BorderStyles read.
        return FormulaEvaluator.evalIntegerProperty( e.getTopLineStyleFormula(), e.getTopLineStyle(), e.getField() );
    }

    /**
     * @param border the element
     * @return the bottom line style
     */
    public static int getBottomLineStyle( BorderProperties border ) {
        Element e = asElement( border );
        return FormulaEvaluator.evalIntegerProperty( e.getBottomLineStyleFormula(), e.getBottomLineStyle(), e.getField() );
    }

    /**
     * @param border the element
     * @return the left line style
     */
    public static int getLeftLineStyle( BorderProperties border ) {
        Element e = asElement( border );
        return FormulaEvaluator.evalIntegerProperty( e.getLeftLineStyleFormula(), e.getLeftLineStyle(), e.getField() );
    }

    /**
     * @param border the element
     * @return the right line style
     */
    public static int getRightLineStyle( BorderProperties border ) {
        Element e = asElement( border );
        return FormulaEvaluator.evalIntegerProperty( e.getRightLineStyleFormula(), e.getRightLineStyle(), e.getField() );
    }

    /**
     * @param line the line element
     * @return the line style of the line
     */
    public static int getBottomLineStyle( AbstractLineElement line ) {
        // The cast routes to the BorderProperties overload, which evaluates the formula. Without
        // it, the call would resolve to this method and recurse.
        return getBottomLineStyle( (BorderProperties)line );
    }

    /**
     * @param subreport the subreport
     * @return the top line style
     */
    public static int getTopLineStyle( Subreport subreport ) {
        return getTopLineStyle( (BorderProperties)subreport );
    }

    /**
     * @param subreport the subreport
     * @return the bottom line style
     */
    public static int getBottomLineStyle( Subreport subreport ) {
        return getBottomLineStyle( (BorderProperties)subreport );
    }

    /**
     * @param subreport the subreport
     * @return the left line style
     */
    public static int getLeftLineStyle( Subreport subreport ) {
        return getLeftLineStyle( (BorderProperties)subreport );
    }

    /**
     * @param subreport the subreport
     * @return the right line style
     */
    public static int getRightLineStyle( Subreport subreport ) {
        return getRightLineStyle( (BorderProperties)subreport );
    }

    /**
     * @param border the element
     * @return true if the element has a drop shadow
     */
    public static boolean hasDropShadow( BorderProperties border ) {
        Element e = asElement( border );
        // The drop shadow can also be set by a formula, like the line styles.
        return FormulaEvaluator.evalBooleanProperty( e.getDropShadowFormula(), e.isDropShadow(), e.getField() );
    }

    /**
     * @param line the line element
     * @return true if the element has a drop shadow
     */
    public static boolean hasDropShadow( AbstractLineElement line ) {
        return hasDropShadow( (BorderProperties)line );
    }

    /**
     * @param subreport the subreport
     * @return true if the subreport has a drop shadow
     */
    public static boolean hasDropShadow( Subreport subreport ) {
        return hasDropShadow( (BorderProperties)subreport );
    }

    /**
     * @param subreport the subreport
     * @return the border color
     */
    public static int getForeColor( Subreport subreport ) {
        // The same cast rule holds for all Subreport overloads: dropping it turns the call into
        // endless recursion.
        return getForeColor( (BorderProperties)subreport );
    }

    /**
     * @param subreport the subreport
     * @return the fill color
     */
    public static int getBackColor( Subreport subreport ) {
        return getBackColor( (BorderProperties)subreport );
    }

    /**
     * @param border the element
     * @return the fill color
     */
    public static int getBackColor( BorderProperties border ) {
        Element e = asElement( border );
        return FormulaEvaluator.evalIntegerProperty( e.getBackColorFormula(), e.getBackColor(), e.getField() );
    }

    /**
     * The space that the top border takes above the content.
     * @param border the element
     * @return the offset in twips
     */
    public static int getTopOffset( BorderProperties border ) {
        // Only the line counts above the content; the drop shadow is added to the bottom extent
        // alone.
        return BorderMath.lineWidth( getTopLineStyle( border ) );
    }

    /**
     * The space that the bottom border and the shadow take below the content.
     * @param border the element
     * @return the extent in twips
     */
    public static int getBottomExtent( BorderProperties border ) {
        // A double bottom line with a shadow gives 60 + 75 = 135 twips; no line and no shadow
        // gives 0.
        return BorderMath.lineWidth( getBottomLineStyle( border ) ) + (hasDropShadow( border ) ? BorderMath.SHADOW : 0);
    }

    /**
     * @param subreport the subreport
     * @return the extent of the bottom border and shadow in twips
     */
    public static int getBottomExtent( Subreport subreport ) {
        return getBottomExtent( (BorderProperties)subreport );
    }

    /**
     * @param border the element
     * @return the color of the border lines
     */
    public static int getForeColor( BorderProperties border ) {
        Element e = asElement( border );
        return FormulaEvaluator.evalIntegerProperty( e.getForeColorFormula(), e.getForeColor(), e.getField() );
    }

    /**
     * @param border the element
     * @return the width of the border lines in twips: the line width of a box or line, else a single line
     */
    public static int getLineWidth( BorderProperties border ) {
        // Only line elements carry their own width. Every other element counts as a single 20-twip
        // line whatever its style, so a double style does not widen it here.
        return border instanceof AbstractLineElement ? ((AbstractLineElement)border).getLineWidth() : BorderMath.SINGLE_LINE;
    }
}
