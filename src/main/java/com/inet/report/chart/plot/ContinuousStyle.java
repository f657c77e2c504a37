package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.chart.axis.ContinuousDateAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;

import java.util.List;

/**
 * A class representing one common base class for all continuous styles.
 *
 */
public abstract class ContinuousStyle extends ChartStyle {

	protected ContinuousStyle(String name) {
		super(name);
	}

	/* (non-Javadoc)
	 * @see com.inet.report.chart.plot.ChartStyle#getAllowedDatasets(com.inet.report.Chart2)
	 */
	@Override
	abstract public List getAllowedDatasets(Chart2 chart);
	/* (non-Javadoc)
	 * @see com.inet.report.chart.plot.ChartStyle#getDefaultPlot()
	 */
	@Override
	abstract public AbstractPlot getDefaultPlot() ;

	/**
	 * Get the corresponding axis type for the current continuous style.
	 *
	 * @return corresponding Axis
	 */
	public com.inet.report.chart.axis.ContinuousAxis getDefaultAxis() {
		// The axis type follows the name suffix. For example,
		// "ContinuousBarStyle.BAR_STACKED_DATE" gives a ContinuousDateAxis. A name with neither
		// suffix gives null. Each call returns a new axis.
		if (toString().endsWith("_DATE")) {
			return new ContinuousDateAxis();
		} else if (toString().endsWith("_NUMBER")) {
			return new ContinuousNumberAxis();
		}
		return null;
	}

	/**
	 * Uses the same suffix rule as getDefaultAxis, so isNumber and isDate are never both true.
	 */
	public boolean isNumber() {
		return toString().endsWith("_NUMBER");
	}

	public boolean isDate() {
		return toString().endsWith("_DATE");
	}
}
