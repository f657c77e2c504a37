/*
 * ODT text-document export. It uses an OdtDocumentWriter for the output, and its settings dialog
 * is the one built by DocxRendererFactory. It is its own ExportAllCmd and reports the OpenDocument
 * text MIME type. It sits in the document category, with a localised display name.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.lib.ui.UIBuilder;
import com.inet.report.Engine;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.od.odt.OdtDocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Write a document to odt format, a file format for word processing
 */
public class OdtRendererFactory extends ExportAllCmd implements RendererFactory {

    @Override
    public @Nonnull String getExtensionName() {
        return "odt";
    }

    @SuppressWarnings("unused")
    @Override
    public UIBuilder getExportSettings( @Nonnull String exportFormat, Engine parentEngine )
    {
        // A dialog is returned only for "odt", and it reuses
        // DocxRendererFactory.createDocxSettings(). Edits to the DOCX dialog therefore also apply
        // here.
        if( !"odt".equals( exportFormat ) )
        {
            return null;
        }

        // settings section
        return DocxRendererFactory.createDocxSettings();
    }

    @Override
    public @Nonnull RendererFormatCategory getCategoryName() {
        return new RendererFormatCategory( "renderer.category.doc" );
    }

    @Override
    public @Nullable String getDisplayName() {
        // The display name comes from the plugin's message bundle.
        return ReportingServerPlugin.MSG.getMsg( "renderer.format.odt" );
    }

    @Override
    public @Nonnull DocumentWriter getDocumentWriter( @Nonnull String exportFormat ) {
        // Every call creates a new writer.
        return new OdtDocumentWriter();
    }

    @Override
    public @Nonnull String getMimeType() {
        // This is the OpenDocument text MIME type, which is also the response content type.
        return "application/vnd.oasis.opendocument.text";
    }

}
