package com.inet.report.renderer.doc.layout.report;

/**
 * TODO
 */
public class ReportLayout {
}
