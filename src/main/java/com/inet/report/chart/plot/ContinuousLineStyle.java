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
public class ContinuousLineStyle  extends ContinuousStyle {

	/**
	 * The constructor is private, so these two constants are the only instances created in this
	 * class.
	 */
	public static final ContinuousLineStyle LINE_NUMBER = new ContinuousLineStyle(
            "ContinuousLineStyle.LINE_NUMBER");

	public static final ContinuousLineStyle LINE_DATE = new ContinuousLineStyle(
            "ContinuousLineStyle.LINE_DATE");

	private ContinuousLineStyle(String name) {
		super(name);
	}

    @Override
    public boolean equals(Object object) {
		// Equal only if ChartStyle.equals agrees, the object is a ContinuousLineStyle and the
		// names match.
		if (super.equals(object) == false){
			return false;
		}
    	if (!(object instanceof ContinuousLineStyle)) {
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
        return new ContinuousLinePlot(this);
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
	 * Maps a deserialized copy back to LINE_DATE or LINE_NUMBER. Any other name resolves to null.
	 */
	private Object readResolve() throws ObjectStreamException {
		ContinuousLineStyle style = null;
		if(equals(LINE_DATE)) {
			style = LINE_DATE;
		} else if(equals(LINE_NUMBER)) {
			style = LINE_NUMBER;
		}
		return style;
	}
}
