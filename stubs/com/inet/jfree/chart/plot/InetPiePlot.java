// Addition to JFreeChart 1.0.19 used by the charts: a pie plot that can paint its sections with
// a gradient painter.
package com.inet.jfree.chart.plot;

import java.awt.Paint;
import java.awt.geom.Point2D;

import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlotState;
import org.jfree.data.general.PieDataset;

/**
 * Pie plot with an optional gradient painter.
 */
public class InetPiePlot extends PiePlot {

    private GradientPiePainter piePainter;

    /**
     * @param dataset the dataset, may be null
     */
    public InetPiePlot( PieDataset dataset ) {
        super( dataset );
    }

    /**
     * Sets the painter of the sections.
     * @param painter the painter, null for plain colors
     */
    public void setPiePainter( GradientPiePainter painter ) {
        piePainter = painter;
        fireChangeEvent();
    }

    /**
     * Returns the painter of the sections.
     * @return the painter or null
     */
    public GradientPiePainter getPiePainter() {
        return piePainter;
    }

    @Override
    protected Paint lookupSectionPaint( Comparable key, PiePlotState state ) {
        Paint paint = super.lookupSectionPaint( key, state );
        if( piePainter == null ) {
            return paint;
        }
        Point2D center = new Point2D.Double( state.getPieCenterX(), state.getPieCenterY() );
        float radius = (float)Math.max( state.getPieHRadius(), state.getPieWRadius() );
        return piePainter.getPaint( paint, center, radius );
    }
}
