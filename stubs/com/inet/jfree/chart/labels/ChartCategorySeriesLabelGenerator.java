// Addition to JFreeChart 1.0.19 used by the charts: the legend label generator of category
// charts, which names a legend item after its series or, when the chart is colored by
// category, after its category.
package com.inet.jfree.chart.labels;

import org.jfree.chart.labels.CategorySeriesLabelGenerator;
import org.jfree.data.category.CategoryDataset;

/**
 * Legend item labels by series or by category.
 */
public class ChartCategorySeriesLabelGenerator implements CategorySeriesLabelGenerator {

    private boolean generateBySeries = true;

    /**
     * Sets whether the labels are the series names (true) or the category names (false).
     * @param bySeries true for series names
     */
    public void setGenerateBySeries( boolean bySeries ) {
        generateBySeries = bySeries;
    }

    /**
     * Returns whether the labels are the series names.
     * @return true for series names
     */
    public boolean isGenerateBySeries() {
        return generateBySeries;
    }

    @Override
    public String generateLabel( CategoryDataset dataset, int series ) {
        if( generateBySeries || series >= dataset.getColumnCount() ) {
            return String.valueOf( dataset.getRowKey( series ) );
        }
        return String.valueOf( dataset.getColumnKey( series ) );
    }
}
