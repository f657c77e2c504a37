package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;

import javax.annotation.Nonnull;

/**
 * Writes the items of a page to a document writer.
 */
interface PageWriter
{

    /**
     * Checks whether the layout of the document writer is of the given kind, so that items for it are written.
     *
     * @param layoutClass the kind of layout, for example {@code StyledLayout.class}
     * @return true if the layout is of this kind
     */
    boolean supports( @Nonnull Class<?> layoutClass );

    /**
     * Writes the items of a page in their order.
     *
     * @param items the items of the page
     * @throws ReportException if writing fails
     */
    void writePage( @Nonnull ItemList items ) throws ReportException;
}
