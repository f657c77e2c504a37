package com.inet.report.renderer.doc.controller;

/**
 * An item that fills the background of a cross tab: the graphics of its drawn cells or the start of its table of cells;
 * a cross tab without one leaves no items on the page.
 */
public interface BackgroundItem extends LayoutItem
{
}
