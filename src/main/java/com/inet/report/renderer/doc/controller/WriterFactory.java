package com.inet.report.renderer.doc.controller;

import javax.annotation.Nonnull;

/**
 * Names the output format of an engine that renders with a document writer.
 */
public interface WriterFactory
{

    /**
     * @return the output format, for example "pdf"
     */
    @Nonnull
    String getFormat();
}
