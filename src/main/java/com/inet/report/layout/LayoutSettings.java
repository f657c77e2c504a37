package com.inet.report.layout;

/**
 * The settings of a text layout that measures text without a renderer: no fonts of a document and no clipping.
 */
public class LayoutSettings {
}
