package com.inet.report.renderer;

import com.inet.report.BorderProperties;
import com.inet.report.Element;

/**
 * Reads the line styles of the four sides of an element border.
 */
public final class BorderStyles {

    /**
     * Holds static helpers only; no instances.
     */
    private BorderStyles() {
    }

    /**
     * @param properties the element
     * @return the style of the left line
     */
    public static int getLeftStyle( BorderProperties properties ) {
        // Returns the stored styles without formula evaluation. The argument must be an Element.
        return ((Element)properties).getLeftLineStyle();
    }

    /**
     * @param properties the element
     * @return the style of the right line
     */
    public static int getRightStyle( BorderProperties properties ) {
        return ((Element)properties).getRightLineStyle();
    }

    /**
     * @param properties the element
     * @return the style of the top line
     */
    public static int getTopStyle( BorderProperties properties ) {
        return ((Element)properties).getTopLineStyle();
    }

    /**
     * @param properties the element
     * @return the style of the bottom line
     */
    public static int getBottomStyle( BorderProperties properties ) {
        return ((Element)properties).getBottomLineStyle();
    }

    /**
     * @param properties the element
     * @return true if the element has a drop shadow
     */
    public static boolean hasDropShadow( BorderProperties properties ) {
        return ((Element)properties).isDropShadow();
    }

    /**
     * @param properties the element
     * @return the width of the widest border line in twips
     */
    public static int getLineWidth( BorderProperties properties ) {
        Element e = (Element)properties;
        // Takes the widest of the four sides: a single left line and a double bottom line give
        // max(20, 60) = 60 twips, and no border gives 0.
        int w = Math.max( BorderMath.lineWidth( e.getLeftLineStyle() ), BorderMath.lineWidth( e.getRightLineStyle() ) );
        w = Math.max( w, BorderMath.lineWidth( e.getTopLineStyle() ) );
        return Math.max( w, BorderMath.lineWidth( e.getBottomLineStyle() ) );
    }
}
