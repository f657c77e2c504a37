package com.inet.report;

import com.inet.report.i18n.ReportErrorCode;

import java.net.URL;

/**
 * Loads a report file of the old binary format. The engine reads the XML report formats; a file of the binary format
 * is reported as invalid report file, so that it can be converted with a designer.
 */
class RdcReportLoader {

    /**
     * Loads a report of the binary format.
     * @param renderer the renderer that receives the report
     * @param url the location of the report
     * @param buffer the data of the report file
     * @throws ReportException always, the binary format is not readable
     */
    void load( ReportRenderer<?> renderer, URL url, byte[] buffer ) throws ReportException {
        // The buffer is never read; every call fails with InvalidRpt for the URL, so the caller
        // sees a binary file as an invalid report.
        throw ReportExceptionFactory.createReportException( ReportErrorCode.InvalidRpt, url );
    }
}
