package com.inet.report.parser;

// SKEL
public class ReportXmlParser  {
}
