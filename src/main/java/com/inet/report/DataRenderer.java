package com.inet.report;

import java.util.Properties;

import com.inet.report.util.UrlConstants;

/**
 * The renderer of the data export: the rows of the report data, one line for every detail record with the
 * values of the exported field elements as columns. With the user property "columnnames" the first line holds the
 * names of the columns.
 */
public class DataRenderer extends DataRendererBase {

    /**
     * Creates the data renderer of a main report.
     *
     * @param engine the engine of the report
     */
    public DataRenderer( Engine engine ) {
        super( engine );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isColumnNames( Properties settings ) {
        // parseBoolean: only "true", in any case, enables the row of names; a missing or other
        // value leaves it off.
        return Boolean.parseBoolean( settings.getProperty( UrlConstants.COLUMNNAMES ) );
    }
}
