package com.inet.report.parser;

// SKEL
public class ReportSaver  {
}
