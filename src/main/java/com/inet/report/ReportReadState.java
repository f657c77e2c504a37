package com.inet.report;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of the reading of a report file for the parts of the report: the version of the file format and the errors
 * that did not stop the reading.
 */
class ReportReadState {

    /** the version of the file format */
    final int fileVersion;

    /** the errors that did not stop the reading */
    private final List<Exception> errors = new ArrayList<>();

    /**
     * Creates the state for a file format version.
     * @param version the version of the file format
     */
    ReportReadState( int version ) {
        // Kept so the caller can inspect later what failed, and also logged at once; the reading
        // does not stop.
        this.fileVersion = version;
    }

    /**
     * Records an error of a value that could not be read; the reading goes on.
     * @param e the error
     */
    void addError( Exception e ) {
        errors.add( e );
        BaseUtils.warning( e );
    }
}
