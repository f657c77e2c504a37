/*
 * ODS spreadsheet export. It uses an OdsDocumentWriter for the output, and its settings dialog is
 * the one built by XlsxRendererFactory. It is its own ExportAllCmd and reports the OpenDocument
 * spreadsheet MIME type. It falls in the tabular category, with a display name from the plugin's
 * messages.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.lib.ui.UIBuilder;
import com.inet.report.Engine;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.od.ods.OdsDocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Write a document to ODS format, a file format for spreadsheet applications.
 */
public class OdsRendererFactory extends ExportAllCmd implements RendererFactory {

    @Override
    public @Nonnull String getExtensionName() {
        return "ods";
    }

    @SuppressWarnings("unused")
    @Override
    public UIBuilder getExportSettings( @Nonnull String exportFormat, Engine parentEngine )
    {
        // A dialog is returned only for "ods", and it reuses
        // XlsxRendererFactory.buildXlsxSettings(). Changes made there also change the ODS dialog.
        if( !"ods".equals( exportFormat ) )
        {
            return null;
        }

        // settings section
        return XlsxRendererFactory.buildXlsxSettings();
    }

    @Override
    public @Nonnull RendererFormatCategory getCategoryName() {
        return new RendererFormatCategory( "renderer.category.tab" );
    }

    @Override
    public @Nullable String getDisplayName() {
        // The display name is a localised message, not a fixed string.
        return ReportingServerPlugin.MSG.getMsg( "renderer.format.ods" );
    }

    @Override
    public @Nonnull DocumentWriter getDocumentWriter( @Nonnull String exportFormat ) {
        // Every call creates a new writer.
        return new OdsDocumentWriter();
    }

    @Override
    public @Nonnull String getMimeType() {
        // This is the OpenDocument spreadsheet MIME type, which is also the response content type.
        return "application/vnd.oasis.opendocument.spreadsheet";
    }
}
