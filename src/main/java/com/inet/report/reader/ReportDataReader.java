package com.inet.report.reader;

/**
 * Reads the data of reports in the background. A reader holds resources until it is stopped.
 */
public interface ReportDataReader {

    /**
     * Stops the reader and releases its resources.
     */
    void stop();
}
