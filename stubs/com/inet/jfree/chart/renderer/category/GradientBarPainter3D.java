// Addition to JFreeChart 1.0.19 used by the charts: the gradient bar painter for 3D bar
// renderers; the 3D bar renderer of the charts paints the front face of each bar with its
// linear gradient.
package com.inet.jfree.chart.renderer.category;

import java.awt.Paint;
import java.awt.geom.RectangularShape;

/**
 * Gradient painter for the front faces of 3D bars.
 */
public class GradientBarPainter3D extends SimpleGradientBarPainter {

    /**
     * @param horizontal true for a gradient from left to right, false for top to bottom
     */
    public GradientBarPainter3D( boolean horizontal ) {
        super( horizontal );
        this.horizontal = horizontal;
    }

    private final boolean horizontal;

    /**
     * Returns the gradient for the front of a bar.
     * @param paint the bar paint
     * @param bar the bounds of the bar
     * @return the gradient, or the paint if it is no color
     */
    public Paint getPaint( Paint paint, RectangularShape bar ) {
        return gradient( paint, bar, horizontal );
    }
}
