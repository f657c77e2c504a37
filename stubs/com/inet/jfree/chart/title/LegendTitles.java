// Addition to JFreeChart 1.0.19 used by the charts: a limit for the width of a legend, which
// the chart library's legend does not have. Labels wider than the limit are broken into lines
// between their words.
package com.inet.jfree.chart.title;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.block.Arrangement;
import org.jfree.chart.block.Block;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.LabelBlock;
import org.jfree.chart.block.LengthConstraintType;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.Range;
import org.jfree.ui.Size2D;
import org.jfree.util.SortOrder;

/**
 * Helpers for legends.
 */
public final class LegendTitles {

    private LegendTitles() {
    }

    /**
     * Limits the width of a legend: its items are arranged in at most the given width, their labels broken into lines
     * between words. A word wider than the width keeps its width.
     * @param legend the legend
     * @param maxWidth the largest width in points
     */
    public static void setMaxWidth( LegendTitle legend, double maxWidth ) {
        BlockContainer wrapper = new BlockContainer( new MaxWidth( legend, maxWidth ) );
        wrapper.add( legend.getItemContainer() );
        legend.setWrapper( wrapper );
    }

    /**
     * Arranges the single block of a container in at most a given width.
     */
    private static class MaxWidth implements Arrangement {

        private final LegendTitle legend;

        private final double maxWidth;

        MaxWidth( LegendTitle legend, double maxWidth ) {
            this.legend = legend;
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
            wrapLabels( g2, width );
            RectangleConstraint limited = new RectangleConstraint( 0, new Range( 0, Math.max( 0, width ) ), LengthConstraintType.RANGE,
                                                                   constraint.getHeight(), constraint.getHeightRange(),
                                                                   constraint.getHeightConstraintType() );
            Size2D size = new Size2D();
            for( Object o : container.getBlocks() ) {
                Block block = (Block)o;
                Size2D s = block.arrange( g2, limited );
                block.setBounds( new Rectangle2D.Double( 0, size.height, s.width, s.height ) );
                size.width = Math.max( size.width, s.width );
                size.height += s.height;
            }
            return size;
        }

        /**
         * Breaks the label of each legend item wider than the width into lines. The items of the legend are made by
         * the chart library from the legend items of its sources, in their order.
         * @param g2 the graphics that measures the labels
         * @param width the largest width of an item
         */
        private void wrapLabels( Graphics2D g2, double width ) {
            List<String> labels = new ArrayList<>();
            for( LegendItemSource source : legend.getSources() ) {
                LegendItemCollection items = source.getLegendItems();
                for( int i = 0; items != null && i < items.getItemCount(); i++ ) {
                    labels.add( items.get( i ).getLabel() );
                }
            }
            if( legend.getSortOrder() == SortOrder.DESCENDING ) {
                Collections.reverse( labels );
            }
            List<?> blocks = legend.getItemContainer().getBlocks();
            for( int i = 0; i < blocks.size() && i < labels.size(); i++ ) {
                // a legend item: its graphic and its label in a container, centered in another
                BlockContainer item = (BlockContainer)( (BlockContainer)blocks.get( i ) ).getBlocks().get( 0 );
                double excess = item.arrange( g2, RectangleConstraint.NONE ).width - width;
                if( excess <= 0 ) {
                    continue;
                }
                Block graphic = (Block)item.getBlocks().get( 0 );
                LabelBlock label = (LabelBlock)item.getBlocks().get( 1 );
                FontMetrics metrics = g2.getFontMetrics( label.getFont() );
                String text = labels.get( i );
                double lineWidth = metrics.stringWidth( text ) - excess;
                StringBuilder lines = new StringBuilder();
                String line = "";
                for( String word : text.split( " " ) ) {
                    if( !line.isEmpty() && metrics.stringWidth( line + ' ' + word ) > lineWidth ) {
                        lines.append( line ).append( '\n' );
                        line = word;
                    } else {
                        line = line.isEmpty() ? word : line + ' ' + word;
                    }
                }
                LabelBlock wrapped = new LabelBlock( lines.append( line ).toString(), label.getFont(), label.getPaint() );
                wrapped.setPadding( label.getPadding() );
                item.clear();
                item.add( graphic, legend.getLegendItemGraphicEdge() );
                item.add( wrapped );
            }
        }

        @Override
        public void clear() {
            // nothing is kept between arrangements
        }
    }
}
