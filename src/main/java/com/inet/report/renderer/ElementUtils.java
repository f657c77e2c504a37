package com.inet.report.renderer;

import com.inet.report.Element;
import com.inet.report.FormulaEvaluator;
import com.inet.report.Subreport;

/**
 * Reads the visibility and placement settings of elements for the page layout.
 */
public final class ElementUtils {

    private ElementUtils() {
    }

    /**
     * @param element the element
     * @return true if the element is not printed for the current record
     */
    public static boolean isHidden( Element element ) {
        // The suppress formula, the fixed suppress flag and the element's field go to the
        // evaluator together, so the result can change from record to record.
        return FormulaEvaluator.evalBooleanProperty( element.getSuppressFormula(), element.isSuppress(), element.getField() );
    }

    /**
     * A subreport that can grow takes the rest of the page; any other keeps its own height.
     * @param subreport the subreport
     * @return true if the subreport page is the free space of the page
     */
    public static boolean isFitToPage( Subreport subreport ) {
        // Only the can-grow flag decides; a subreport that can not grow never takes the free space
        // of the page.
        return subreport.isCanGrow();
    }

    /**
     * @param subreport the subreport
     * @return the horizontal alignment of the placeholder text
     */
    public static int getHorAlign( Subreport subreport ) {
        return subreport.getHorAlign();
    }

    /**
     * @param subreport the subreport
     * @return the vertical alignment of the placeholder text
     */
    public static int getVerAlign( Subreport subreport ) {
        return subreport.getVerAlign();
    }

    /**
     * @param subreport the subreport
     * @return the tooltip text
     */
    public static String getToolTipText( Subreport subreport ) {
        return subreport.getToolTipsText();
    }
}
