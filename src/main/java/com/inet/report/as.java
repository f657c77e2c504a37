package com.inet.report;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of the reading of a report file for the parts of the report, under the short name that they use: the
 * version of the file format and the errors that did not stop the reading.
 */
class as {

    /** the version of the file format */
    final int xt;

    /** the errors that did not stop the reading */
    private final List<Exception> errors = new ArrayList<>();

    /**
     * Creates the state for a file format version.
     * @param version the version of the file format
     */
    as( int version ) {
        this.xt = version;
    }

    /**
     * Records an error of a value that could not be read; the reading goes on.
     * @param e the error
     */
    void a( Exception e ) {
        errors.add( e );
        BaseUtils.warning( e );
    }
}
