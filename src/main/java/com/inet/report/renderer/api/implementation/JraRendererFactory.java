/*
 * Factory for the "jra" extension. It defines no init format, no display name and no document
 * writer of its own. The client command is an ExportAllCmd that reports the MIME type resolved for
 * the requested format.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides some write operations of a IRDocumentWriter to export a document to jra.
 */
public class JraRendererFactory implements RendererFactory {

    @Override
    public @Nonnull String getExtensionName() {
        return "jra";
    }

    @Override
    public @Nullable String getInitFormat( @Nonnull String exportFormat ) {
        // A null init format is returned for any format.
        return null;
    }

    @Override
    public @Nullable String getDisplayName() {
        return null;
    }

    @Override
    public @Nullable DocumentWriter getDocumentWriter( @Nonnull String exportFormat ) {
        // A null writer is returned for any format, so callers must not expect a DocumentWriter
        // for jra.
        return null;
    }

    @Override
    public @Nonnull ToClientCmd getToClientCmd( @Nonnull String exportFormat ) {
        // getMimeType is resolved once when the command is created, and the anonymous ExportAllCmd
        // just returns that captured value.
        String mimeType = getMimeType( exportFormat );
        return new ExportAllCmd()
        {

            @Override
            public @Nonnull String getMimeType() {
                return mimeType;
            }

        };
    }
}
