package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.ArgumentExceptions;
import com.inet.report.Chart2;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ContinuousDateAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.ChartXmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@PublicApi
public class ContinuousBarPlot extends StandardPlot {
	/**
	 * Element name shared by buildProperties, which writes the overlapping flag, and readProperties, which
	 * reads it back.
	 */
	private static final String TOKEN_BAR_OVERLAPPING = "BarOverlapping";


	public static final ContinuousBarStyle DEFAULT_BAR_STYLE = ContinuousBarStyle.BAR_NUMBER;
	private ContinuousBarStyle style;

	/**
	 * Bars overlap by default. The flag stays true when the saved element is missing or its value
	 * is empty.
	 */
	private boolean overlapping = true;

	public ContinuousBarPlot () {
		this(DEFAULT_BAR_STYLE);
	}


	/**
	 * The default axis goes through the super setters directly. It skips the type check and
	 * setAutomaticScale in setCategoryAxis.
	 */
	public ContinuousBarPlot (ContinuousBarStyle style) {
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
    	// The axis type is checked for BAR_DATE and BAR_NUMBER.
    	if (getStyle().equals(ContinuousBarStyle.BAR_DATE)) {
    		if (!(axis instanceof ContinuousDateAxis)) {
    			throw new IllegalArgumentException("This chart type supports only ContinuousDateAxis");
    		}
    	} else if (getStyle().equals(ContinuousBarStyle.BAR_NUMBER)) {
    		if (!(axis instanceof ContinuousNumberAxis)) {
    			throw new IllegalArgumentException("This chart type supports only ContinuousNumberAxis");
    		}
    	}
    	// Mutates the caller's axis: any manual scale on it is switched to automatic.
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
    public void setStyle(ContinuousBarStyle style) {
    	if(style == null) {
			throw ArgumentExceptions.nullArgument("style");
		}
    	// On a real style change, the old category-axis settings are copied onto a fresh default
    	// axis for the new style. An equal style keeps the current axis.
    	if (!getStyle().equals(style)) {
    		com.inet.report.chart.axis.ContinuousAxis newCategoryAxis = style.getDefaultAxis();
    		getCategoryAxis().copyTo((BaseAxis) newCategoryAxis);
    		this.style = style;
    		setCategoryAxis(newCategoryAxis);
    	}
    	this.style = style;
    }



    /**
     * Gets the overlapping of bars in the plot.
     *
     * @return overlapping of bars in the plot.
     */
    public boolean isOverlapping() {
        return overlapping;
    }


    /**
     * Sets the overlapping value.
     *
     * @param overlapping the overlapping.
     */
   public void setOverlapping(boolean overlapping) {
        this.overlapping = overlapping;
    }


	@Override
	public void readProperties(Element element, Chart2 chart) {
		// Base properties are read first. Only the overlapping flag is added here.
		super.readProperties(element, chart);

	    NodeList nodeList = element.getChildNodes();
	    for (int i = 0; i < nodeList.getLength(); i++) {
	      if (nodeList.item(i) instanceof Element) {
	        Element ele = (Element)nodeList.item(i);
	        String nodeName = ele.getNodeName();
	        // Single node entries
	        if (nodeName.equals(TOKEN_BAR_OVERLAPPING)) {
	          String s = ele.getAttribute("value");
	          // Boolean.valueOf yields true only for "true", ignoring case. For example, "yes"
	          // reads as false.
	          if ((s != null) && (s.length() > 0)) {
	            setOverlapping(Boolean.valueOf(s).booleanValue());
	          }
	        }
	      }
	    }
	}

	/* (non-Javadoc)
	 * @see com.inet.report.chart.plot.StandardPlot#buildProperties(int)
	 */
	@Override
	protected StringBuilder buildProperties(int indent) {
		// Appends the overlapping entry after the base properties. Its name must match what
		// readProperties looks for.
		StringBuilder sb = super.buildProperties(indent);

		ChartXmlUtils.appendValueElement(sb, indent,TOKEN_BAR_OVERLAPPING , String.valueOf(isOverlapping()));
		return sb;
	}
}
