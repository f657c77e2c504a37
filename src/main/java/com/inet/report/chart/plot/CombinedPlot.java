package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.ReportChartBuilder;
import com.inet.report.chart.ChartXmlUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents a plot which is composed of two or more
 * sub-plots. Only combinable plots can be added to an instance of this class.
 * <p>
 * To change the properties of axes you can use the following way:
 * <XMP>
 * ...
 * CombinedPlot plot = new CombinedPlot();
 * BarPlot bp = new BarPlot();
 * bp.setDataAxis(dataAxis);
 * bp.setCategoryAxis(categoryAxis);
 * plot.addPlot(bp);
 * chart.setPlot(plot);
 * ...
 * private void setProperties(Chart2 chart, BaseAxis dataAxis, BaseAxis categoryAxis) {
 *   CombinedPlot plot = (CombinedPlot) chart.getPlot();
 *   for (int i = 0; i < plot.size(); i++) {
 *     if (plot.getPlot(i) instanceof AbstractPlot) {
 *       AbstractPlot abstractPlot = (AbstractPlot) plot.getPlot(i);
 *       abstractPlot.setDataAxis(dataAxis);
 *       abstractPlot.setCategoryAxis(categoryAxis);
 *   }
 *  }
 * }
 * </XMP>
 *
 */
@PublicApi
public class CombinedPlot implements ChartPlot {
	public static final String TOKEN_COMBINED_PLOT = "CombinedPlot";
	private static final String TOKEN_TYPE = "type";

    /**
     * Combine type used when one plot should be combined with other
     * plots in the list.
     */
    public static final int COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS = 0;
    /**
     * Combine type used when one plot should be combined with other plots in the
     * list. This means that "data" and "category" axis switch their roles.
     */
    public static final int COMBINE_ONE_PLOT_WITH_COMMON_DATA_AXIS = 1;
    /**
     * Combine type used when all plots in the list are combined.
     */
    public static final int COMBINE_MULTIPLE_PLOTS_WITH_COMMON_GROUP_AXIS = 2;
    /**
     * Combine type to combine all the plots as they become a single
     * plot (typically used for continuous charts)
     */
    public static final int COMBINE_MULTIPLE_PLOTS_WITH_COMMON_DATA_AXIS = 3;

    /**
     * Holds only plots of one family: bar, line and area styles, or continuous and XY styles. The
     * family is fixed by the plot at index 0 (see addPlot).
     */
    private ArrayList<AbstractPlot> plots;

    private int combineType;

    /**
     * Create an empty CombinedPlot.
     *
     */
    public CombinedPlot() {
    	// Defaults to COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS (0).
    	this(COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS);
    }

    /**
     * Creates an Empty CombinedPlot with a specific combine Type.
     * By default <code>COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS</code>
     * @param combineType
     */
    public CombinedPlot(int combineType) {
    	// Accepts exactly the four COMBINE_ constants, 0 to 3. Anything else throws before the
    	// list exists.
    	if (combineType != COMBINE_MULTIPLE_PLOTS_WITH_COMMON_GROUP_AXIS &&
    		combineType != COMBINE_MULTIPLE_PLOTS_WITH_COMMON_DATA_AXIS &&
    		combineType != COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS &&
    		combineType != COMBINE_ONE_PLOT_WITH_COMMON_DATA_AXIS) {
    		throw new IllegalArgumentException("Unknown combination type.");
    	}
        this.plots = new ArrayList<AbstractPlot>();
        this.combineType = combineType;
    }

    /**
     * Appends the specified plot to the CombinedPlot.
     * Only plots of the same AbstractStyle can be added.
     *
     * @param plot the new sub-plot.
     */
    public void addPlot(AbstractPlot plot) {
    	// The first plot fixes the family. Each later plot must be in the same family as plot 0,
    	// otherwise it throws and the list is left unchanged.
    	if(plots.isEmpty()) {
    		if (isBarLineOrAreaStyle(plot) || isContinuousOrXYStyle(plot)) {
    			plots.add(plot);
    		} else {
    			throw new IllegalArgumentException("This is a not combinable plot");
    		}
    	} else {
    		AbstractPlot plot1 = plots.get(0);
    		if(isBarLineOrAreaStyle(plot1) && isBarLineOrAreaStyle(plot)) {
    			plots.add(plot);
    		} else if(isContinuousOrXYStyle(plot1) && isContinuousOrXYStyle(plot)) {
    			plots.add(plot);
    		} else {
    			throw new IllegalArgumentException("Cannot combine this plot with the other plots in the list.");
    		}
    	}
    }

    /**
     * Checks if the plot is of style Bar, Line or Area style
     * @param plot the plot to check
     * @return true if the plot is of style BarStyle, LineStyle or AreaStyle
     */
    static private boolean isBarLineOrAreaStyle(AbstractPlot plot) {
    	// Bar and area plots are matched against specific constants, so only BAR2D, BAR2D_PERCENT,
    	// BAR2D_STACKED, AREA2D_PERCENT and AREA2D_STACKED qualify. Any other bar or area style is
    	// not combinable. Every LineStyle is accepted.
    	ChartStyle style = plot.getStyle();
    	if(style.equals(BarStyle.BAR2D) || style.equals(BarStyle.BAR2D_PERCENT) ||
    			style.equals(BarStyle.BAR2D_STACKED)) {
    		return true;
    	} else if(style instanceof LineStyle) {
    		return true;
    	} else if(style.equals(AreaStyle.AREA2D_PERCENT) || style.equals(AreaStyle.AREA2D_STACKED)) {
    		return true;
    	} else {
    		return false;
    	}
    }

    /**
     * Checks if the plot is of style ContinuousStyle or XYStyle
     * @param plot the plot to check
     * @return true if the plot is of style ContinuousStyle or XYStyle
     */
    static private boolean isContinuousOrXYStyle(AbstractPlot plot) {
    	ChartStyle style = plot.getStyle();
    	if((style instanceof ContinuousStyle) || (style instanceof XYStyle)) {
    		return true;
    	} else {
    		return false;
    	}
    }

    /**
     * Removes the plot at the specified position in this CombinedPlot.
     * Shifts any subsequent plots to the left (subtracts one from their indices).
     * Returns the plot that was removed from the CombinedPlot.
     *
     * @param index the index of the plot to remove.
     * @return the plot that was removed.
     */
    public AbstractPlot removePlot(int index) {
        // Removal does not re-check types. The remaining plots are all in one family, so the new
        // plot 0 still fits the rule in addPlot.
        return plots.remove(index);
    }

    /**
     * Returns an element of this CombinedPlot.
     *
     * @param index the index of the requested Plot.
     * @return the requested plot.
     */
    public AbstractPlot getPlot(int index) {
        return plots.get(index);
    }

    /**
     * Return the number of <code>AbstractPlot</code> in this CombinedPlot.
     *
     * @return the number of <code>AbstractPlot</code>.
     */
    public int size() {
        return plots.size();
    }

    /**
     * Gets the combineType value.
     *
     * @return the combineType.
     */
    public int getCombineType() {
        return combineType;
    }

    /**
     * Sets the combineType value.
     * Possible values are <code>COMBINE_...</code>
     *
     * @param combineType the combineType to set.
     */
    public void setCombineType(int combineType) {
        if(combineType != COMBINE_MULTIPLE_PLOTS_WITH_COMMON_DATA_AXIS &&
        		combineType != COMBINE_MULTIPLE_PLOTS_WITH_COMMON_GROUP_AXIS &&
        		combineType != COMBINE_ONE_PLOT_WITH_COMMON_DATA_AXIS &&
        		combineType != COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS) {
        	throw new IllegalArgumentException("Unknown value of 'combineType': " + combineType);
        }
        // Same check as the constructor. readProperties relies on it to reject stored values
        // outside 0 to 3.
        this.combineType = combineType;
    }

	/* (non-Javadoc)
	 * @see com.inet.report.chart.plot.ChartPlot#refreshAutoTitles(com.inet.report.Chart2)
	 */
	@Override
	public void refreshAutoTitles(Chart2 chart) {
		for(int i=0; i<size(); i++) {
			getPlot(i).refreshAutoTitles(chart);
		}
		ReportChartBuilder.setAutoTitle(chart.getHeaderTitle(), "");
	}

	@Override
	public void saveProperties(PrintWriter pw, int indent) {
		// The post-increment writes the opening and closing tags at indent and the sub-plots at
		// indent + 1.
		String i1 = BaseUtils.getIndent(indent++);
		StringBuilder arg = new StringBuilder();
		ChartXmlUtils.appendAttribute(arg, TOKEN_TYPE, String.valueOf(getCombineType()));
		ChartXmlUtils.writeTag(pw, i1, TOKEN_COMBINED_PLOT, arg, false);

		// Sub-plots are written in list order. readProperties adds them back in document order, so
		// indices survive a save and reload.
		for (int i = 0; i < plots.size(); i++) {
			plots.get(i).saveProperties(pw, indent);
		}

		ChartXmlUtils.writeTag(pw, i1, TOKEN_COMBINED_PLOT, null, true);
	}

	@Override
	public List getReferencedObject() {
		// Concatenates the sub-plots' references in index order. Duplicates are kept, and an empty
		// plot gives an empty list.
		List list = new ArrayList();
		for (int i = 0; i < size(); i++) {
			if(getPlot(i) != null) {
				list.addAll(getPlot(i).getReferencedObject());
			}
		}
		return list;
	}

    @Override
    public void readProperties(Element element, Chart2 chart) {
	    // A missing attribute reads as an empty string, which keeps the current combine type. This
	    // parse is outside the try below, so a non-numeric value or an unknown type is thrown out
	    // of this method.
	    String attr = element.getAttribute(TOKEN_TYPE);
	    if (attr.length() > 0) {
	      setCombineType(Integer.parseInt(attr));
	    }
		NodeList nodes = element.getChildNodes();
		// Text and other non-element children are skipped. Elements not named "Plot" are ignored.
		for (int i =0; i<nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				Element currentEle = (Element) nodes.item(i);
				// Each child is handled on its own. An IllegalArgumentException, including a
				// family mismatch thrown by addPlot, is logged, and reading continues with the
				// next child.
				try {
					if (currentEle.getNodeName().equals("Plot")) {
						String s = currentEle.getAttribute("style");
						if (s.length() > 0) {
							AbstractPlot plot = ChartXmlUtils.getChartStyle(s).getDefaultPlot();
							if (plot == null) {
								throw new IllegalArgumentException("Reading sub plot failed.");
							}
							// The plot is added before its properties are read. If readProperties
							// then throws, the plot stays in the list with default settings.
							addPlot(plot);
							plot.readProperties(currentEle, chart);
						} else {
							throw new IllegalArgumentException("Chart style name missing.");
						}
					}
				} catch (IllegalArgumentException e) {
					BaseUtils.error("Parsing Chart2 failed!");
					BaseUtils.error(e);
				}
			}
		}
	}

    /* (non-Javadoc)
     * @see com.inet.report.chart.plot.ChartPlot#getDataset()
     */
    @Override
    public BaseDataset getDataset() {
        // Always null for a combined plot.
        return null;
    }

}
