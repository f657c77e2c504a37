package com.inet.report.renderer.docx.files;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Registers the targets of hyperlinks as relationships of the document part.
 */
public interface RelationshipWriter {

    /**
     * Registers an external hyperlink target.
     *
     * @param target the URL of the link
     * @return the relationship id to use in r:id
     * @throws IOException there was an output error
     */
    @Nonnull
    String register( @Nonnull String target ) throws IOException;
}
