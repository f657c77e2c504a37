/*
 * Models a line chart over a continuous number or date category axis, built on AbstractLinePlot
 * and paired with a ContinuousLineStyle. The constructor takes the category axis from the style
 * and a new ContinuousNumberAxis for data. setCategoryAxis keeps the axis class in line with the
 * style, and setStyle replaces the axis when the style changes.
 */
package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.ArgumentExceptions;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ContinuousDateAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;

@PublicApi
public class ContinuousLinePlot extends AbstractLinePlot {

	public static final ContinuousLineStyle DEFAULT_LINE_STYLE = ContinuousLineStyle.LINE_NUMBER;
	private ContinuousLineStyle style;

	public ContinuousLinePlot () {
		this(DEFAULT_LINE_STYLE);
	}


	public ContinuousLinePlot (ContinuousLineStyle style) {
		if(style == null) {
			throw ArgumentExceptions.nullArgument("style");
		}
		this.style = style;
		super.setCategoryAxis((BaseAxis) style.getDefaultAxis());
		super.setDataAxis(new ContinuousNumberAxis());
	}

    /**
     * Sets the CategoryAxis used by this plot.
     *
     * @param axis the CategoryAxis
     */
    public void setCategoryAxis(com.inet.report.chart.axis.ContinuousAxis axis) {
    	// LINE_DATE accepts only a ContinuousDateAxis and LINE_NUMBER only a ContinuousNumberAxis;
    	// accepted number axes are then set to automatic scaling.
    	if (getStyle().equals(ContinuousLineStyle.LINE_DATE)) {
    		if (!(axis instanceof ContinuousDateAxis)) {
    			throw new IllegalArgumentException("This chart type supports only ContinuousDateAxis");
    		}
    	} else if (getStyle().equals(ContinuousLineStyle.LINE_NUMBER)) {
    		if (!(axis instanceof ContinuousNumberAxis)) {
    			throw new IllegalArgumentException("This chart type supports only ContinuousNumberAxis");
    		}
    	}
    	if (axis instanceof ContinuousNumberAxis) {
    		((ContinuousNumberAxis)axis).setAutomaticScale(true);
    	}

    	super.setCategoryAxis((BaseAxis) axis);
    }

    /**
     * Sets the DataAxis used by this plot.
     *
     * @param axis the DataAxis
     */
    public void setDataAxis(ContinuousNumberAxis axis) {
    	super.setDataAxis(axis);
    }

	/* (non-Javadoc)
	 * @see com.inet.report.chart.plot.AbstractPlot#getStyle()
	 */
	@Override
	public ChartStyle getStyle() {
		return style;
	}

    /**
     * Sets the style value.
     *
     * @param style the style.
     */
    public void setStyle(ContinuousLineStyle style) {
    	if(style == null) {
			throw ArgumentExceptions.nullArgument("style");
		}
    	// A call with the same style leaves the axis alone. Otherwise the old axis settings are
    	// copied to a fresh default axis, and the style is set first so that the check in
    	// setCategoryAxis (for example LINE_DATE with a ContinuousDateAxis) passes.
    	if (!getStyle().equals(style)) {
    		com.inet.report.chart.axis.ContinuousAxis newCategoryAxis = style.getDefaultAxis();
    		getCategoryAxis().copyTo((BaseAxis) newCategoryAxis);
    		this.style = style;
    		setCategoryAxis(newCategoryAxis);
    	}
    	this.style = style;
    }

}
