package com.inet.report.renderer.crosstab;

/**
 * TODO
 */
public class CrosstabDocumentHandler implements CrosstabHandler {
}
