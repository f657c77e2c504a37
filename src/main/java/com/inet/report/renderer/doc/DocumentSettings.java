package com.inet.report.renderer.doc;

/**
 * TODO
 */
public class DocumentSettings {
    public DocumentSettings( boolean b, Object o ) {}
    public interface Provider {}
}
