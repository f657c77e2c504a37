package com.inet.report.renderer;

import com.inet.report.AbstractPictureElement;
import com.inet.report.BorderProperties;
import com.inet.report.Box;
import com.inet.report.CrossTab;
import com.inet.report.Element;
import com.inet.report.Subreport;

/**
 * Computes the space that the border lines of an element take, in twips.
 */
public final class BorderMath {

    /**
     * Width of a single border line in twips.
     */
    static final int SINGLE_LINE = 20;

    /**
     * The offset of a drop shadow in twips.
     */
    static final int SHADOW = 75;

    /**
     * Holds static helpers only; no instances.
     */
    private BorderMath() {
    }

    /**
     * Returns the width of a border line of the given style.
     * @param style the line style, 0 for none, 2 for a double line
     * @return the width in twips
     */
    static int lineWidth( int style ) {
        // Style 0 takes no space.
        if( style == 0 ) {
            return 0;
        }
        // A double line takes three single widths, 3 * 20 = 60 twips. Every other non-zero style,
        // including unknown ones, counts as one line of 20.
        return style == 2 ? 3 * SINGLE_LINE : SINGLE_LINE;
    }

    /**
     * @param border the element
     * @return the width of the top border line
     */
    public static int getTopWidth( BorderProperties border ) {
        // These read the stored styles without evaluating property formulas. The argument must be
        // an Element, else the cast throws ClassCastException.
        return lineWidth( ((Element)border).getTopLineStyle() );
    }

    /**
     * @param border the element
     * @return the width of the left border line
     */
    public static int getLeftWidth( BorderProperties border ) {
        return lineWidth( ((Element)border).getLeftLineStyle() );
    }

    /**
     * @param border the element
     * @return the width of the bottom border line
     */
    public static int getBottomWidth( BorderProperties border ) {
        return lineWidth( ((Element)border).getBottomLineStyle() );
    }

    /**
     * @param border the element
     * @return the width of the right border line
     */
    public static int getRightWidth( BorderProperties border ) {
        return lineWidth( ((Element)border).getRightLineStyle() );
    }

    /**
     * @param border the element
     * @return true if the element has a drop shadow
     */
    public static boolean hasShadow( BorderProperties border ) {
        return ((Element)border).isDropShadow();
    }

    /**
     * @param ct the cross tab
     * @return the space of the left border
     */
    public static int getLeftBorder( CrossTab ct ) {
        return lineWidth( ct.getLeftLineStyle() );
    }

    /**
     * @param ct the cross tab
     * @return the space of the top border
     */
    public static int getTopBorder( CrossTab ct ) {
        return lineWidth( ct.getTopLineStyle() );
    }

    /**
     * @param ct the cross tab
     * @return the space of the bottom border including the shadow
     */
    public static int getBottomBorder( CrossTab ct ) {
        // Only the bottom adds the shadow: a double bottom line with a shadow takes 60 + 75 = 135
        // twips. Left and top never include it.
        return lineWidth( ct.getBottomLineStyle() ) + (ct.isDropShadow() ? SHADOW : 0);
    }

    /**
     * @param box the box
     * @return the color of the box lines
     */
    public static int getForeColor( Box box ) {
        return box.getForeColor();
    }

    /**
     * @param box the box
     * @return the fill color of the box
     */
    public static int getBackColor( Box box ) {
        return box.getBackColor();
    }

    /**
     * @param border the element
     * @return the fill color of the element
     */
    public static int getBackColor( BorderProperties border ) {
        return ((Element)border).getBackColor();
    }

    /**
     * @param subreport the subreport
     * @return the fill color of the subreport
     */
    public static int getBackColor( Subreport subreport ) {
        return subreport.getBackColor();
    }

    /**
     * @param border the element
     * @return the color of the border lines
     */
    public static int getBorderColor( BorderProperties border ) {
        return ((Element)border).getForeColor();
    }

    /**
     * @param subreport the subreport
     * @return the color of the border lines
     */
    public static int getBorderColor( Subreport subreport ) {
        return subreport.getForeColor();
    }

    /**
     * Returns the line style of the border: the style of all sides if they are equal, else the first styled side.
     * @param border the element
     * @return the line style, 0 for no border
     */
    public static int getBorderStyle( BorderProperties border ) {
        Element e = (Element)border;
        // Sides are checked in the order top, left, bottom, right, and the first non-zero style
        // wins: top 0 and left 2 give 2.
        int[] styles = { e.getTopLineStyle(), e.getLeftLineStyle(), e.getBottomLineStyle(), e.getRightLineStyle() };
        for( int style : styles ) {
            if( style != 0 ) {
                return style;
            }
        }
        return 0;
    }

    /**
     * @param picture the picture
     * @return the line style of the picture border
     */
    public static int getBorderStyle( AbstractPictureElement picture ) {
        // The cast selects the BorderProperties overload. Without it, the call would resolve to
        // this method again and recurse.
        return getBorderStyle( (BorderProperties)picture );
    }
}
