// Addition to JFreeChart 1.0.19 used by the charts: a limit for the width of a legend, which
// the chart library's legend does not have.
package com.inet.jfree.chart.title;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.block.Arrangement;
import org.jfree.chart.block.Block;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.LengthConstraintType;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.Range;
import org.jfree.ui.Size2D;

/**
 * Helpers for legends.
 */
public final class LegendTitles {

    private LegendTitles() {
    }

    /**
     * Limits the width of a legend: its items are arranged in at most the given width.
     * @param legend the legend
     * @param maxWidth the largest width in points
     */
    public static void setMaxWidth( LegendTitle legend, double maxWidth ) {
        BlockContainer wrapper = new BlockContainer( new MaxWidth( maxWidth ) );
        wrapper.add( legend.getItemContainer() );
        legend.setWrapper( wrapper );
    }

    /**
     * Arranges the single block of a container in at most a given width.
     */
    private static class MaxWidth implements Arrangement {

        private final double maxWidth;

        MaxWidth( double maxWidth ) {
            this.maxWidth = maxWidth;
        }

        @Override
        public void add( Block block, Object key ) {
            // the block is taken from the container when arranged
        }

        @Override
        public Size2D arrange( BlockContainer container, Graphics2D g2, RectangleConstraint constraint ) {
            double width = maxWidth;
            if( constraint.getWidthConstraintType() != LengthConstraintType.NONE ) {
                width = Math.min( width, constraint.getWidthRange() != null ? constraint.getWidthRange().getUpperBound() : constraint.getWidth() );
            }
            RectangleConstraint limited = new RectangleConstraint( 0, new Range( 0, Math.max( 0, width ) ), LengthConstraintType.RANGE,
                                                                   constraint.getHeight(), constraint.getHeightRange(),
                                                                   constraint.getHeightConstraintType() );
            Size2D size = new Size2D();
            for( Object o : container.getBlocks() ) {
                Block block = (Block)o;
                Size2D s = block.arrange( g2, limited );
                s.width = Math.min( s.width, width );
                block.setBounds( new Rectangle2D.Double( 0, size.height, s.width, s.height ) );
                size.width = Math.max( size.width, s.width );
                size.height += s.height;
            }
            return size;
        }

        @Override
        public void clear() {
            // nothing is kept between arrangements
        }
    }
}
