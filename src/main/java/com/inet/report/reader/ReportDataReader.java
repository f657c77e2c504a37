package com.inet.report.reader;

// SKEL
public class ReportDataReader {
}
