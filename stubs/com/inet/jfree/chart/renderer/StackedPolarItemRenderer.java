// Addition to JFreeChart 1.0.19 used by the charts: the polar renderer of stacked polar
// charts, whose series can all be filled at once.
package com.inet.jfree.chart.renderer;

import org.jfree.chart.renderer.DefaultPolarItemRenderer;

/**
 * Polar renderer for stacked series; later series are drawn first so the inner ones stay
 * visible.
 */
public class StackedPolarItemRenderer extends DefaultPolarItemRenderer {

    private Boolean allSeriesFilled;

    /**
     * Sets whether all series are filled.
     * @param filled TRUE or FALSE for all series, null to use the per-series setting
     */
    public void setAllSeriesFilled( Boolean filled ) {
        allSeriesFilled = filled;
        fireChangeEvent();
    }

    @Override
    public boolean isSeriesFilled( int series ) {
        if( allSeriesFilled != null ) {
            return allSeriesFilled.booleanValue();
        }
        return super.isSeriesFilled( series );
    }
}
