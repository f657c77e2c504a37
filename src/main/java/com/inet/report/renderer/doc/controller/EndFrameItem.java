package com.inet.report.renderer.doc.controller;

/**
 * Ends the frame that the last {@link FrameItem} started.
 */
public interface EndFrameItem extends LayoutItem
{
}
