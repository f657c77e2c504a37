// Addition to JFreeChart 1.0.19 used by the charts: the plot utilities with lighter and darker
// variants of a paint, used to shade the faces of 3D shapes.
package com.inet.jfree.chart.plot;

import java.awt.Color;
import java.awt.Paint;

/**
 * Plot utilities.
 */
public class PlotUtilities extends org.jfree.chart.plot.PlotUtilities {

    /**
     * Returns a lighter variant of a paint.
     * @param paint the paint
     * @return the lighter color, or the paint itself if it is no color
     */
    public static Paint getBrighter( Paint paint ) {
        if( !( paint instanceof Color ) ) {
            return paint;
        }
        Color c = (Color)paint;
        Color b = c.brighter();
        return new Color( b.getRed(), b.getGreen(), b.getBlue(), c.getAlpha() );
    }

    /**
     * Returns a darker variant of a paint.
     * @param paint the paint
     * @return the darker color, or the paint itself if it is no color
     */
    public static Paint getDarker( Paint paint ) {
        if( !( paint instanceof Color ) ) {
            return paint;
        }
        Color c = (Color)paint;
        Color d = c.darker();
        return new Color( d.getRed(), d.getGreen(), d.getBlue(), c.getAlpha() );
    }
}
