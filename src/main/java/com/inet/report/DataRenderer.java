package com.inet.report;

/**
 * The renderer of the data export: the rows of the report data, one line for every detail record with the
 * values of the exported field elements as columns.
 */
public class DataRenderer extends ba {

    /**
     * Creates the data renderer of a main report.
     *
     * @param engine the engine of the report
     */
    public DataRenderer( Engine engine ) {
        super( engine );
    }
}
