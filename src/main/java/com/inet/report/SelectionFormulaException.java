package com.inet.report;

// SKEL
public class SelectionFormulaException extends ReportException {
}
