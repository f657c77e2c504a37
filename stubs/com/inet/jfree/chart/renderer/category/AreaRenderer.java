// Addition to JFreeChart 1.0.19 used by the charts: the area renderer with an optional outline
// around each area and an optional gradient painter.
package com.inet.jfree.chart.renderer.category;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.data.category.CategoryDataset;

/**
 * Area renderer of the charts.
 */
public class AreaRenderer extends org.jfree.chart.renderer.category.AreaRenderer {

    private boolean outline;

    private GradientAreaPainter painter;

    private transient Rectangle2D currentDataArea;

    /**
     * Sets whether the areas get an outline.
     * @param outline true to draw outlines
     */
    public void setOutline( boolean outline ) {
        this.outline = outline;
        fireChangeEvent();
    }

    /**
     * Returns whether the areas get an outline.
     * @return true if outlines are drawn
     */
    public boolean isOutline() {
        return outline;
    }

    /**
     * Sets the gradient painter.
     * @param painter the painter, null for plain colors
     */
    public void setPainter( GradientAreaPainter painter ) {
        this.painter = painter;
        fireChangeEvent();
    }

    /**
     * Returns the gradient painter.
     * @return the painter or null
     */
    public GradientAreaPainter getPainter() {
        return painter;
    }

    /**
     * Returns the fill paint of an item, with the gradient when a painter is set.
     * @param row the row
     * @param column the column
     * @param dataArea the data area
     * @return the paint
     */
    protected Paint getAreaPaint( int row, int column, Rectangle2D dataArea ) {
        Paint paint = getItemPaint( row, column );
        return painter == null ? paint : painter.getPaint( paint, dataArea );
    }

    @Override
    public Paint getItemPaint( int row, int column ) {
        Paint paint = super.getItemPaint( row, column );
        return painter == null || currentDataArea == null ? paint : painter.getPaint( paint, currentDataArea );
    }

    @Override
    public void drawItem( Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
                          ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, int pass ) {
        currentDataArea = dataArea;
        try {
            super.drawItem( g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column, pass );
        } finally {
            currentDataArea = null;
        }
        if( outline && getItemVisible( row, column ) && dataset.getValue( row, column ) != null ) {
            StackedAreaRenderer2D.drawOutlineSegment( g2, this, dataArea, plot, domainAxis, rangeAxis, dataset, row, column, false, false );
        }
    }
}
