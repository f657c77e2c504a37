package com.inet.report.renderer.doc.controller;

/**
 * TODO
 */
public class CrosstabListSink {
}
