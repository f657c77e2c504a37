package com.inet.report.renderer.pdf;

import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.pdf.model.DocumentCatalog;
import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.PageTree;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nullable;

/**
 * The parts of a PDF document besides its pages, for writing the document as linearized PDF.
 */
public interface FormulaNode
{
    /**
     * @return the catalog
     */
    DocumentCatalog getCatalog();

    /**
     * @return the root of the bookmarks, or null if the document has none
     */
    @Nullable
    ObjectType getOutline();

    /**
     * @return the information about the document
     */
    DocumentMetaData getMetaData();

    /**
     * @return the page tree
     */
    PageTree getPageTree();

    /**
     * @return the identifier of the document for the trailer, or null if the document needs none
     */
    byte @Nullable [] getTrailerData();

    /**
     * Writes the start of the file, which comes before all objects.
     *
     * @param out the target
     */
    void writeContent( MemoryStream out );
}
