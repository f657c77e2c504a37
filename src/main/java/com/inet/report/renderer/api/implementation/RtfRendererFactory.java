/*
 * Supplies the RTF export in the document category. Its settings dialog is the one built by
 * DocxRendererFactory.createDocxSettings, and each call to getDocumentWriter creates a new
 * RtfDocumentWriter whatever format name is passed in.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.lib.ui.UIBuilder;
import com.inet.report.Engine;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.rtf.RtfDocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link RendererFactory} implementation for page exports to RTF.
 *
 */
public class RtfRendererFactory extends ExportAllCmd implements RendererFactory
{

    @Nonnull
    @Override
    public String getExtensionName()
    {
        return "rtf";
    }

    @Override
    public UIBuilder getExportSettings( @Nonnull String exportFormat, Engine engine )
    {
        // Only "rtf" gets settings; any other format name returns null.
        if( !"rtf".equals( exportFormat ) )
        {
            return null;
        }

        // The RTF export shares its option set with the DOCX export, so changing
        // createDocxSettings changes both dialogs.
        return DocxRendererFactory.createDocxSettings();
    }

    @Override
    @Nonnull
    public RendererFormatCategory getCategoryName()
    {
        return new RendererFormatCategory( "renderer.category.doc" );
    }

    @Override
    @Nullable
    public String getDisplayName()
    {
        return ReportingServerPlugin.MSG.getMsg( "renderer.format.rtf" );
    }

    @Nonnull
    @Override
    public DocumentWriter getDocumentWriter( @Nonnull String exportFormat )
    {
        return new RtfDocumentWriter();
    }

    @Override
    @Nonnull
    public String getMimeType()
    {
        return "application/msword";
    }
}
