// Addition to JFreeChart 1.0.19 used by the charts: draws the total of each stacked column
// beyond the end of the stack, formatted by a label generator.
package com.inet.jfree.chart.renderer.category;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.text.TextUtilities;
import org.jfree.ui.TextAnchor;

/**
 * Totals of stacked bars.
 */
final class StackTotals {

    private StackTotals() {
    }

    /**
     * Draws the total of a column.
     * @param g2 the graphics
     * @param renderer the renderer (font and paint of the labels)
     * @param generator the label generator of the totals
     * @param dataArea the data area
     * @param plot the plot
     * @param domainAxis the domain axis
     * @param rangeAxis the range axis
     * @param dataset the dataset
     * @param column the column
     * @param depth the 3D offset added beyond the stack
     */
    static void draw( Graphics2D g2, AbstractCategoryItemRenderer renderer, CategoryItemLabelGenerator generator, Rectangle2D dataArea,
                      CategoryPlot plot, CategoryAxis domainAxis, ValueAxis rangeAxis, CategoryDataset dataset, int column, double depth ) {
        double positive = 0;
        double negative = 0;
        for( int r = 0; r < dataset.getRowCount(); r++ ) {
            Number n = dataset.getValue( r, column );
            if( n != null ) {
                if( n.doubleValue() >= 0 ) {
                    positive += n.doubleValue();
                } else {
                    negative += n.doubleValue();
                }
            }
        }
        double total = positive + negative;
        DefaultCategoryDataset totals = new DefaultCategoryDataset();
        totals.addValue( total, "Total", dataset.getColumnKey( column ) );
        String label = generator.generateLabel( totals, 0, 0 );
        if( label == null ) {
            return;
        }
        double end = total >= 0 ? positive : negative;
        double x = domainAxis.getCategoryMiddle( column, dataset.getColumnCount(), dataArea, plot.getDomainAxisEdge() );
        double y = rangeAxis.valueToJava2D( end, dataArea, plot.getRangeAxisEdge() );
        g2.setFont( renderer.getBaseItemLabelFont() );
        g2.setPaint( renderer.getBaseItemLabelPaint() );
        boolean up = ( total >= 0 ) != rangeAxis.isInverted();
        if( plot.getOrientation() == PlotOrientation.HORIZONTAL ) {
            TextUtilities.drawAlignedString( label, g2, (float)( y + ( up ? 3 + depth : -3 ) ), (float)( x - depth / 2 ),
                                             up ? TextAnchor.CENTER_LEFT : TextAnchor.CENTER_RIGHT );
        } else {
            TextUtilities.drawAlignedString( label, g2, (float)( x + depth / 2 ), (float)( y + ( up ? -3 - depth : 3 ) ),
                                             up ? TextAnchor.BOTTOM_CENTER : TextAnchor.TOP_CENTER );
        }
    }
}
