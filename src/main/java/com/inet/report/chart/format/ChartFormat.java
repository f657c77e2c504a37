package com.inet.report.chart.format;

import com.inet.annotations.PublicApi;

/**
 * A format of chart values (item labels, axis tick labels). The format gets the locale and time
 * zone of the report before it is used.
 */
@PublicApi
public interface ChartFormat {

    /**
     * Sets the report settings the format works with.
     *
     * @param properties the settings
     */
    void setFormatingProperties( FormatingProperties properties );
}
