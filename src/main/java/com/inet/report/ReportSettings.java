package com.inet.report;

/**
 * The renderer of the CSV export: the field elements of the exported sections become the columns and every
 * detail record becomes one line, its values separated by the delimiter of the settings (see {@link DataRendererBase}).
 */
public class ReportSettings extends DataRendererBase {

    /**
     * Creates the CSV renderer of a main report.
     *
     * @param engine the engine of the report
     */
    public ReportSettings( Engine engine ) {
        // All CSV behaviour comes from DataRendererBase; this only passes the engine on.
        super( engine );
    }
}
