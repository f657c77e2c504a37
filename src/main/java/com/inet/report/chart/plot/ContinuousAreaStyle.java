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
public class ContinuousAreaStyle  extends ContinuousStyle {

	/**
	 * The constructor is private, so these two constants are the only instances created in this
	 * class.
	 */
	public static final ContinuousAreaStyle AREA_NUMBER = new ContinuousAreaStyle(
            "ContinuousAreaStyle.AREA_NUMBER");

	public static final ContinuousAreaStyle AREA_DATE = new ContinuousAreaStyle(
            "ContinuousAreaStyle.AREA_DATE");

	private ContinuousAreaStyle(String name) {
		super(name);
	}

    @Override
    public boolean equals(Object object) {
		// Equal only if ChartStyle.equals agrees, the object is a ContinuousAreaStyle and the
		// names match.
		if (super.equals(object) == false){
			return false;
		}
    	if (!(object instanceof ContinuousAreaStyle)) {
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
        return new ContinuousAreaPlot(this);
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
	 * Maps a deserialized copy back to the matching constant, so comparisons against AREA_DATE and
	 * AREA_NUMBER keep working. Any other name resolves to null.
	 */
	private Object readResolve() throws ObjectStreamException {
		ContinuousAreaStyle style = null;
		if(equals(AREA_DATE)) {
			style = AREA_DATE;
		} else if(equals(AREA_NUMBER)) {
			style = AREA_NUMBER;
		}
		return style;
	}
}
