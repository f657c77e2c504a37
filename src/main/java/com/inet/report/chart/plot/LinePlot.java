package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;

import javax.annotation.Nonnull;

/**
 * A line plot with a category axis and a data axis.
 */
@PublicApi
public class LinePlot extends AbstractLinePlot {

    /**
     * The field type is LineStyle, so this plot can only hold a line style.
     */
    private LineStyle style;

    /**
     * Creates a plot of the given style.
     *
     * @param style the style
     */
    public LinePlot( @Nonnull LineStyle style ) {
        // The @Nonnull annotation is not enforced at runtime, so a null style is rejected here.
        if( style == null ) {
            throw new IllegalArgumentException( "Parameter 'style' is null." );
        }
        this.style = style;
    }

    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * Sets the style.
     *
     * @param style the style
     */
    public void setStyle( @Nonnull LineStyle style ) {
        if( style == null ) {
            throw new IllegalArgumentException( "Parameter 'style' is null." );
        }
        this.style = style;
    }
}
