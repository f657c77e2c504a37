// Addition to JFreeChart 1.0.19 used by the charts: a category axis that can label only every
// n-th category, and can turn its labels by itself when they do not fit the width of a category.
package com.inet.jfree.chart.axis;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.CategoryLabelPosition;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.CategoryLabelWidthType;
import org.jfree.chart.axis.CategoryTick;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.text.TextBlock;
import org.jfree.ui.RectangleEdge;

/**
 * Category axis of the charts.
 */
public class CategoryAxis extends org.jfree.chart.axis.CategoryAxis {

    private int showEachNthTickLabel = 1;

    private boolean autoAdjustTickLabels;

    /**
     * The label positions set from outside; the turned positions replace them only while the labels do not fit.
     */
    private CategoryLabelPositions basePositions;

    private transient boolean adjusting;

    /**
     * Creates an axis without label.
     */
    public CategoryAxis() {
        super();
    }

    /**
     * @param label the axis label, may be null
     */
    public CategoryAxis( String label ) {
        super( label );
    }

    /**
     * Sets which labels are drawn: 1 for all, n for the first and every n-th after it.
     * @param n the step, at least 1
     */
    public void setShowEachNthTickLabel( int n ) {
        showEachNthTickLabel = Math.max( 1, n );
        fireChangeEvent();
    }

    /**
     * Sets whether the labels are turned by 45 or 90 degrees when they are wider than a category.
     * @param auto true to turn the labels as needed
     */
    public void setAutoAdjustTickLabels( boolean auto ) {
        autoAdjustTickLabels = auto;
        fireChangeEvent();
    }

    @Override
    public void setCategoryLabelPositions( CategoryLabelPositions positions ) {
        super.setCategoryLabelPositions( positions );
        if( !adjusting ) {
            basePositions = positions;
        }
    }

    /**
     * Chooses the label positions: the configured ones, or turned ones if the labels do not fit,
     * and makes them the positions the labels are drawn with.
     */
    private CategoryLabelPosition labelPosition( Graphics2D g2, List categories, Rectangle2D dataArea, RectangleEdge edge ) {
        CategoryLabelPositions base = basePositions != null ? basePositions : getCategoryLabelPositions();
        CategoryLabelPositions chosen = base;
        if( autoAdjustTickLabels && RectangleEdge.isTopOrBottom( edge ) && !categories.isEmpty() ) {
            double space = calculateCategorySize( categories.size(), dataArea, edge ) * showEachNthTickLabel;
            double widest = 0;
            for( Object category : categories ) {
                FontMetrics fm = g2.getFontMetrics( getTickLabelFont( (Comparable)category ) );
                widest = Math.max( widest, fm.stringWidth( category.toString() ) );
            }
            if( widest > space ) {
                chosen = widest > space * 2.5 ? CategoryLabelPositions.UP_90 : CategoryLabelPositions.UP_45;
            }
        }
        if( chosen != getCategoryLabelPositions() ) {
            // the labels are drawn with the positions of the axis
            adjusting = true;
            try {
                super.setCategoryLabelPositions( chosen );
            } finally {
                adjusting = false;
            }
        }
        return chosen.getLabelPosition( edge );
    }

    @Override
    public List refreshTicks( Graphics2D g2, AxisState state, Rectangle2D dataArea, RectangleEdge edge ) {
        List ticks = new ArrayList();
        if( dataArea.getHeight() <= 0.0 || dataArea.getWidth() < 0.0 ) {
            return ticks;
        }
        CategoryPlot plot = (CategoryPlot)getPlot();
        List categories = plot.getCategoriesForAxis( this );
        double max = 0.0;
        if( categories != null ) {
            CategoryLabelPosition position = labelPosition( g2, categories, dataArea, edge );
            float r = getMaximumCategoryLabelWidthRatio();
            if( r <= 0.0 ) {
                r = position.getWidthRatio();
            }
            float l;
            if( position.getWidthType() == CategoryLabelWidthType.CATEGORY ) {
                l = (float)calculateCategorySize( categories.size(), dataArea, edge );
            } else {
                l = (float)( RectangleEdge.isLeftOrRight( edge ) ? dataArea.getWidth() : dataArea.getHeight() );
            }
            int index = 0;
            for( Object o : categories ) {
                Comparable category = (Comparable)o;
                g2.setFont( getTickLabelFont( category ) );
                TextBlock label = index % showEachNthTickLabel == 0 ? createLabel( category, l * r, edge, g2 ) : new TextBlock();
                if( RectangleEdge.isTopOrBottom( edge ) ) {
                    max = Math.max( max, calculateTextBlockHeight( label, position, g2 ) );
                } else {
                    max = Math.max( max, calculateTextBlockWidth( label, position, g2 ) );
                }
                ticks.add( new CategoryTick( category, label, position.getLabelAnchor(), position.getRotationAnchor(), position.getAngle() ) );
                index++;
            }
        }
        state.setMax( max );
        return ticks;
    }
}
