package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.chart.dataset.BaseDataset;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The plot of a chart: a single plot, or plots combined into one chart.
 */
@PublicApi
public interface ChartPlot {

    /**
     * Sets the automatic titles of the chart and the axes from the fields of the data.
     *
     * @param chart the chart
     */
    void refreshAutoTitles( Chart2 chart );

    /**
     * Writes the plot to the report file.
     *
     * @param pw the writer
     * @param indent the indentation level
     */
    void saveProperties( PrintWriter pw, int indent );

    /**
     * Returns the formulas and fields this plot refers to.
     *
     * @return the objects
     */
    List getReferencedObject();

    /**
     * Reads the plot from its element in the report file.
     *
     * @param element the element
     * @param chart the chart
     */
    void readProperties( Element element, Chart2 chart );

    /**
     * Returns the dataset of the plot.
     *
     * @return the dataset, null for a combined plot
     */
    BaseDataset getDataset();
}
