// Addition to JFreeChart 1.0.19 used by the charts: the chart colors with a palette that
// extends a list of colors by a brighter and a darker variant of each, for charts with many
// series.
package com.inet.jfree.chart;

import java.awt.Color;
import java.awt.Paint;

/**
 * Chart colors.
 */
public class ChartColor extends org.jfree.chart.ChartColor {

    /**
     * @param r red
     * @param g green
     * @param b blue
     */
    public ChartColor( int r, int g, int b ) {
        super( r, g, b );
    }

    /**
     * Returns the colors followed by a brighter and then a darker variant of each.
     * @param colors the colors
     * @return the palette, three times as long as the given colors
     */
    public static Paint[] makeBrighterDarkerGradient( Color[] colors ) {
        Paint[] result = new Paint[colors.length * 3];
        for( int i = 0; i < colors.length; i++ ) {
            Color c = colors[i];
            Color b = c.brighter();
            Color d = c.darker();
            result[i] = c;
            result[colors.length + i] = new Color( b.getRed(), b.getGreen(), b.getBlue(), c.getAlpha() );
            result[2 * colors.length + i] = new Color( d.getRed(), d.getGreen(), d.getBlue(), c.getAlpha() );
        }
        return result;
    }
}
