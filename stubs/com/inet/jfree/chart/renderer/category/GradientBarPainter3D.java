// Addition to JFreeChart 1.0.19 used by the charts: the gradient bar painter for 3D bar
// renderers; it paints the front face of each bar with a linear gradient.
package com.inet.jfree.chart.renderer.category;

/**
 * Gradient painter for the front faces of 3D bars.
 */
public class GradientBarPainter3D extends SimpleGradientBarPainter {

    /**
     * @param horizontal true for a gradient from left to right, false for top to bottom
     */
    public GradientBarPainter3D( boolean horizontal ) {
        super( horizontal );
    }
}
