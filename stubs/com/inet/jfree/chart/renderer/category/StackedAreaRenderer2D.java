// Addition to JFreeChart 1.0.19 used by the charts: the stacked (and percent stacked) area
// renderer of the charts, with outline and gradient support. Each item fills the band between
// the stack below it and its own stacked value, half way to the neighbouring categories.
package com.inet.jfree.chart.renderer.category;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.ui.RectangleEdge;

/**
 * Stacked area renderer.
 */
public class StackedAreaRenderer2D extends AreaRenderer {

    private final boolean renderAsPercentages;

    /**
     * Creates a renderer for stacked values.
     */
    public StackedAreaRenderer2D() {
        this( false );
    }

    /**
     * @param renderAsPercentages true to stack the shares of the category total
     */
    public StackedAreaRenderer2D( boolean renderAsPercentages ) {
        this.renderAsPercentages = renderAsPercentages;
    }

    /**
     * Returns whether the shares of the category total are stacked.
     * @return true for percent stacking
     */
    public boolean getRenderAsPercentages() {
        return renderAsPercentages;
    }

    @Override
    public Range findRangeBounds( CategoryDataset dataset ) {
        if( dataset == null ) {
            return null;
        }
        if( renderAsPercentages ) {
            return new Range( 0.0, 1.0 );
        }
        return DatasetUtilities.findStackedRangeBounds( dataset );
    }

    @Override
    public void drawItem( Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
                          ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, int pass ) {
        if( !getItemVisible( row, column ) || dataset.getValue( row, column ) == null ) {
            return;
        }
        Shape area = createItemArea( dataArea, plot, domainAxis, rangeAxis, dataset, row, column, true, renderAsPercentages );
        g2.setPaint( getAreaPaint( row, column, dataArea ) );
        g2.fill( area );
        if( isOutline() ) {
            g2.setPaint( getItemOutlinePaint( row, column ) );
            g2.setStroke( getItemOutlineStroke( row, column ) );
            g2.draw( area );
        }
        EntityCollection entities = state.getEntityCollection();
        if( entities != null ) {
            addItemEntity( entities, dataset, row, column, area );
        }
    }

    /**
     * Returns the value at the top of an item: the stacked sum of the rows up to it, or its own
     * value for an unstacked area.
     * @param dataset the dataset
     * @param row the row, -1 for the base
     * @param column the column
     * @param stacked stack the rows
     * @param percent divide by the column total
     * @return the value
     */
    static double top( CategoryDataset dataset, int row, int column, boolean stacked, boolean percent ) {
        if( row < 0 ) {
            return 0;
        }
        if( !stacked ) {
            Number n = dataset.getValue( row, column );
            return n == null ? 0 : n.doubleValue();
        }
        double sum = 0;
        double total = 0;
        for( int r = 0; r < dataset.getRowCount(); r++ ) {
            Number n = dataset.getValue( r, column );
            if( n != null ) {
                total += n.doubleValue();
                if( r <= row ) {
                    sum += n.doubleValue();
                }
            }
        }
        if( percent ) {
            return total == 0 ? 0 : sum / total;
        }
        return sum;
    }

    /**
     * Creates the area of an item.
     * @param dataArea the data area
     * @param plot the plot
     * @param domainAxis the domain axis
     * @param rangeAxis the range axis
     * @param dataset the dataset
     * @param row the row
     * @param column the column
     * @param stacked stack the rows
     * @param percent divide by the column total
     * @return the area in Java2D space
     */
    static Shape createItemArea( Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis, ValueAxis rangeAxis, CategoryDataset dataset,
                                 int row, int column, boolean stacked, boolean percent ) {
        int count = dataset.getColumnCount();
        RectangleEdge domainEdge = plot.getDomainAxisEdge();
        RectangleEdge rangeEdge = plot.getRangeAxisEdge();
        double x1 = domainAxis.getCategoryMiddle( column, count, dataArea, domainEdge );
        double xStart = column > 0 ? ( domainAxis.getCategoryMiddle( column - 1, count, dataArea, domainEdge ) + x1 ) / 2 : x1;
        double xEnd = column < count - 1 ? ( domainAxis.getCategoryMiddle( column + 1, count, dataArea, domainEdge ) + x1 ) / 2 : x1;
        double top1 = top( dataset, row, column, stacked, percent );
        double base1 = stacked ? top( dataset, row - 1, column, stacked, percent ) : 0;
        double topStart = column > 0 ? ( top( dataset, row, column - 1, stacked, percent ) + top1 ) / 2 : top1;
        double baseStart = column > 0 && stacked ? ( top( dataset, row - 1, column - 1, stacked, percent ) + base1 ) / 2 : base1;
        double topEnd = column < count - 1 ? ( top( dataset, row, column + 1, stacked, percent ) + top1 ) / 2 : top1;
        double baseEnd = column < count - 1 && stacked ? ( top( dataset, row - 1, column + 1, stacked, percent ) + base1 ) / 2 : base1;
        double[] xs = { xStart, x1, xEnd, xEnd, x1, xStart };
        double[] vs = { topStart, top1, topEnd, baseEnd, base1, baseStart };
        GeneralPath path = new GeneralPath();
        boolean horizontal = plot.getOrientation() == PlotOrientation.HORIZONTAL;
        for( int i = 0; i < xs.length; i++ ) {
            double y = rangeAxis.valueToJava2D( vs[i], dataArea, rangeEdge );
            float px = (float)( horizontal ? y : xs[i] );
            float py = (float)( horizontal ? xs[i] : y );
            if( i == 0 ) {
                path.moveTo( px, py );
            } else {
                path.lineTo( px, py );
            }
        }
        path.closePath();
        return path;
    }

    /**
     * Draws the outline of an item area.
     * @param g2 the graphics
     * @param renderer the renderer
     * @param dataArea the data area
     * @param plot the plot
     * @param domainAxis the domain axis
     * @param rangeAxis the range axis
     * @param dataset the dataset
     * @param row the row
     * @param column the column
     * @param stacked stack the rows
     * @param percent divide by the column total
     */
    static void drawOutlineSegment( Graphics2D g2, AreaRenderer renderer, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
                                    ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, boolean stacked, boolean percent ) {
        Shape area = createItemArea( dataArea, plot, domainAxis, rangeAxis, dataset, row, column, stacked, percent );
        g2.setPaint( renderer.getItemOutlinePaint( row, column ) );
        g2.setStroke( renderer.getItemOutlineStroke( row, column ) );
        g2.draw( area );
    }
}
