package com.inet.report;

/**
 * The renderer of the CSV export: the field elements of the exported sections become the columns and every
 * detail record becomes one comma separated line.
 */
public class ReportSettings extends ba {

    /**
     * Creates the CSV renderer of a main report.
     *
     * @param engine the engine of the report
     */
    public ReportSettings( Engine engine ) {
        super( engine );
    }
}
