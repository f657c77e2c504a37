package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.report.ReportException;

/**
 * A layout that receives the custom data of the report components with their positions.
 */
@InternalApi
public interface ComponentLayout extends Layout {

    /**
     * Starts the output of a report component.
     * @param customData the custom data of the component
     * @param x the left position
     * @param y the top position
     * @throws ReportException if writing fails
     */
    void startReportComponent( Object customData, int x, int y ) throws ReportException;
}
