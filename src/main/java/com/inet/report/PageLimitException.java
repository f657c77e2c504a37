package com.inet.report;

// SKEL
public class PageLimitException extends ReportException {
}
