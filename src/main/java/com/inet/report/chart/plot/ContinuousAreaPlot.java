/*
 * Models an area chart over a continuous number or date category axis, pairing a
 * ContinuousAreaStyle with the matching axis class. The constructor takes the category axis from
 * the style and uses a new ContinuousNumberAxis for data. setCategoryAxis enforces the
 * style-to-axis pairing, and setStyle swaps in a fresh axis of the new kind while carrying over
 * the old axis settings.
 */
package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.ArgumentExceptions;
import com.inet.report.Chart2;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ContinuousDateAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;

import org.w3c.dom.Element;

@PublicApi
public class ContinuousAreaPlot extends StandardPlot {

	public static final ContinuousAreaStyle DEFAULT_AREA_STYLE = ContinuousAreaStyle.AREA_NUMBER;
	private ContinuousAreaStyle style;

	public ContinuousAreaPlot () {
		this(DEFAULT_AREA_STYLE);
	}


	public ContinuousAreaPlot (ContinuousAreaStyle style) {
		// A null style is rejected first, since getStyle, setCategoryAxis and setStyle all call
		// methods on the stored style.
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
    	if (getStyle().equals(ContinuousAreaStyle.AREA_DATE)) {
    		if (!(axis instanceof ContinuousDateAxis)) {
    			throw new IllegalArgumentException("This chart type supports only ContinuousDateAxis");
    		}
    	} else if (getStyle().equals(ContinuousAreaStyle.AREA_NUMBER)) {
    		if (!(axis instanceof ContinuousNumberAxis)) {
    			throw new IllegalArgumentException("This chart type supports only ContinuousNumberAxis");
    		}
    	}
    	// Any number axis passed in is switched to automatic scaling before it is stored, whatever
    	// scale settings it carried.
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
    public void setStyle(ContinuousAreaStyle style) {
    	if(style == null) {
			throw ArgumentExceptions.nullArgument("style");
		}
    	// On a real change, for example AREA_NUMBER to AREA_DATE, a new ContinuousDateAxis
    	// receives the old axis settings. The style is assigned before setCategoryAxis so that its
    	// type check compares against AREA_DATE rather than throwing.
    	if (!getStyle().equals(style)) {
    		com.inet.report.chart.axis.ContinuousAxis newCategoryAxis = style.getDefaultAxis();
    		getCategoryAxis().copyTo((BaseAxis) newCategoryAxis);
    		this.style = style;
    		setCategoryAxis(newCategoryAxis);
    	}
    	this.style = style;
    }


	@Override
	public void readProperties(Element element, Chart2 chart) {
		super.readProperties(element, chart);
	}
}
