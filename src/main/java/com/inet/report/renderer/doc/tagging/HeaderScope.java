package com.inet.report.renderer.doc.tagging;

/**
 * The cells that a header cell of a cross tab describes.
 */
public enum HeaderScope
{
    /** the cells of its row */
    Row,
    /** the cells of its column */
    Column,
    /** the cells of its row and of its column */
    Both
}
