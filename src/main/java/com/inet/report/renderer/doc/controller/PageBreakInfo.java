package com.inet.report.renderer.doc.controller;

/**
 * Ends the cross tab that the last {@link CrosstabItem} started, where the page breaks.
 */
public interface PageBreakInfo extends LayoutItem
{
}
