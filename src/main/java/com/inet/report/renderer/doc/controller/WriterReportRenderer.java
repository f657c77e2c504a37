package com.inet.report.renderer.doc.controller;

import com.inet.report.formula.FormulaReferences;

import javax.annotation.Nonnull;

/**
 * The document renderer of an engine that is created for a writer factory.
 */
public class WriterReportRenderer extends DocumentReportRenderer
{

    /**
     * Creates the renderer for the format of the factory. The formula references are resolved by the engine when the
     * report is set, so the renderer starts without formula state.
     *
     * @param writerFactory the factory
     * @param references the formula references of the engine
     */
    public WriterReportRenderer( @Nonnull WriterFactory writerFactory, FormulaReferences references )
    {
        // Only the format name of the factory is used. The references are not kept, and the
        // renderer gets null for its formula state.
        super( new DocumentFactory( writerFactory.getFormat() ), null );
    }
}
