package com.inet.report.chart.jfree;

import com.inet.report.chart.ChartColorMap;
import com.inet.report.chart.plot.AbstractPlot;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.List;

import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.xy.XYDataset;

/**
 * The drawing supplier of the report charts. It hands out the colors fixed by the data first,
 * then the color sequence of the plot, and the outline, stroke and item shape of the plot.
 */
public class InetDrawingSupplier extends DefaultDrawingSupplier {

    private ChartColorMap colorMap;

    private Paint[] colorSequence = AbstractPlot.DEFAULT_COLOR_SEQUENCE;

    private Color outlineColor;

    private Stroke outlineStroke;

    private Stroke stroke;

    private Shape itemShape;

    private Double shapeScale;

    private int paintIndex;

    /**
     * Sets the colors that the data fixes; they are handed out first, in their order.
     *
     * @param colorMap the colors, may be null
     */
    public void setColorMap( ChartColorMap colorMap ) {
        this.colorMap = colorMap;
    }

    /**
     * Returns whether the colors come from the data: then all plots of a combined chart share
     * this supplier, so equal keys get equal colors.
     *
     * @return true if the data fixes colors
     */
    public boolean isShared() {
        // An empty color map counts as no map, so such a supplier is not shared.
        return colorMap != null && !colorMap.getColors().isEmpty();
    }

    /**
     * @param sequence the colors of the series, null for the default colors
     */
    public void setColorSequence( Paint[] sequence ) {
        // The array is copied, so later changes to the caller's array do not change the colors
        // handed out.
        this.colorSequence = sequence == null || sequence.length == 0 ? AbstractPlot.DEFAULT_COLOR_SEQUENCE : sequence.clone();
    }

    /**
     * @param color the outline color of the items
     */
    public void setOutlineColor( Color color ) {
        this.outlineColor = color;
    }

    /**
     * @param stroke the outline stroke of the items
     */
    public void setOutlineStroke( Stroke stroke ) {
        this.outlineStroke = stroke;
    }

    /**
     * @param stroke the stroke of the lines
     */
    public void setStroke( Stroke stroke ) {
        this.stroke = stroke;
    }

    /**
     * @param shape the shape of the items, null for the default shapes
     */
    public void setItemShape( Shape shape ) {
        this.itemShape = shape;
    }

    /**
     * @param scale the scale of the default shapes, null for none
     */
    public void setShapeScale( Double scale ) {
        this.shapeScale = scale;
    }

    @Override
    public Paint getNextPaint() {
        // The index counts every call, so the color sequence goes on where the fixed colors stop
        // instead of starting over. With 3 fixed colors, the fourth call gets colorSequence[3],
        // not colorSequence[0].
        int index = paintIndex++;
        if( colorMap != null ) {
            List<Color> fixed = colorMap.getColors();
            if( index < fixed.size() ) {
                return fixed.get( index );
            }
        }
        // Wraps around the sequence: with the 12 default colors, the 13th call (index 12) gets the
        // first color again. The length is never zero, because the setter replaces a null or empty
        // array with the defaults.
        return colorSequence[index % colorSequence.length];
    }

    @Override
    public Paint getNextOutlinePaint() {
        return outlineColor != null ? outlineColor : super.getNextOutlinePaint();
    }

    @Override
    public Stroke getNextOutlineStroke() {
        return outlineStroke != null ? outlineStroke : super.getNextOutlineStroke();
    }

    @Override
    public Stroke getNextStroke() {
        return stroke != null ? stroke : super.getNextStroke();
    }

    @Override
    public Shape getNextShape() {
        if( itemShape != null ) {
            // The same shape serves every series, and the shape sequence of the default supplier
            // does not advance.
            return itemShape;
        }
        Shape shape = super.getNextShape();
        if( shapeScale != null ) {
            // Scales both axes by the same factor about the origin. A scale of 2.0 doubles the
            // width and height of each default shape.
            return AffineTransform.getScaleInstance( shapeScale.doubleValue(), shapeScale.doubleValue() ).createTransformedShape( shape );
        }
        return shape;
    }

    /**
     * Gives the series of a renderer their paints, shapes and strokes from this supplier, so the
     * renderer keeps them when its plot is merged into a plot with another supplier.
     *
     * @param renderer a category or XY renderer that belongs to a plot
     */
    public void fixSeriesPaints( AbstractRenderer renderer ) {
        int count = 0;
        if( renderer instanceof AbstractCategoryItemRenderer ) {
            CategoryPlot plot = ( (AbstractCategoryItemRenderer)renderer ).getPlot();
            // Takes the dataset at the renderer's own index in the plot, so a secondary renderer
            // counts only its own series.
            CategoryDataset dataset = plot == null ? null : plot.getDataset( plot.getIndexOf( (AbstractCategoryItemRenderer)renderer ) );
            count = dataset == null ? 0 : dataset.getRowCount();
        } else if( renderer instanceof AbstractXYItemRenderer ) {
            XYPlot plot = ( (AbstractXYItemRenderer)renderer ).getPlot();
            XYDataset dataset = plot == null ? null : plot.getDataset( plot.getIndexOf( (AbstractXYItemRenderer)renderer ) );
            count = dataset == null ? 0 : dataset.getSeriesCount();
        }
        // The count stays zero for other renderer kinds, or when the plot or dataset is missing,
        // and then nothing is set.
        for( int i = 0; i < count; i++ ) {
            if( renderer.getSeriesPaint( i ) == null ) {
                // Only series that have no paint yet get one, so paints set before stay. Passing
                // false sends no change event for each series set.
                renderer.setSeriesPaint( i, getNextPaint(), false );
            }
            if( renderer.getSeriesShape( i ) == null ) {
                renderer.setSeriesShape( i, getNextShape(), false );
            }
            if( renderer.getSeriesStroke( i ) == null ) {
                renderer.setSeriesStroke( i, getNextStroke(), false );
            }
        }
    }
}
