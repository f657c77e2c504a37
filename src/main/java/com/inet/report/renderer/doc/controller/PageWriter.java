package com.inet.report.renderer.doc.controller;

/**
 * TODO
 */
public interface PageWriter {
}
