// Addition to JFreeChart 1.0.19 used by the charts: a legend that takes over the sources and
// look of another legend; at the left or right it wraps its items into further columns when
// they do not fit the height.
package com.inet.jfree.chart.title;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.jfree.chart.block.Arrangement;
import org.jfree.chart.block.Block;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.FlowArrangement;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.title.LegendTitle;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.Size2D;
import org.jfree.ui.VerticalAlignment;

/**
 * Legend with several columns.
 */
public class MultiColumnLegendTitle extends LegendTitle {

    /**
     * Creates a legend like the given one.
     * @param legend the legend to take sources and look from
     */
    public MultiColumnLegendTitle( LegendTitle legend ) {
        super( legend.getSources()[0], new FlowArrangement( HorizontalAlignment.CENTER, VerticalAlignment.CENTER, 2, 2 ), new Columns( 8 ) );
        setSources( legend.getSources() );
        setPosition( legend.getPosition() );
        setHorizontalAlignment( legend.getHorizontalAlignment() );
        setVerticalAlignment( legend.getVerticalAlignment() );
        setItemFont( legend.getItemFont() );
        setItemPaint( legend.getItemPaint() );
        setItemLabelPadding( legend.getItemLabelPadding() );
        setBackgroundPaint( legend.getBackgroundPaint() );
        setFrame( legend.getFrame() );
        setMargin( legend.getMargin() );
        setPadding( legend.getPadding() );
        setLegendItemGraphicEdge( legend.getLegendItemGraphicEdge() );
        setLegendItemGraphicAnchor( legend.getLegendItemGraphicAnchor() );
        setLegendItemGraphicLocation( legend.getLegendItemGraphicLocation() );
        setSortOrder( legend.getSortOrder() );
    }

    /**
     * Arranges blocks from top to bottom and starts a new column when the height is used up.
     */
    private static class Columns implements Arrangement {

        private final double gap;

        Columns( double gap ) {
            this.gap = gap;
        }

        @Override
        public void add( Block block, Object key ) {
            // the blocks are taken from the container when arranged
        }

        @Override
        public Size2D arrange( BlockContainer container, Graphics2D g2, RectangleConstraint constraint ) {
            double maxHeight = Double.POSITIVE_INFINITY;
            if( constraint.getHeightRange() != null && constraint.getHeightRange().getUpperBound() > 0 ) {
                maxHeight = constraint.getHeightRange().getUpperBound();
            } else if( constraint.getHeight() > 0 ) {
                maxHeight = constraint.getHeight();
            }
            List<?> blocks = container.getBlocks();
            double x = 0;
            double y = 0;
            double columnWidth = 0;
            double height = 0;
            for( Object o : blocks ) {
                Block block = (Block)o;
                Size2D size = block.arrange( g2, RectangleConstraint.NONE );
                if( y > 0 && y + size.height > maxHeight ) {
                    x += columnWidth + gap;
                    y = 0;
                    columnWidth = 0;
                }
                block.setBounds( new Rectangle2D.Double( x, y, size.width, size.height ) );
                y += size.height;
                columnWidth = Math.max( columnWidth, size.width );
                height = Math.max( height, y );
            }
            return constraint.calculateConstrainedSize( new Size2D( x + columnWidth, height ) );
        }

        @Override
        public void clear() {
            // nothing is kept between arrangements
        }
    }
}
