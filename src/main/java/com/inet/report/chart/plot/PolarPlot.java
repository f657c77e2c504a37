package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;

import javax.annotation.Nonnull;

/**
 * A polar plot: the categories are the angles, the data axis is the radius.
 */
@PublicApi
public class PolarPlot extends StandardPlot {

    /**
     * The field type is PolarStyle, so this plot can only hold a polar style.
     */
    private PolarStyle style;

    /**
     * Creates a plot of the given style.
     *
     * @param style the style
     */
    public PolarPlot( @Nonnull PolarStyle style ) {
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
    public void setStyle( @Nonnull PolarStyle style ) {
        if( style == null ) {
            throw new IllegalArgumentException( "Parameter 'style' is null." );
        }
        this.style = style;
    }
}
