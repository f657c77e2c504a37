package com.inet.report.renderer.doc.controller;

/**
 * The layout of the section that a field element belongs to in a flowing layout; the render state of the field
 * keeps it while the section is laid out.
 */
public interface FieldLayoutController
{
}
