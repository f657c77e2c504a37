package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;

import javax.annotation.Nonnull;

/**
 * An area plot with a category axis and a data axis.
 */
@PublicApi
public class AreaPlot extends StandardPlot {

    private AreaStyle style;

    /**
     * Creates a plot of the given style.
     *
     * @param style the style
     */
    public AreaPlot( @Nonnull AreaStyle style ) {
        // The @Nonnull annotation is not checked at run time, so this check keeps getStyle from
        // ever returning null.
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
    public void setStyle( @Nonnull AreaStyle style ) {
        if( style == null ) {
            throw new IllegalArgumentException( "Parameter 'style' is null." );
        }
        this.style = style;
    }
}
