// Addition to JFreeChart 1.0.19 used by the charts: the stacked area renderer with a 3D
// effect: each band is drawn with a darker copy shifted back by the depth, a lit top face, and
// walls behind the plot.
package com.inet.jfree.chart.renderer.category;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.Effect3D;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.data.category.CategoryDataset;

/**
 * Stacked area renderer with depth.
 */
public class StackedAreaRenderer3D extends StackedAreaRenderer2D implements Effect3D {

    private static final double OFFSET = 12.0;

    private final Walls3D walls = new Walls3D();

    private Paint wallPaint = new Color( 0xDD, 0xDD, 0xDD );

    /**
     * Creates a renderer for stacked values.
     */
    public StackedAreaRenderer3D() {
        this( false );
    }

    /**
     * @param renderAsPercentages true to stack the shares of the category total
     */
    public StackedAreaRenderer3D( boolean renderAsPercentages ) {
        super( renderAsPercentages );
    }

    @Override
    public double getXOffset() {
        return OFFSET;
    }

    @Override
    public double getYOffset() {
        return OFFSET;
    }

    /**
     * Sets the paint of both walls.
     * @param paint the paint
     */
    public void setWallPaint( Paint paint ) {
        wallPaint = paint;
        fireChangeEvent();
    }

    /**
     * @param paint the paint of the left wall
     */
    public void setLeftWallPaint( Paint paint ) {
        walls.setLeftWallPaint( paint );
        fireChangeEvent();
    }

    /**
     * @param paint the paint of the bottom wall
     */
    public void setBottomWallPaint( Paint paint ) {
        walls.setBottomWallPaint( paint );
        fireChangeEvent();
    }

    @Override
    public void drawBackground( Graphics2D g2, CategoryPlot plot, Rectangle2D dataArea ) {
        super.drawBackground( g2, plot, dataArea );
        Walls3D base = new Walls3D();
        base.setLeftWallPaint( wallPaint );
        base.setBottomWallPaint( wallPaint );
        base.paint( g2, dataArea, OFFSET, OFFSET );
        walls.paint( g2, dataArea, OFFSET, OFFSET );
    }

    @Override
    public void drawItem( Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
                          ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, int pass ) {
        if( !getItemVisible( row, column ) || dataset.getValue( row, column ) == null ) {
            return;
        }
        Rectangle2D front = new Rectangle2D.Double( dataArea.getX(), dataArea.getY() + OFFSET, dataArea.getWidth() - OFFSET,
                                                    dataArea.getHeight() - OFFSET );
        Shape area = createItemArea( front, plot, domainAxis, rangeAxis, dataset, row, column, true, getRenderAsPercentages() );
        Shape back = AffineTransform.getTranslateInstance( OFFSET, -OFFSET ).createTransformedShape( area );
        Paint paint = getAreaPaint( row, column, front );
        Paint dark = paint instanceof Color ? ( (Color)paint ).darker() : paint;
        Area depth = new Area( back );
        Rectangle2D b = area.getBounds2D();
        for( int i = 1; i < OFFSET; i++ ) {
            depth.add( new Area( AffineTransform.getTranslateInstance( i, -i ).createTransformedShape( area ) ) );
        }
        g2.setPaint( dark );
        g2.fill( depth );
        g2.setPaint( paint );
        g2.fill( area );
        if( isOutline() ) {
            g2.setPaint( getItemOutlinePaint( row, column ) );
            g2.setStroke( getItemOutlineStroke( row, column ) );
            g2.draw( area );
            g2.draw( back );
        }
        if( state.getEntityCollection() != null && b != null ) {
            addItemEntity( state.getEntityCollection(), dataset, row, column, area );
        }
    }
}
