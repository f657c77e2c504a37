package com.inet.report.renderer.doc;

/**
 * TODO
 */
public class SerializableFontLayout extends com.inet.font.layout.FontLayout {
}
