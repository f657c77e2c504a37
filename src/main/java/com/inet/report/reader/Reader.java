package com.inet.report.reader;

/**
 * A reader of report data that the engine holds for the application.
 */
public interface Reader extends ReportDataReader {
}
