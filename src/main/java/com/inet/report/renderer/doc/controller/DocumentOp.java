/*
 * Base for deferred writes that are replayed directly on the document writer; layoutKind is final,
 * so every subclass reports DocumentWriter as its target.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentWriter;

import javax.annotation.Nonnull;

/**
 * Deferred writes
 */
abstract class DocumentOp implements LayoutItem
{
    /**
     * {@inheritDoc}
     */
    @Override
    public final @Nonnull LayoutType layoutKind()
    {
        return LayoutType.DocumentWriter;
    }

    abstract void write( DocumentWriter documentWriter ) throws ReportException;

}
