package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * A class representing the style of a chart. The style defines the
 * chart type. This class enables enumeration of all available styles.
 * To check equality compare the string representation.
 *
 */
@PublicApi
public class ContinuousBarStyle extends ContinuousStyle {

	/**
	 * The constructor is private, so these four constants are the only instances created in this
	 * class.
	 */
	public static final ContinuousBarStyle BAR_NUMBER = new ContinuousBarStyle(
            "ContinuousBarStyle.BAR_NUMBER");

	public static final ContinuousBarStyle BAR_DATE = new ContinuousBarStyle(
            "ContinuousBarStyle.BAR_DATE");

	public static final ContinuousBarStyle BAR_STACKED_NUMBER = new ContinuousBarStyle(
	"ContinuousBarStyle.BAR_STACKED_NUMBER");

	public static final ContinuousBarStyle BAR_STACKED_DATE = new ContinuousBarStyle(
	    "ContinuousBarStyle.BAR_STACKED_DATE");

	private ContinuousBarStyle(String name) {
		super(name);
	}

    @Override
    public boolean equals(Object object) {
		// Equal only if ChartStyle.equals agrees, the object is a ContinuousBarStyle and the names
		// match.
		if (super.equals(object) == false){
			return false;
		}
    	if (!(object instanceof ContinuousBarStyle)) {
			return false;
		}
		if (!toString().equals(object.toString())) {
			return false;
		}
		return true;
    }

    /**
     * Get the default plot type for the current chart style.
     *
     * @return an AbstractPlot.
     */
    @Override
    public AbstractPlot getDefaultPlot() {
        return new ContinuousBarPlot(this);
      }

	/* (non-Javadoc)
	 * @see com.inet.report.chart.plot.ContinuousStyle#getAllowedDatasets(com.inet.report.Chart2)
	 */
	@Override
	public List getAllowedDatasets(Chart2 chart) {
		// Builds new dataset objects on every call, one of each of the four kinds. The caller gets
		// its own list.
		ArrayList list = new ArrayList(4);
		list.add(new ForAllRecordsDataset(chart));
		list.add(new ForEachRecordDataset(chart));
		list.add(new OneGroupDataset(chart));
		list.add(new TwoGroupsDataset(chart));
		return list;
	}

	/**
	 * Returns true if this style represents a simple (not stacked) bar
	 */
	public boolean isSimpleBar() {
	    // isSimpleBar and isStackedBar split the four constants, so exactly one of them is true
	    // for each constant.
	    return equals(BAR_NUMBER) || equals(BAR_DATE);
	}

	/**
	 * Returns true if this style represents a stacked bar
	 */
	public boolean isStackedBar() {
	    return equals(BAR_STACKED_NUMBER) || equals(BAR_STACKED_DATE);
	}

	/**
	 * Maps a deserialized copy back to its constant so equality and identity checks against the
	 * four constants hold. Any other name resolves to null.
	 */
	private Object readResolve() throws ObjectStreamException {
		ContinuousBarStyle style = null;
		if(equals(BAR_DATE)) {
			style = BAR_DATE;
		} else if(equals(BAR_NUMBER)) {
			style = BAR_NUMBER;
		} else if(equals(BAR_STACKED_NUMBER)) {
		    style = BAR_STACKED_NUMBER;
		} else if(equals(BAR_STACKED_DATE)) {
		    style = BAR_STACKED_DATE;
		}
		return style;
	}
}
