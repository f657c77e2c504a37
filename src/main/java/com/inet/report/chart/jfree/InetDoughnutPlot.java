package com.inet.report.chart.jfree;

import com.inet.jfree.chart.plot.GradientDoughnutPainter;
import com.inet.jfree.chart.plot.InetPiePlot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.PieSectionEntity;
import org.jfree.chart.plot.PiePlotState;
import org.jfree.data.general.PieDataset;
import org.jfree.util.Rotation;

/**
 * A doughnut with depth: a ring whose sections are drawn over a darker copy shifted down by the
 * depth of the doughnut.
 */
public class InetDoughnutPlot extends InetPiePlot {

    /** The inner radius as part of the outer radius. */
    private static final double HOLE = 0.5;

    /** The depth as part of the pie height. */
    private static final double DEPTH = 0.12;

    private GradientDoughnutPainter doughnutPainter;

    /**
     * Creates a plot.
     *
     * @param dataset the dataset, may be null
     */
    public InetDoughnutPlot( PieDataset dataset ) {
        super( dataset );
        // The darker shifted copies take the place of a shadow.
        setShadowPaint( null );
    }

    /**
     * Sets the painter of the ring.
     *
     * @param painter the painter, null for plain colors
     */
    public void setDoughnutPainter( GradientDoughnutPainter painter ) {
        this.doughnutPainter = painter;
        // Notifies listeners so the chart is redrawn with the new painter.
        fireChangeEvent();
    }

    @Override
    protected void drawItem( Graphics2D g2, int section, Rectangle2D dataArea, PiePlotState state, int currentPass ) {
        Number n = getDataset().getValue( section );
        // A null value draws nothing and leaves the latest angle unchanged, so the next section
        // starts at the same angle.
        if( n == null ) {
            return;
        }
        double value = n.doubleValue();
        double angle1 = state.getLatestAngle();
        // For example, a value of 25 out of a total of 100 gives 90 degrees.
        double extent = value / state.getTotal() * 360.0;
        // Clockwise decreases the angle because Arc2D measures angles counterclockwise.
        double angle2 = getDirection() == Rotation.CLOCKWISE ? angle1 - extent : angle1 + extent;
        double angle = angle2 - angle1;
        // Sections too small to draw are skipped, but the angle below is still advanced.
        if( Math.abs( angle ) > getMinimumArcAngleToDraw() ) {
            double ep = 0.0;
            double mep = getMaximumExplodePercent();
            if( mep > 0.0 ) {
                // Normalized by the largest explode percent, giving 0 to 1 for getArcBounds.
                ep = getExplodePercent( getSectionKey( section ) ) / mep;
            }
            Rectangle2D pie = state.getPieArea();
            double depth = pie.getHeight() * DEPTH;
            // The depth is taken off the height so the shifted copies stay inside the pie area.
            // For example, a pie 200 high gives a depth of 24 and a top 176 high.
            Rectangle2D top = new Rectangle2D.Double( pie.getX(), pie.getY(), pie.getWidth(), pie.getHeight() - depth );
            Rectangle2D exploded = state.getExplodedPieArea();
            Rectangle2D explodedTop = new Rectangle2D.Double( exploded.getX(), exploded.getY(), exploded.getWidth(), exploded.getHeight() - depth );
            Rectangle2D arcBounds = getArcBounds( top, explodedTop, angle1, angle, ep );
            Area ring = new Area( new Arc2D.Double( arcBounds, angle1, angle, Arc2D.PIE ) );
            double hw = arcBounds.getWidth() * HOLE;
            double hh = arcBounds.getHeight() * HOLE;
            // The hole is an ellipse half the width and height of the arc bounds, centered on
            // them, so the ring keeps the tilt of the top.
            ring.subtract( new Area( new Ellipse2D.Double( arcBounds.getCenterX() - hw / 2, arcBounds.getCenterY() - hh / 2, hw, hh ) ) );
            Comparable key = getSectionKey( section );
            Paint paint = lookupSectionPaint( key, true );
            // Pass 0 draws the sides of all sections before pass 1 draws any top, so no side
            // covers a neighbor's top.
            if( currentPass == 0 ) {
                // Only a Color can be darkened. Gradients and other paints are used as they are.
                Paint side = paint instanceof Color ? ( (Color)paint ).darker() : paint;
                g2.setPaint( side );
                // One copy per pixel of depth, shifted 1 to depth down, fills the side as a solid
                // band. Rounding up lets a fractional depth reach the bottom.
                for( int i = (int)Math.ceil( depth ); i > 0; i-- ) {
                    g2.fill( ring.createTransformedArea( AffineTransform.getTranslateInstance( 0, i ) ) );
                }
            } else if( currentPass == 1 ) {
                if( doughnutPainter != null ) {
                    Point2D center = new Point2D.Double( arcBounds.getCenterX(), arcBounds.getCenterY() );
                    float radius = (float)Math.max( arcBounds.getWidth(), arcBounds.getHeight() ) / 2;
                    paint = doughnutPainter.getPaint( paint, center, radius, HOLE );
                }
                g2.setPaint( paint );
                g2.fill( ring );
                if( getSectionOutlinesVisible() ) {
                    g2.setPaint( lookupSectionOutlinePaint( key ) );
                    g2.setStroke( lookupSectionOutlineStroke( key ) );
                    g2.draw( ring );
                }
                if( state.getInfo() != null ) {
                    EntityCollection entities = state.getEntityCollection();
                    if( entities != null ) {
                        // The hit area is the ring shape, so a point in the hole does not hit a
                        // section.
                        entities.add( new PieSectionEntity( ring, getDataset(), getPieIndex(), section, key, null, null ) );
                    }
                }
            }
        }
        state.setLatestAngle( angle2 );
    }
}
