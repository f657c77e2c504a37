package com.inet.report.renderer.doc.controller;

/**
 * Ends the section that the last {@link SectionItem} started.
 */
public interface EndSectionItem extends LayoutItem
{
}
